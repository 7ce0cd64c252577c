/*
 * Land-use link geometry with start and end nodes, a length, an edit flag, and lists of mesh IDs
 * and kinds; getJointPoint finds which end node it shares with another link.
 */
package com.qualatra.navicop.common.model.gdb.lu;

import com.qualatra.navicop.common.mapcontext.GeomElement;

import java.util.List;

/**
 * @ClassName: LuLinkElement
 * @Description: 土地利用LINK类
 */
public class LuLinkElement extends GeomElement {
	// 起点
	private LuNodeElement sNode;
	// 终点
	private LuNodeElement eNode;
	// 长度
	private double length;
	// 更新标识
	private byte editFlag;
	// 图幅编号数组
	private List<Integer> meshArray;
	// 所属面要素的种别数组
	private List<Integer> kindArray;

	public LuNodeElement getSNode() {
		return sNode;
	}

	public void setSNode(LuNodeElement sNode) {
		this.sNode = sNode;
	}

	public LuNodeElement getENode() {
		return eNode;
	}

	public void setENode(LuNodeElement eNode) {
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

	public List<Integer> getKindArray() {
		return kindArray;
	}

	public void setKindArray(List<Integer> kindArray) {
		this.kindArray = kindArray;
	}

	/**
	 * @Title: getJointPoint
	 * @Description: 判断两条Link是否有共同点，有则返回共同点，无则返回null
	 */
	public LuNodeElement getJointPoint(LuLinkElement link) {
		// The start node is tested first, so when both ends match the other link, the start node
		// is returned. Both sNode and eNode must be set, because equals is called on them.
		// Matching relies on the node class's equals. For example, this link A to B against a link
		// B to C finds no match for A, then B equals the other link's start, giving B.
		LuNodeElement point = null;

		if (link == null) {
			return null;
		}
		
		if (sNode.equals(link.getSNode()) || sNode.equals(link.getENode())) {
			point = sNode;
		} else if (eNode.equals(link.getSNode()) || eNode.equals(link.getENode())) {
			point = eNode;
		}

		return point;
	}
}
