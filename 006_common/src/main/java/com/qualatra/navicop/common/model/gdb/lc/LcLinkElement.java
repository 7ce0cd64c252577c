/*
 * Land-cover line that holds references to its start and end nodes, plus its length, edit flag,
 * meshes and per-mesh kinds; getJointPoint finds the node it shares with another link.
 */
package com.qualatra.navicop.common.model.gdb.lc;

import com.qualatra.navicop.common.mapcontext.GeomElement;

import java.util.List;

/**
 * 土地覆盖线对象
 */
public class LcLinkElement extends GeomElement {

	/** 起点引用一个节点 */
	private LcNodeElement sNode;

	/** 终点引用一个节点 */
	private LcNodeElement eNode;

	/** 长度 */
	private double length;

	/*
	 * 0,初始化
	 * 
	 * 1,删除
	 * 
	 * 2,更新
	 * 
	 * 3,新增
	 */
	private byte editFlag;

	/** link图幅，所属图幅列表 */
	private List<Integer> meshArray;

	/**
	 * 种别,linkid所在图幅里链的种别 海岸线（通常）0 岸线（湖泊）7 堤防 4 等高线 1 海（低草） 6 海（深草） 11
	 */
	private List<Integer[]> kindArray;

	public LcNodeElement getSNode() {
		return this.sNode;
	}

	public void setSNode(LcNodeElement node) {
		this.sNode = node;
	}

	public LcNodeElement getENode() {
		return this.eNode;
	}

	public void setENode(LcNodeElement node) {
		this.eNode = node;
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

	public List<Integer[]> getKindArray() {
		return kindArray;
	}

	public void setKindArray(List<Integer[]> kindArray) {
		this.kindArray = kindArray;
	}

	/*
	 * 得到连接两条link的接续点
	 */
	public LcNodeElement getJointPoint(LcLinkElement link) {
		// Tries this link's start node first, then its end node, comparing each with equals
		// against both ends of the other link. For example, A-B against B-C gives B, and if the
		// links share both ends the start node wins. Returns null for a null argument or when no
		// end is shared.
		if (link == null)
			return null;
		else if (this.sNode.equals(link.getSNode()) || this.sNode.equals(link.getENode()))
			return this.sNode;
		else if (this.eNode.equals(link.getSNode()) || this.eNode.equals(link.getENode()))
			return this.eNode;
		else
			return null;
	}
}
