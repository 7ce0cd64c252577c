/*
 * Road element identified by the inherited id, holding a set of member links. The set is null
 * until setLinks stores the caller's set by reference.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.mapcontext.ElementWithID;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

public class RdRoadElement extends ElementWithID {
	
	private ObjectOpenHashSet<RdLinkElement> links = null;
	
	public void setLinks(ObjectOpenHashSet<RdLinkElement> links){
		this.links = links;
	}
	
	public ObjectOpenHashSet<RdLinkElement> getLinks(){
		return this.links;
	}
}
