/*
 * Rejects single ordered moves between two links listed as point blocks. Each pair is stored in a
 * set as an "in-out" string.
 */
package com.qualatra.navicop.check.gdb.conn.filter;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Conn;
import com.qualatra.navicop.check.gdb.conn.graph.GraphNode;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

public class PointBlockFilter extends ConnFilter {


	@Override
	public boolean isValidPath(GraphNode inNode, GraphNode outNode, Conn conn) {
		if (inNode == null || outNode == null) {
			return false;
		}
		
		// Only the in-to-out order is looked up, so a block on 12 to 34 still allows 34 to 12.
		if(ptBlockSet.contains(this.buildPtBlockMark(inNode.wrapedLink.linkPid, outNode.wrapedLink.linkPid)))
		{
		return false;
		}
		
		return true;
	}
	
	public void clear()
	{
		this.setReady(false);
		ptBlockSet.clear();
	}
	public int getCount()
	{
		return ptBlockSet.size();
	}
	
	/**
	 * Adding the same pair twice leaves one entry, so getCount counts distinct ordered pairs.
	 */
	public void addItem(int inLink,int outLink)
	{
		ptBlockSet.add(this.buildPtBlockMark(inLink, outLink));
	}
	
	@Override
	public String getFilterDesc()
	{
		return "点障碍物";
	}
	private String buildPtBlockMark(int inLink,int outLink)
	{
		return inLink+"-"+outLink;
	}
	private ObjectOpenHashSet<String> ptBlockSet = new ObjectOpenHashSet<String>();
}
