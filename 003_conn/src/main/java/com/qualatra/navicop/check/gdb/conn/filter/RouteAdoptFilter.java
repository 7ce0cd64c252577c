/*
 * Allow-list filter on a link's route_adopt value. Only values added with AddRouteAdopt pass, and
 * links that conn cannot resolve fail.
 */
package com.qualatra.navicop.check.gdb.conn.filter;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Conn;
import com.qualatra.navicop.check.gdb.conn.graph.GraphNode;
import com.qualatra.navicop.check.gdb.conn.graph.RoadLink;

import it.unimi.dsi.fastutil.bytes.ByteOpenHashSet;

public class RouteAdoptFilter extends ConnFilter {

	/**
	 * Ready from construction, so with an empty set every link is refused.
	 */
	public RouteAdoptFilter() {
		super();
		setReady(true);
	}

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
		return routeAdoptSet.contains(link.route_adopt);
	}
	
	/**
	 * Adds a label for each value from 5 down to 0 that is in the set, in that fixed order,
	 * comma-separated inside brackets; other values are not shown. For example, a set holding 1
	 * and 3 gives "[基本图内,细密图内]".
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if(routeAdoptSet.contains((byte)5))
			sb.append("广域图间,");
		if(routeAdoptSet.contains((byte)4))
			sb.append("广域图内,");
		if(routeAdoptSet.contains((byte)3))
			sb.append("基本图内,");
		if(routeAdoptSet.contains((byte)2))
			sb.append("详细图内,");
		if(routeAdoptSet.contains((byte)1))
			sb.append("细密图内,");
		if(routeAdoptSet.contains((byte)0))
			sb.append("作业中,");
		// drop the trailing separator
		return "["+(sb.length() > 0 ? sb.substring(0,sb.length()-1) : "")+"]";
	}
	
	/**
	 * Readiness is unchanged, so a cleared filter refuses all links.
	 */
	public void clear() {
		routeAdoptSet.clear();
	}
	public void AddRouteAdopt(byte nAdopt)
	{
		routeAdoptSet.add(nAdopt);
	}
	ByteOpenHashSet routeAdoptSet = new ByteOpenHashSet();
}
