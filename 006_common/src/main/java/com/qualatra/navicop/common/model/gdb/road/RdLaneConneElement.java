/*
 * Models lane connectivity at a node: an entry link with a lane-info string and byte flags, and a
 * list of RdLaneTopology records. Each record names an exit link, two integer lane values,
 * optional via-link groups and a reference to its owning element. A record's topology id is its
 * inherited element id. Adding records with setRdLaneTopologys does not link them back, so callers
 * set the parent on each one.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.mapcontext.ElementWithID;

import java.util.LinkedList;

/**
 * 车道连续性拓扑对象。
 * <p>包含的保持的对象有：{@link RdLaneTopology}.
 * 
 * @see RdLaneConneElement
 * @see ElementWithID
 * 
 */
public class RdLaneConneElement extends ElementWithID{
	private RdLinkElement inLink = null;
	private RdNodeElement node = null;
	private String laneinfo = null;
	private byte conflictFlag;
	private byte kgFlag;
	private byte laneNume;
	private byte leftExtend;
	private byte rightExtend;
	/**
	 * Starts null. setRdLaneTopologys stores the list as given and leaves each entry's parent
	 * unchanged.
	 */
	private LinkedList<RdLaneTopology> rdLaneTopologys = null;
	
	public void setInLink(RdLinkElement inLink) {
		this.inLink = inLink;
	}

	public RdLinkElement getInLink() {
		return inLink;
	}
	public void setNode(RdNodeElement node) {
		this.node = node;
	}

	public RdNodeElement getNode() {
		return node;
	}
	public void setLaneInfo(String laneinfo) {
		this.laneinfo = laneinfo;
	}

	public String getLaneInfo() {
		return laneinfo;
	}
	public void setConflictFlag(byte conflictFlag){
		this.conflictFlag=conflictFlag;
	}
	public byte getConflictFlag() {
		return conflictFlag;
	}
	
	public void setKgFlag(byte kgFlag){
		this.kgFlag=kgFlag;
	}
	public byte getKgFlag() {
		return kgFlag;
	}
	
	public void setLaneNume(byte laneNume){
		this.laneNume=laneNume;
	}
	public byte getlaneNume() {
		return laneNume;
	}
	
	public void setLeftExtend(byte leftExtend){
		this.leftExtend=leftExtend;
	}
	public byte getLeftExtend() {
		return leftExtend;
	}
	
	public void setRightExtend(byte rightExtend){
		this.rightExtend=rightExtend;
	}
	public byte getRightExtend() {
		return rightExtend;
	}
	
	public void setRdLaneTopologys(LinkedList<RdLaneTopology> rdLaneTopologys) {
		this.rdLaneTopologys = rdLaneTopologys;
	}

	public LinkedList<RdLaneTopology> getRdLaneTopologys() {
		return rdLaneTopologys;
	}
	
	/**
	 * 车道连续性拓扑关系
	 * 
	 */
	public static class RdLaneTopology extends ElementWithID {
		private RdLinkElement outLink = null;
		private int inlaninfo;
		private int buslaninfo;
		private byte reachDir;
		private byte relationType;
		/**
		 * Same nested shape as the via-link groups on the branch and route elements; null until
		 * set.
		 */
		private LinkedList<LinkedList<RdLinkElement>> viaLinksGroup = null;
		/**
		 * Stays null unless setParent is called, because nothing in this file sets it when a
		 * topology joins an element's list.
		 */
		private RdLaneConneElement parent = null;
		
		public RdLaneConneElement getParent() {
			return parent;
		}
		
		public void setParent(RdLaneConneElement parent) {
			this.parent = parent;
		}
		
		public void setOutLink(RdLinkElement outLink) {
			this.outLink = outLink;
		}

		public RdLinkElement getOutLink() {
			return outLink;
		}
		
		public void setInlaninfo(int inlaninfo) {
			this.inlaninfo = inlaninfo;
		}

		public int getInlaninfo() {
			return inlaninfo;
		}
		
		public void setBuslaninfo(int buslaninfo) {
			this.buslaninfo = buslaninfo;
		}

		public int getBuslaninfo() {
			return buslaninfo;
		}
		
		public void setReachDir(byte reachDir) {
			this.reachDir = reachDir;
		}

		public byte getReachDir() {
			return reachDir;
		}
		
		public void setRelationType(byte relationType) {
			this.relationType = relationType;
		}

		public byte getRelationType() {
			return relationType;
		}

		public void setViaLinksGroup(LinkedList<LinkedList<RdLinkElement>> viaLinksGroup) {
			this.viaLinksGroup = viaLinksGroup;
		}

		public LinkedList<LinkedList<RdLinkElement>> getViaLinksGroup() {
			return viaLinksGroup;
		}
		
		/**
		 * Reads the id inherited from ElementWithID, so setTopologyId and setId write the same
		 * value.
		 */
		public long getTopologyId() {
			return this.getId();
		}
		
		public void setTopologyId(long topologyId) {
			this.setId(topologyId);
		}
	}
}
