/*
 * Group of same-node parts, keyed by a group id that is the inherited element id. The part list
 * starts empty, and setNodeList replaces it by reference.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.mapcontext.ElementWithID;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

public class RdSameNodeElement extends ElementWithID {
	/**
	 * Package-private, so classes in this package can reach it directly as well as through
	 * getNodeList.
	 */
	ObjectArrayList<RdSameNodePart> nodeList = new ObjectArrayList<RdSameNodePart>() ; 
	
	
	public long getGroupId() {
		return this.getId();
	}
	
	public void SetGroupId(long id) {
		this.setId(id);
	}

	public ObjectArrayList<RdSameNodePart> getNodeList() {
		return nodeList;
	}

	public void setNodeList(ObjectArrayList<RdSameNodePart> nodeList) {
		this.nodeList = nodeList;
	}
	

}
