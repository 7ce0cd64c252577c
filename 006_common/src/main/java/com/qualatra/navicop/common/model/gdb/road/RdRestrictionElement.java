/*
 * Models a restriction with an entry link, a node, a text info string and a list of route
 * restrictions. Each route names an exit link, via-link groups and conditions. setRestrictRoutes
 * links every route back to this element through setParent before it stores the list, so a route
 * can reach the entry link and node through getParent. This class gives no parent to routes added
 * to the stored list later.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.mapcontext.ElementWithID;

import java.util.LinkedList;

public class RdRestrictionElement extends ElementWithID {

	private RdLinkElement inLink = null;
	private RdNodeElement node = null;
	private String restricInfo = null;
	private LinkedList<RdRouteRestriction> restrictRoutes = null;
	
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
	
	public String getRestricInfo() {
		return restricInfo;
	}
	
	public void setRestricInfo(String restricInfo) {
		this.restricInfo = restricInfo;
	}
	
	public LinkedList<RdRouteRestriction> getRestrictRoutes() {
		return restrictRoutes;
	}
	
	public void setRestrictRoutes(LinkedList<RdRouteRestriction> restrictRoutes) {
		// Null is stored as is. Each route's parent is overwritten, so a route passed to two
		// restrictions keeps the last one.
		if(restrictRoutes != null){
			for(RdRouteRestriction rt:restrictRoutes){
				rt.setParent(this);
			}
		}
		this.restrictRoutes = restrictRoutes;
	}
	
	/**
	 * One exit of the restriction; getDetailId and setDetailId use the inherited id as the detail
	 * id.
	 */
	public static class RdRouteRestriction extends ElementWithID {
		private RdLinkElement outLink = null;
		private byte flag = 0;
		private byte restrictInfo = 0;
		/**
		 * type and relationShipType default to 1 while flag and restrictInfo default to 0, so a
		 * route left unset reports 1 for these two.
		 */
		private byte type = 1;
		private byte relationShipType = 1;
		
		/**
		 * Via links as a list of groups, each group an inner list of links; null until
		 * setViaLinksGroup.
		 */
		private LinkedList<LinkedList<RdLinkElement>> viaLinksGroup = null;
		/**
		 * Null until setConditions, so callers must handle both null and an empty list.
		 */
		private LinkedList<RestrictionCondition> conditions = null;
		
		/**
		 * Back-reference filled in by the owning element's setRestrictRoutes; it stays null for a
		 * route never passed through that method.
		 */
		private RdRestrictionElement parent = null;
		
		public RdRestrictionElement getParent() {
			return parent;
		}

		public void setParent(RdRestrictionElement parent) {
			this.parent = parent;
		}

		public long getDetailId() {
			return this.getId();
		}
		
		public void setDetailId(long detailId) {
			this.setId(detailId);
		}
		
		public RdLinkElement getOutLink() {
			return outLink;
		}
		
		public void setOutLink(RdLinkElement outLink) {
			this.outLink = outLink;
		}
		
		public byte getFlag() {
			return flag;
		}
		
		public void setFlag(byte flag) {
			this.flag = flag;
		}
		
		public byte getRestrictInfo() {
			return restrictInfo;
		}
		
		public void setRestrictInfo(byte restrictInfo) {
			this.restrictInfo = restrictInfo;
		}
		
		public byte getType() {
			return type;
		}
		
		public void setType(byte type) {
			this.type = type;
		}
		
		public byte getRelationShipType() {
			return relationShipType;
		}
		
		public void setRelationShipType(byte relationShipType) {
			this.relationShipType = relationShipType;
		}
		
		public LinkedList<LinkedList<RdLinkElement>> getViaLinksGroup() {
			return viaLinksGroup;
		}
		
		public void setViaLinksGroup(LinkedList<LinkedList<RdLinkElement>> viaLinksGroup) {
			this.viaLinksGroup = viaLinksGroup;
		}
		
		public LinkedList<RestrictionCondition> getConditions() {
			return conditions;
		}
		
		public void setConditions(LinkedList<RestrictionCondition> conditions) {
			this.conditions = conditions;
		}

		/**
		 * Pairs a time domain string with a vehicle value held as a long; they default to null and
		 * 0.
		 */
		public static class RestrictionCondition{
			private String timeDomain = null;
			private long vehicle = 0;
			
			public String getTimeDomain() {
				return timeDomain;
			}
			
			public void setTimeDomain(String timeDomain) {
				this.timeDomain = timeDomain;
			}
			
			public long getVehicle() {
				return vehicle;
			}
			
			public void setVehicle(long vehicle) {
				this.vehicle = vehicle;
			}		
		}
	}
}
