/*
 * Singleton filter, ready from construction. It rejects links whose poiLinkedRoad equals 1 and
 * judges a found graph by the road levels of its nodes.
 */
package com.qualatra.navicop.check.gdb.conn.filter;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Conn;
import com.qualatra.navicop.check.gdb.conn.graph.GraphNode;
import com.qualatra.navicop.check.gdb.conn.graph.RoadLink;

import java.util.Iterator;
import java.util.Stack;

public class PoiJoinLinkFilter extends ConnFilter{

	private PoiJoinLinkFilter()
	{
		super();
		this.setReady(true);
	}

	/**
	 * A link is also refused when conn is null, the id has no node in conn, or the node wraps no
	 * link.
	 */
	@Override
	public boolean isValidLink(int linkPid, int linkDir, Conn conn) {

		if (conn == null)
			return false;
		GraphNode node = conn.getNode(linkPid);
		if (node == null)
			return false;
		RoadLink link = node.wrapedLink;
		if (link == null)
			return false;
		if (link.poiLinkedRoad == 1)
			return false;
		return true;
	}
	
	/**
	 * Returns true once any node's road level differs from 10. A null or empty stack, or one made
	 * only of level-10 links, returns false.
	 */
	@Override
	public boolean isValidConnGraph(Stack<GraphNode> nodeStack)
	{
		if (nodeStack != null)
		{
			GraphNode dn = null;
			for (Iterator<GraphNode> iter = nodeStack.iterator(); iter
					.hasNext();) {
				dn = (GraphNode) iter.next();
				if (dn.wrapedLink.linkRoadLevel != 10)
					return true;
			}
		}
		return false;
	}
	/**
	 * Created when the class loads; the constructor is private, so getInstance is the only way to
	 * reach it.
	 */
	static PoiJoinLinkFilter poiJoinLinkFilter = new PoiJoinLinkFilter();
	public static PoiJoinLinkFilter getInstance()
	{
		return poiJoinLinkFilter;
	}
	
	@Override
	public String getFilterDesc()
	{
		return "POI连接路";
	}
}
