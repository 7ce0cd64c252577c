/*
 * Singleton filter, ready from construction, that refuses any link whose regionRoad flag is 1.
 */
package com.qualatra.navicop.check.gdb.conn.filter;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Conn;
import com.qualatra.navicop.check.gdb.conn.graph.GraphNode;
import com.qualatra.navicop.check.gdb.conn.graph.RoadLink;

public class RegionalLinkFilter extends ConnFilter{

	private RegionalLinkFilter()
	{
		super();
		this.setReady(true);
	}

	@Override
	public boolean isValidLink(int linkPid, int linkDir, Conn conn) {

		// Links that conn cannot resolve to a node with a wrapped link are also refused, so a null
		// conn blocks every link.
		if (conn == null)
			return false;
		GraphNode node = conn.getNode(linkPid);
		if (node == null)
			return false;
		RoadLink link = node.wrapedLink;
		if (link == null)
			return false;
		if (link.regionRoad == 1)
			return false;
		return true;
	}
	
	/**
	 * Built when the class loads; the private constructor leaves getInstance as the only access.
	 */
	static RegionalLinkFilter regionalLinkFilter = new RegionalLinkFilter();
	public static RegionalLinkFilter getInstance()
	{
		return regionalLinkFilter;
	}
	
	@Override
	public String getFilterDesc()
	{
		return "区域内道路";
	}
}
