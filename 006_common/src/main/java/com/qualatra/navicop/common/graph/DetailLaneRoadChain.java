/*
 * Holds a starting link together with a list of RoadChain objects, both replaceable through
 * setters.
 */
package com.qualatra.navicop.common.graph;

import com.qualatra.navicop.common.mapcontext.ElementBase;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

public class DetailLaneRoadChain extends ElementBase{
	private ObjectArrayList<RoadChain> roadChains = new ObjectArrayList<RoadChain>();//存储所有能通向检查Link的RoadChain
	/**
	 * Starts as a new empty RdLinkElement rather than null, so getFirstLink returns an object
	 * until a caller sets null.
	 */
	private RdLinkElement firstLink = new RdLinkElement();
	/**
	 * @return 该物理点（车道组中车道数m*车道数n）的所有通向检查Link的RoadChain个数
	 * */
	public int getChainsSize() {
		return this.roadChains.size();
	}
	/**
	 * @param 设置能通往检查Link的RoadChain
	 * */
	public void setRoadChains(ObjectArrayList<RoadChain> roadChains) {
		// Stores the caller's list itself, so later changes to it show in getRoadChains and
		// getChainsSize.
		this.roadChains = roadChains;
	}
	/**
	 * @return 返回所有能通往检查Link的RoadChain
	 * */
	public ObjectArrayList<RoadChain> getRoadChains() {
		// Returns the stored list, not a copy; edits by the caller change this object.
		return this.roadChains;
	}
	/**
	 *@param 设置起始Link
	 * */
	public void setFirstLink(RdLinkElement firstLink) {
		this.firstLink = firstLink;
	}
	/**
	 * @return 返回起始Link
	 * */
	public RdLinkElement getFirstLink() {
		return this.firstLink;
	}
}
