/*
 * Allow-list filter: a link passes only when its road level has been added with AddRoadRank.
 */
package com.qualatra.navicop.check.gdb.conn.filter;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Conn;
import com.qualatra.navicop.check.gdb.conn.graph.GraphNode;
import com.qualatra.navicop.check.gdb.conn.graph.RoadLink;

import it.unimi.dsi.fastutil.bytes.ByteOpenHashSet;

public class RoadRankFilter extends ConnFilter{
	
	/**
	 * The filter is ready at once, so an instance with no ranks added refuses every link.
	 */
	public RoadRankFilter()
	{
		super();
		setReady(true);
	}
	
	@Override
	public boolean isValidLink(int linkPid,int linkDir,Conn conn)
	{
		if (conn == null)
			return false;
		GraphNode node = conn.getNode(linkPid);
		if (node == null)
			return false;
		RoadLink link = node.wrapedLink;
		if (link == null)
			return false;
		return roadRankSet.contains(link.linkRoadLevel);
	}
	
	public void AddRoadRank(byte nRank)
	{
		roadRankSet.add(nRank);
	}
	@Override
	public String toString() 
	{
		return roadRankSet.toString();
	}
	/**
	 * Empties the set without changing readiness, so the filter stays active and refuses all
	 * links.
	 */
	public void clear()
	{
		roadRankSet.clear();
	}
	ByteOpenHashSet roadRankSet = new ByteOpenHashSet();
}
