/*
 * Holds one zone node's kind, form and edit flag bytes and the ascending list of mesh ids it
 * belongs to; ZnThemeMapping creates it from ZONE_NODE and attaches the mesh list in a second
 * pass.
 */
package com.qualatra.navicop.common.model.gdb.zone;

import com.qualatra.navicop.common.mapcontext.GeomElement;

import java.util.List;

public class ZnNodeElement extends GeomElement {
	
	private byte kind;
	
	private byte form;
	
	private List<Integer> meshArray;
	
	private byte editFlag;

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

	public List<Integer> getMeshArray() {
		return meshArray;
	}

	/**
	 * 设置MESH属性
	 * @param meshArray
	 */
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
