/*
 * Land-use node geometry carrying a form code, a mesh ID list and an edit flag; links refer to
 * these objects as their start and end nodes.
 */
package com.qualatra.navicop.common.model.gdb.lu;

import com.qualatra.navicop.common.mapcontext.GeomElement;

import java.util.List;

/**
 * @ClassName: LuNodeElement
 * @Description: 土地利用NODE类
 */
public class LuNodeElement extends GeomElement {

	// 节点形态
	private byte form;
	// 图幅编号数组
	private List<Integer> meshArray;
	// 更新标识
	private byte editFlag;

	public byte getForm() {
		return form;
	}

	public void setForm(byte form) {
		this.form = form;
	}

	public List<Integer> getMeshArray() {
		// Returns the stored list reference, which is null until setMeshArray is called.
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
