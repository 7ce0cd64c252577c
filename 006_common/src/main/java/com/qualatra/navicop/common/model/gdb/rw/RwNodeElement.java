package com.qualatra.navicop.common.model.gdb.rw;

import com.qualatra.navicop.common.mapcontext.GeomElement;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

/**
 * Holds one railway node with its kind, form and edit flag, and an optional set of mesh ids that
 * hasMesh checks.
 */
public class RwNodeElement extends GeomElement{
	private byte kind;
	private byte form;
	private byte editFlag;
	private IntOpenHashSet meshSet = null;
	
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
	public byte getEditFlag() {
		return editFlag;
	}
	public void setEditFlag(byte editFlag) {
		this.editFlag = editFlag;
	}
	public void setMeshSet(IntOpenHashSet meshSet) {
		this.meshSet = meshSet;
	}
	public boolean hasMesh(int meshId){
		// With no mesh set assigned, the node reports that it has no mesh instead of failing.
		if (meshSet == null) return false;
		return meshSet.contains(meshId);
	}
	
}
