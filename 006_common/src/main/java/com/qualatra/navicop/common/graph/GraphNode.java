/*
 * Graph vertex wrapping one road link, with three sets of outgoing neighbours (sx, nx and plain)
 * and one set of incoming ones. Every Add method also puts this node into the target's incomings,
 * so each outgoing edge has a matching incoming entry. Equality and hashing go by the wrapped
 * link's pid, so nodes wrapping links with the same pid are one set member. bVistited and bValid
 * hold traversal state that reset restores.
 */
package com.qualatra.navicop.common.graph;

import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

public class GraphNode {
	public GraphNode(RdLinkElement wrapedLink) {
		this.wrapedLink = wrapedLink;
	}
	
	/**
	 * Resets only the traversal flags; every edge set is kept.
	 */
	public void reset() {
		bVistited = false;
		bValid = true;
	}

	public void clear() {
		// Drops only the link reference; edges and flags stay, and hashCode then returns 31.
		wrapedLink = null;
	}
	
	/**
	 * Null targets are ignored; the set is created on first use and a repeated target is not added
	 * twice.
	 */
	public void AddSxOuter(GraphNode outer) {
		if(outer == null)return;
		if(sxOuter == null)sxOuter = new ObjectOpenHashSet<GraphNode>();
		sxOuter.add(outer);
		outer.incomings.add(this);
	}
	
	public void AddNxOuter(GraphNode outer) {
		if(outer == null)return;
		if(nxOuter == null)nxOuter = new ObjectOpenHashSet<GraphNode>();
		nxOuter.add(outer);
		outer.incomings.add(this);
	}
	
	public void AddOuter(GraphNode outer) {
		if(outer == null)return;
		if(this.outer == null)this.outer = new ObjectOpenHashSet<GraphNode>();
		this.outer.add(outer);
		outer.incomings.add(this);
	}
	
	/**
	 * Checks all three outgoing sets, matching by link pid through equals.
	 */
	public boolean hasOuter(GraphNode aOuter) {
		if(aOuter == null)return false;
		if(sxOuter != null && sxOuter.contains(aOuter))return true;
		if(nxOuter != null && nxOuter.contains(aOuter))return true;
		if(outer != null && outer.contains(aOuter))return true;
		return false;
	}
	
	@Override
	public int hashCode() {
		// Folds the 64-bit pid into an int the way Long.hashCode does, plus 31; e.g. pid 5 gives
		// 31 + 5 = 36.
		if(wrapedLink == null)return 31;
		final int prime = 31;
		int result = 1;
		long id = wrapedLink.getLinkPid();
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		GraphNode other = (GraphNode) obj;
		return wrapedLink.getLinkPid() == other.wrapedLink.getLinkPid();
	}
	
	public RdLinkElement wrapedLink = null;//..... 包装的Link
	public boolean bVistited = false;
	public boolean bValid = true;//..............需要建筑RoadChain，在路径创建中置为false

	public ObjectOpenHashSet<GraphNode> sxOuter = null;
	public ObjectOpenHashSet<GraphNode> nxOuter = null;
	public ObjectOpenHashSet<GraphNode> outer = null;
	/**
	 * Created eagerly, unlike the lazily created outgoing sets, because every Add method writes
	 * into the target's incomings directly.
	 */
	public ObjectOpenHashSet<GraphNode> incomings = new ObjectOpenHashSet<GraphNode>();
}
