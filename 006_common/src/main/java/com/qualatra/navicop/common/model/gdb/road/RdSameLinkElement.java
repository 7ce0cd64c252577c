/*
 * Group of same-link parts, keyed by a group id that is the inherited element id. The part list
 * starts empty, and setLinkList replaces it by reference.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.mapcontext.ElementWithID;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

public class RdSameLinkElement extends ElementWithID {
	

	/**
	 * Package-private, so classes in this package can reach it directly as well as through
	 * getLinkList.
	 */
	ObjectArrayList<RdSameLinkPart> linkList = new ObjectArrayList<RdSameLinkPart>() ; 
	
	public long getGroupId() {
		return this.getId();
	}
	
	public void SetGroupId(long id) {
		this.setId(id);
	}

	public ObjectArrayList<RdSameLinkPart> getLinkList() {
		return linkList;
	}

	public void setLinkList(ObjectArrayList<RdSameLinkPart> linkList) {
		this.linkList = linkList;
	}

}
