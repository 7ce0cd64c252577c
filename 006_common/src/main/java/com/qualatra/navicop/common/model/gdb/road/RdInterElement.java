/*
 * Groups the nodes and links that make up an intersection into two sets, so each node or link
 * appears once. Both sets start empty, but the setters replace them outright, so passing null
 * makes the getters return null.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.mapcontext.ElementWithID;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

/**
 * 路口要素对象。
 * <p>路口要素是由很多{@link RdNodeElement}和{@link RdLinkElement}构成每个构成路口要素的对象至少与路口要素有一个关联关系。路口要素中不包含{@link Geometry}对象。
 * 
 * 
 * @see RdInterElement
 * @see ElementWithID
 * 
 *
 */
public class RdInterElement extends ElementWithID {
	private ObjectOpenHashSet<RdNodeElement> nodes = new ObjectOpenHashSet<RdNodeElement>();
	private ObjectOpenHashSet<RdLinkElement> links = new ObjectOpenHashSet<RdLinkElement>();

	public void setNodes(ObjectOpenHashSet<RdNodeElement> nodes) {
		this.nodes = nodes;
	}

	/**
	 * 返回路口要素中保持的所有动力学关系的Node对象。
	 */
	public ObjectOpenHashSet<RdNodeElement> getNodes() {
		return nodes;
	}

	public void setLinks(ObjectOpenHashSet<RdLinkElement> links) {
		this.links = links;
	}

	/**
	 * 返回所有路口关联的动力学关系的Link对象。
	 */
	public ObjectOpenHashSet<RdLinkElement> getLinks() {
		return links;
	}
}
