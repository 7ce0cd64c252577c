/*
 * Voice guidance at a node reached by an entry link, holding a list of voice attributes. Each
 * attribute gives an exit link, byte codes and via-link groups. Unlike the restriction model,
 * setting the attribute list does not link the attributes back to this element.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.mapcontext.ElementWithID;

import java.util.LinkedList;

public class RdVoiceguideElement extends ElementWithID {

	private RdLinkElement inLink;
	private RdNodeElement node;
	/**
	 * Null until setRdVoiceAttributes stores the caller's list by reference.
	 */
	private LinkedList<RdVoiceAttribute> voiceAttributes = null;
	
	public RdLinkElement getInLink() {
		return inLink;
	}
	
	public void setInLink(RdLinkElement inLink) {
		this.inLink = inLink;
	}
	
	public RdNodeElement getNode() {
		return node;
	}
	
	public void setNode(RdNodeElement node) {
		this.node = node;
	}
	
	public LinkedList<RdVoiceAttribute> getRdVoiceAttributes() {
		return voiceAttributes;
	}

	public void setRdVoiceAttributes(LinkedList<RdVoiceAttribute> voiceAttributes) {
		this.voiceAttributes = voiceAttributes;
	}

	public static class RdVoiceAttribute extends ElementWithID {
		/**
		 * A field of its own, apart from the inherited id, so the two values can differ.
		 */
		private long detailPid;
		private RdLinkElement outLink;
		/**
		 * All four byte codes default to 0, whereas the route restriction model defaults type and
		 * relationShipType to 1.
		 */
		private byte guideCode = 0;
		private byte guideType = 0;
		private byte processFlag = 0;
		private byte relationShipType = 0;
		
		/**
		 * Groups of via links, each group an inner list; null until setViaLinkGroup.
		 */
		private LinkedList<LinkedList<RdLinkElement>> viaLinkGroup = null;
		
		
		public long getDetailPid() {
			return detailPid;
		}
		
		public void setDetailPid(long detailPid) {
			this.detailPid = detailPid;
		}
		
		public RdLinkElement getOutLink() {
			return outLink;
		}
		
		public void setOutLink(RdLinkElement outLink) {
			this.outLink = outLink;
		}
		
		public byte getGuideCode() {
			return guideCode;
		}
		
		public void setGuideCode(byte guideCode) {
			this.guideCode = guideCode;
		}
		
		public byte getGuideType() {
			return guideType;
		}
		
		public void setGuideType(byte guideType) {
			this.guideType = guideType;
		}
		
		public byte getProcessFlag() {
			return processFlag;
		}
		
		public void setProcessFlag(byte processFlag) {
			this.processFlag = processFlag;
		}
		
		public byte getRelationShipType() {
			return relationShipType;
		}
		
		public void setRelationShipType(byte relationShipType) {
			this.relationShipType = relationShipType;
		}
		
		public LinkedList<LinkedList<RdLinkElement>> getViaLinkGroup() {
			return viaLinkGroup;
		}
		
		public void setViaLinkGroup(LinkedList<LinkedList<RdLinkElement>> viaLinkGroup) {
			this.viaLinkGroup = viaLinkGroup;
		}
		
	}
}
