/*
 * Describes a through route as an entry link, a node, an exit link and optional groups of via
 * links, plus three byte flags that default to 2, 1 and 1. getRouteDirect gives each link a
 * position: 0 for the in link, 1 upward for via links within one group, and 100 for the out link.
 * It then reports whether one link comes before the other.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.mapcontext.ElementWithID;

import java.util.LinkedList;

/**
 * 顺行要素。
 * 
 * @see ElementWithID
 * 
 */
public class RdDirectRouteElement extends ElementWithID {
	private RdLinkElement inLink = null;
	private RdNodeElement node = null;
	private RdLinkElement outLink = null;
	private byte flag = 2;
	private byte processFlag = 1;
	private byte relationShipType = 1;
	private LinkedList<LinkedList<RdLinkElement>> viaLinkGroup = null;
	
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

	public byte getProcessFlag() {
		return processFlag;
	}

	public void setProcessFlag(byte processFlag) {
		this.processFlag = processFlag;
	}

	public byte getRelationShipType() {
		return relationShipType;
	}

	public void setRelationShipType(byte relationshipType) {
		relationShipType = relationshipType;
	}

	public LinkedList<LinkedList<RdLinkElement>> getViaLinkGroup() {
		return viaLinkGroup;
	}

	public void setViaLinkGroup(LinkedList<LinkedList<RdLinkElement>> viaLinkGroup) {
		this.viaLinkGroup = viaLinkGroup;
	}

	/**
	 * 获取移动方向。
	 * 
	 * @param fromLink 移动起点
	 * @param toLink 移动终点
	 * 
	 * @return 如果任一link不在该顺行中则返回0；fromLink位于toLink之前时返回1；否则返回2
	 */
	public byte getRouteDirect(RdLinkElement fromLink, RdLinkElement toLink) {
		// -1 means not found. Via positions start at 1 and stay below the out link's 100 only
		// while a group holds fewer than 100 links.
		int fromIndex = -1;
		int toIndex = -1;
		
		LinkedList<RdLinkElement> linkList = null;
		if (fromLink.equals(inLink)) {
			fromIndex = 0;
		}
		if (toLink.equals(inLink)) {
			toIndex = 0;
		}
		if (fromLink.equals(outLink)) {
			fromIndex = 100;
		}
		if (toLink.equals(outLink)) {
			toIndex = 100;
		}
		
		// Via positions from different groups are never compared. At the start of each group, a
		// via position found for one link while the other is still missing is cleared, so only in
		// and out positions carry over. Example: fromLink is the in link (0) and toLink is the
		// second link of group 0 (2), so 0 < 2 gives 1.
		if (this.viaLinkGroup != null && (fromIndex == -1 || toIndex == -1)) {
			int n = viaLinkGroup.size();
			for (int i = 0; i < n; i++) {
				if (fromIndex == -1 || toIndex == -1) {
					if ((fromIndex == -1 && toIndex != 0 && toIndex != 100) || (toIndex == -1 && fromIndex != 0 && fromIndex != 100)) {
						fromIndex = -1;
						toIndex = -1;
					}
				} else {
					break;
				}
				
				linkList = viaLinkGroup.get(i);
				int m = linkList.size();
				for (int j = 0; j < m; j++) {
					if (fromLink.equals(linkList.get(j))) {
						fromIndex = j + 1;
					}
					if (toLink.equals(linkList.get(j))) {
						toIndex = j + 1;
					}
					
					if (fromIndex != -1 && toIndex != -1) {
						break;
					}
				}
			}
		}
		

		// Equal positions give 2, as when both arguments are the in link. Both arguments must be
		// non-null, since equals is called on them.
		if (fromIndex == -1 || toIndex == -1) {
			return 0;
		} else if (fromIndex < toIndex) {
			return 1;
		}
		
		return 2;
	}
}
