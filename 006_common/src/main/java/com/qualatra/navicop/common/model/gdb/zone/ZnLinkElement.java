/*
 * Holds one zone link: references to its start and end node elements, its length, scale and edit
 * flag, plus a list of kind/form pairs and a list of mesh ids. ZnThemeMapping fills the two lists
 * from child tables after the link itself is built. getJointPoint compares this link's end nodes
 * with another link's end nodes to find the node they share.
 */
package com.qualatra.navicop.common.model.gdb.zone;

import com.qualatra.navicop.common.mapcontext.GeomElement;

import java.util.List;

public class ZnLinkElement extends GeomElement {
	
	private ZnNodeElement sNode;
	
	private ZnNodeElement eNode;
	
	private double length;
	
	private byte scale;
	
	private byte editFlag;
	
	/**
	 * Each entry is a two-element array with KIND at index 0 and FORM at index 1, kept in
	 * ascending KIND order as loaded.
	 */
	private List<Integer[]> kindArray;
	
	private List<Integer> meshArray;

	public ZnNodeElement getSNode() {
		return sNode;
	}

	public void setSNode(ZnNodeElement sNode) {
		this.sNode = sNode;
	}

	public ZnNodeElement getENode() {
		return eNode;
	}

	public void setENode(ZnNodeElement eNode) {
		this.eNode = eNode;
	}

	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public byte getEditFlag() {
		return editFlag;
	}

	public void setEditFlag(byte editFlag) {
		this.editFlag = editFlag;
	}

	public List<Integer> getMeshArray() {
		return meshArray;
	}

	public void setMeshArray(List<Integer> meshArray) {
		this.meshArray = meshArray;
	}

	public byte getScale() {
		return scale;
	}

	public void setScale(byte scale) {
		this.scale = scale;
	}

	public List<Integer[]> getKindArray() {
		return kindArray;
	}

	public void setKindArray(List<Integer[]> kindArray) {
		this.kindArray = kindArray;
	}

	/**
	 * 获取当前LINK与给定LINK的连接点NODE
	 * @param link
	 * @return
	 */
	public ZnNodeElement getJointPoint(ZnLinkElement link) {
		if (link == null) {
			return null;
		}

		// The start node is tested first, so when two links share both end nodes the start node is
		// returned. Null means the links do not touch or the argument is null.
		if (sNode.equals(link.getSNode()) || sNode.equals(link.getENode())) {
			return sNode;
		}else if(eNode.equals(link.getSNode()) || eNode.equals(link.getENode())) {
			return eNode;
		}

		return null;
	}

}
