/*
 * Holds one railway link for the railway theme, with its two end nodes, plain attributes and a
 * list of name groups. getJointPoint compares this link's end nodes with another link's to find
 * the node they share. Each name group is an RwLinkName that pairs a group id and a source flag
 * with its list of RdName entries.
 */
package com.qualatra.navicop.common.model.gdb.rw;

import com.qualatra.navicop.common.mapcontext.GeomElement;
import com.qualatra.navicop.common.model.gdb.road.RdName;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Iterator;
import java.util.LinkedList;

public class RwLinkElement extends GeomElement{
	/**
	 * Both end nodes must be set before getJointPoint is called, since it calls equals on them
	 * with no null check.
	 */
	private RwNodeElement sNode = null;
	private RwNodeElement eNode = null;
	private long featureId;
	private byte kind;
	private byte form;
	private byte scale;
	private byte detailFlag;
	private double length;
	private int meshId;
	private byte editFlag;
	
	/**
	 * Stays null until setLinkNames is called, so linkNameIterator needs that call first.
	 */
	private LinkedList<RwLinkName> linkNameList = null;
	
	public RwNodeElement getSNode() {
		return sNode;
	}
	public void setSNode(RwNodeElement node) {
		this.sNode = node;
	}
	public RwNodeElement getENode() {
		return eNode;
	}
	public void setENode(RwNodeElement node) {
		this.eNode = node;
	}
	public long getFeatureId() {
		return featureId;
	}
	public void setFeatureId(long featureId) {
		this.featureId = featureId;
	}
	public byte getKind() {
		return kind;
	}
	public void setKind(byte kind) {
		this.kind = kind;
	}
	public byte getForm() {
		return form;
	}
	public void setForm(byte form) {
		this.form = form;
	}
	public byte getScale() {
		return scale;
	}
	public void setScale(byte scale) {
		this.scale = scale;
	}
	public byte getDetailFlag() {
		return detailFlag;
	}
	public void setDetailFlag(byte detailFlag) {
		this.detailFlag = detailFlag;
	}
	public double getLength() {
		return length;
	}
	public void setLength(double length) {
		this.length = length;
	}
	public int getMeshId() {
		return meshId;
	}
	public void setMeshId(int meshId) {
		this.meshId = meshId;
	}
	public byte getEditFlag() {
		return editFlag;
	}
	public void setEditFlag(byte editFlag) {
		this.editFlag = editFlag;
	}
	/**求得和输入的link的交点，如果没有交点则返回空指针
	 * @param link 目标link
	 * @return 返回交点，链接不相交返回null
	 */
	public RwNodeElement getJointPoint(RwLinkElement link) {
		// The start node is tried first, so when both links join the same two nodes the start node
		// wins. For example, this link A to B and another link B to A give A, because A equals the
		// other link's end node.
		if (link == null ) return null;
		if (sNode.equals(link.getSNode())||sNode.equals(link.getENode()))
			return sNode;
		else if (eNode.equals(link.getSNode()) || eNode.equals(link.getENode()))
			return eNode;
		else return null;
	}

	public void setLinkNames(LinkedList<RwLinkName> nameList) {
		this.linkNameList = nameList;
	}

	/**
	 * Iterates the list held from setLinkNames, in its stored order.
	 */
	public Iterator<RwLinkName> linkNameIterator(){
		return linkNameList.iterator();
	}
	
	/**
	 * One name group of a link: a group id, a source flag and the names that belong to that group.
	 */
	public static class RwLinkName{
		private long nameGroupId;
		private byte srcFlag;
		private ObjectArrayList<RdName> nameList;
		
		public long getNameGroupId() {
			return nameGroupId;
		}
		public void setNameGroupId(long nameGroupId) {
			this.nameGroupId = nameGroupId;
		}
		public ObjectArrayList<RdName> getNameList() {
			return nameList;
		}
		public void setNameList(ObjectArrayList<RdName> nameList) {
			this.nameList = nameList;
		}
		public byte getSrcFlag() {
			return srcFlag;
		}
		public void setSrcFlag(byte srcFlag) {
			this.srcFlag = srcFlag;
		}
	}
}
