package com.qualatra.navicop.check.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.qualatra.navicop.common.geometry.Point;
import com.qualatra.navicop.common.geometry.tool.NaviGeomHelper;
import com.qualatra.navicop.stubs.SdoGeometry;

/**
 * A test's own map data: road nodes at coordinates (x longitude, y latitude), straight links
 * between them with their geometry and length, link forms, and any further rows. Each entry is
 * one statement with its values as parameters.
 */
public class MapData {
	/**
	 * sql and params are parallel lists: entry i of params holds the values for statement i, and
	 * execute pairs them by index.
	 */
	final List<String> sql = new ArrayList<String>();
	final List<Object[]> params = new ArrayList<Object[]>();
	/**
	 * Coordinates are kept only for link geometry, so a link's nodes must be added first. An
	 * unknown pid makes s or e null, and link throws.
	 */
	private final Map<Long, double[]> nodes = new HashMap<Long, double[]>();

	public MapData node(long pid, double x, double y) {
		nodes.put(pid, new double[] { x, y });
		// Oracle SDO codes: gtype 2001 is a 2-D point, 2002 a 2-D line, and 8307 the WGS 84 SRID.
		return row("RD_NODE", "NODE_PID", pid, "KIND", 1, "ADAS_FLAG", 0, "EDIT_FLAG", 0, "SRC_FLAG", 0,
				"DIGITAL_LEVEL", 0, "GEOMETRY", SdoGeometry.geometry(2001, 8307, SdoGeometry.point(x, y, null), null, null));
	}

	/**
	 * A straight link from sNode to eNode; further RD_LINK columns as name, value pairs (the
	 * others keep the stand-in's defaults: KIND 7, DIRECT 1, FUNCTION_CLASS 1, ...).
	 */
	public MapData link(long pid, long sNode, long eNode, Object... columns) {
		double[] s = nodes.get(sNode), e = nodes.get(eNode);
		BigDecimal[] ords = { BigDecimal.valueOf(s[0]), BigDecimal.valueOf(s[1]), BigDecimal.valueOf(e[0]),
				BigDecimal.valueOf(e[1]) };
		// LENGTH is computed from the same end points as the geometry, so the two always agree.
		double length = NaviGeomHelper.distance(new Point(s[0], s[1]), new Point(e[0], e[1]));
		// 10 is the five fixed name/value pairs; caller columns follow them.
		Object[] all = new Object[10 + columns.length];
		Object[] fixed = { "LINK_PID", pid, "S_NODE_PID", sNode, "E_NODE_PID", eNode, "LENGTH", length, "GEOMETRY",
				SdoGeometry.geometry(2002, 8307, null, new BigDecimal[] { BigDecimal.ONE, BigDecimal.valueOf(2), BigDecimal.ONE }, ords) };
		System.arraycopy(fixed, 0, all, 0, 10);
		// A caller column repeating a fixed name appears twice in the INSERT.
		System.arraycopy(columns, 0, all, 10, columns.length);
		return row("RD_LINK", all);
	}

	public MapData forms(long linkPid, int... forms) {
		for (int form : forms)
			row("RD_LINK_FORM", "LINK_PID", linkPid, "FORM_OF_WAY", form);
		return this;
	}

	/** One row of a table, as column name, value pairs. */
	public MapData row(String table, Object... columns) {
		StringBuilder names = new StringBuilder(), marks = new StringBuilder();
		// Columns must come in name/value pairs. An odd count throws on columns[i + 1].
		Object[] values = new Object[columns.length / 2];
		for (int i = 0; i < columns.length; i += 2) {
			names.append(i == 0 ? "" : ", ").append(columns[i]);
			marks.append(i == 0 ? "?" : ", ?");
			values[i / 2] = columns[i + 1];
		}
		// Table and column names are concatenated into the text; only the values are bound.
		sql.add("INSERT INTO " + table + "(" + names + ") VALUES(" + marks + ")");
		params.add(values);
		return this;
	}

	/** A statement of the test's own, with its parameters. */
	public MapData sql(String statement, Object... values) {
		sql.add(statement);
		params.add(values);
		return this;
	}
}
