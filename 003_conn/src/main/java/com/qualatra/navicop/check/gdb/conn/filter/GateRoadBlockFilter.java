/*
 * Blocks traversal between two links that a gate joins. Gates are stored in a map keyed by an
 * "in-out" string built from their link ids. addItem fills the map, clear empties it and marks the
 * filter not ready, and isValidPath rejects a move when either order of the two links has an
 * entry.
 */
package com.qualatra.navicop.check.gdb.conn.filter;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Conn;
import com.qualatra.navicop.check.gdb.conn.graph.GraphNode;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;

public class GateRoadBlockFilter extends ConnFilter{
	
	/**
	 * Gate record. This filter reads only inLink and outLink, to build its key; the direction, fee
	 * mark and open info are carried for callers of getGates.
	 */
	public static class RdGateDetail
	{
		public static enum GateDir
		{
			UNKNOWN,
			SIGLE,
			DOUBLE
		}
		public class GateOpenInfo
		{
			int openObj;
			String gdfTimeDomain;
		}
		ArrayList<GateOpenInfo> gateOpenInfoList = new ArrayList<GateOpenInfo>();
		public GateDir gateDirection;
		public int feeMark;
		public int inLink = 0;
		public int outLink =0;
	}
	
	public Collection<RdGateDetail> getGates()
	{
		return gateMap.values();
	}
	
	@Override
	public boolean isValidPath(GraphNode inNode, GraphNode outNode, Conn conn) {

		if (inNode == null || outNode == null) {
			return false;
		}
		// a gate blocks passage in either direction between the two links
		RdGateDetail gateDetail = null;
		gateDetail = gateMap.get(this.buildGateMark(inNode.wrapedLink.linkPid, outNode.wrapedLink.linkPid));
		if (gateDetail != null)
			return false;
		gateDetail = gateMap.get(this.buildGateMark(outNode.wrapedLink.linkPid, inNode.wrapedLink.linkPid));
		if (gateDetail != null)
			return false;
		return true;
	}
	
	public void clear()
	{
		this.setReady(false);
		gateMap.clear();
	}
	
	public int getCount()
	{
		return gateMap.size();
	}
	
	public void addItem(RdGateDetail rdGate)
	{
		// A later gate with the same inLink and outLink replaces the earlier one, so getCount
		// counts distinct ordered pairs.
		gateMap.put(this.buildGateMark(rdGate.inLink, rdGate.outLink),rdGate);
	}
	
	@Override
	public String getFilterDesc()
	{
		return "大门限行";
	}
	/**
	 * Joins the two ids with a hyphen; for example, 12 and 34 give "12-34".
	 */
	private String buildGateMark(int inLink,int outLink)
	{
		return inLink+"-"+outLink;
	}
	private Object2ObjectOpenHashMap<String,RdGateDetail> gateMap = new Object2ObjectOpenHashMap<String,RdGateDetail>();
}
