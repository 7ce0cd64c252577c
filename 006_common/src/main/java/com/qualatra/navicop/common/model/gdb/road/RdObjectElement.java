/*
 * Groups the nodes, links, roads and inters that make up one road object, each in its own set. All
 * four sets start empty, so the getters return a non-null set until a setter replaces it. The
 * setters store the caller's set by reference rather than copying it.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.mapcontext.ElementWithID;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

public class RdObjectElement extends ElementWithID {
	private ObjectOpenHashSet<RdNodeElement> nodes = new ObjectOpenHashSet<>();

	private ObjectOpenHashSet<RdLinkElement> links = new ObjectOpenHashSet<>();
	
	private ObjectOpenHashSet<RdRoadElement> roads = new ObjectOpenHashSet<>();
	
	private ObjectOpenHashSet<RdInterElement> inters = new ObjectOpenHashSet<>();
	
	public void setNodes(ObjectOpenHashSet<RdNodeElement> nodes){
		this.nodes = nodes;
	}

	public ObjectOpenHashSet<RdNodeElement> getNodes(){
		return this.nodes;
	}

	public void setLinks(ObjectOpenHashSet<RdLinkElement> links){
		this.links = links;
	}

	public ObjectOpenHashSet<RdLinkElement> getLinks(){
		return this.links;
	}

	public void setRoads(ObjectOpenHashSet<RdRoadElement> roads){
		this.roads = roads;
	}

	public ObjectOpenHashSet<RdRoadElement> getRoads(){
		return this.roads;
	}

	public void setInters(ObjectOpenHashSet<RdInterElement> inters){
		this.inters = inters;
	}

	public ObjectOpenHashSet<RdInterElement> getInters(){
		return this.inters;
	}
	
}
