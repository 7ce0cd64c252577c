/*
 * Tests lookup and removal of layer elements by id across element subclasses. Also tests how maps
 * and themes register layers by name, refuse duplicate or empty names, and release layers on
 * clear.
 */
package com.qualatra.navicop.common.mapcontext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.qualatra.navicop.common.geometry.Point;

public class LayerTest {

	static class NodeLike extends GeomElement {
		NodeLike(long id) {
			super(id, new Point(116.0, 39.0));
		}
	}

	static class LinkLike extends ElementWithID {
		LinkLike(long id) {
			setId(id);
		}
	}

	@Test
	public void findsAndRemovesByIdAcrossSubclasses() {
		Layer<ElementWithID> layer = new Layer<ElementWithID>("mixed");
		NodeLike node = new NodeLike(7);
		LinkLike link = new LinkLike(8);
		layer.add(node);
		layer.add(link);
		// A LinkLike with the existing id 7 counts as a duplicate of the NodeLike, so the count
		// stays 2, because equality depends on the id alone.
		layer.add(new LinkLike(7));

		assertEquals(2, layer.getCount());
		assertSame(node, layer.getByElementId(7));
		assertSame(link, layer.getByElementId(8));
		assertNull(layer.getByElementId(9));

		// Removal by bare id drops the element whatever its class.
		layer.remove(7);
		assertNull(layer.getByElementId(7));
		// A NodeLike probe with id 8 removes the stored LinkLike, again matching on the id only.
		layer.remove(new NodeLike(8));
		assertEquals(0, layer.getCount());
	}

	@Test
	public void mapAndThemeKeepLayersByName() {
		Map map = new Map();
		Theme theme = new Theme("RD");
		Layer<LinkLike> links = new Layer<LinkLike>("RD_LINK");
		links.add(new LinkLike(1));
		assertTrue(theme.addLayer(links));
		// A second layer with an existing name is refused within the same theme.
		assertFalse(theme.addLayer(new Layer<LinkLike>("RD_LINK")));
		SequenceLayer<LinkLike> chains = new SequenceLayer<LinkLike>("CHAIN");
		assertTrue(theme.addSequenceLayer(chains));
		assertTrue(map.addTheme(theme));
		// The map refuses a layer whose name is empty.
		assertFalse(map.addLayer(new Layer<LinkLike>("")));

		assertSame(theme, map.getTheme("RD"));
		assertSame(map, theme.getMap());
		// Theme names are separate from layer names, so looking up RD as a layer finds nothing.
		assertNull(map.getLayer("RD"));
		Layer<LinkLike> found = map.getTheme("RD").getLayer("RD_LINK");
		assertSame(links, found);
		assertSame(chains, theme.getSequenceLayer("CHAIN"));
		// Sequence layers live in a lookup separate from plain layers.
		assertNull(theme.getLayer("CHAIN"));

		// Clearing the map drops its themes and also empties the layers they held.
		map.clear();
		assertNull(map.getTheme("RD"));
		assertEquals(0, links.getCount());
	}
}
