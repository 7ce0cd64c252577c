/*
 * Road node element on GeomElement; the inherited id serves as the node pid. It keeps byte-coded
 * attributes, an optional form set and an optional name list. It reaches its joined links, crosses
 * and branches through the inherited getRelateElements, keyed by element class.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.mapcontext.GeomElement;
import com.qualatra.navicop.common.model.gdb.Name;

import it.unimi.dsi.fastutil.bytes.ByteOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * RD Node 要素
 */
public class RdNodeElement extends GeomElement {

	private byte kind;
	private byte adasFlag;
	private byte editFlag;
	/**
	 * Null until setFormSet is called; hasForm treats null as a node with no forms.
	 */
	private ByteOpenHashSet formSet = null;
	/**
	 * Null until setNames is called. linkNameIterator calls iterator on it without a check, so
	 * setNames must come first.
	 */
	private LinkedList<Name> nameList = null;
	private byte srcFlag;
	private byte digitalLevel;
	
	public long getNodePid(){
		return this.getId();
	}
	
	public void setNodePid(long nodePid){
		this.setId(nodePid);
	}
	
	public byte getKind(){
		return this.kind;
	}
	
	public void setKind(byte kind){
		this.kind = kind;
	}
	
	public byte getAdasFlag(){
		return this.adasFlag;
	}
	
	public void setAdasFlag(byte adasFlag){
		this.adasFlag = adasFlag;
	}
	
	public byte getEditFlag(){
		return this.editFlag;
	}
	
	public void setEditFlag(byte editFlag){
		this.editFlag = editFlag;
	}
	
	public void setFormSet(ByteOpenHashSet forms){
		this.formSet = forms;
	}
	
	/**
	 * Returns false when no form set was given, so nodes without forms need no empty set.
	 */
	public boolean hasForm(byte form){
		if(this.formSet == null){
			return false;
		}
		return this.formSet.contains(form);
	}
	
	public void setNames(LinkedList<Name> nameList){
		this.nameList = nameList;
	}
	
	public Iterator<Name> linkNameIterator(){
		return nameList.iterator();
	}
	
	/**
	 * Passes the link class to the inherited getRelateElements; getCross and getBranch follow the
	 * same pattern with their own classes.
	 */
	public ObjectOpenHashSet<RdLinkElement> getJointLinks(){
		 ObjectOpenHashSet<RdLinkElement> list = this.getRelateElements(RdLinkElement.class);
		 return list;
	}
	
	public byte getSrcFlag() {
		return srcFlag;
	}
	
	public void setSrcFlag(byte srcFlag) {
		this.srcFlag = srcFlag;
	}
	
	public byte getDigitalLevel() {
		return this.digitalLevel;
	}
	
	public void setDigitalLevel(byte digitalLevel) {
		this.digitalLevel = digitalLevel;
	}
	
	public ObjectOpenHashSet<RdCrossElement> getCross() {
		ObjectOpenHashSet<RdCrossElement> crossList = this.getRelateElements(RdCrossElement.class);
		return crossList;
	}
	
	public ObjectOpenHashSet<RdBranchElement> getBranch() {
		  ObjectOpenHashSet<RdBranchElement> branchList = this.getRelateElements(RdBranchElement.class);
			 return branchList;
	}
}
