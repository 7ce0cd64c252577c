/*
 * Land-cover node holding its form code, the list of meshes it belongs to and an edit flag;
 * LcLinkElement uses these nodes as its ends and compares them with equals.
 */
package com.qualatra.navicop.common.model.gdb.lc;

import com.qualatra.navicop.common.mapcontext.GeomElement;

import java.util.List;

/**
 * 土地覆盖节点对象
 *
 */
public class LcNodeElement extends GeomElement {
	/** 
	 * 指眺望数据类型，数据制作时使用，与代码表相关联
		空
		1 顶点眺望数据
		2 顶点和区域眺望数据
		等等
		例如：“1”
	 */
	private byte form;
	public byte getForm() {
		return form;
	}
	public void setForm(byte form) {
		this.form = form;
	}

	/** 图幅值，所属图幅列表 */
	private List<Integer> meshArray;

	/**
	 * 0,初始化
	 * 
	 * 1,删除
	 * 
	 * 2,更新
	 * 
	 * 3,新增
	 */
	private byte editFlag;

	public List<Integer> getMeshArray() {
		return meshArray;
	}

	public void setMeshArray(List<Integer> meshArray) {
		this.meshArray = meshArray;
	}

	public byte getEditFlag() {
		return editFlag;
	}

	public void setEditFlag(byte editFlag) {
		this.editFlag = editFlag;
	}

}
