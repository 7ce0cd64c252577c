/*
 * Models a branch at a road junction: an entry link, a junction node, an exit link and optional
 * groups of via links. It also holds lists of attribute, real-image, sign-board, sign-real and
 * schematic records, each declared as a nested static class. Every list field starts null and
 * changes only through its setter, so the count methods and the branch-kind checks treat null as
 * empty. The branch kind comes from the type of the first attribute record. getoutNode finds the
 * far end of the exit link from junction topology or from the via links, depending on the relation
 * type.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.mapcontext.ElementWithID;
import com.qualatra.navicop.common.model.gdb.Name;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.LinkedList;

/**
 * 岔路要素对象。
 * <p>包含的保持的对象有：{@link RdBranchAttribute}, {@link RdBranchRealImage}, {@link RdBranchScheMatic}, {@link RdBranchSignBoard}, {@link RdBranchSignReal}.
 * 
 * @see RdBranchElement
 * @see ElementWithID
 * 
 */
public class RdBranchElement extends ElementWithID {
	/**
	 * The entry link, junction node and exit link. getoutNode needs all three set, because it
	 * calls methods on inLink and outLink without null checks.
	 */
	private RdLinkElement inLink;
	private RdNodeElement node;
	private RdLinkElement outLink;
	/**
	 * Chooses the strategy in getoutNode. A value of 1 finds the junction end of the exit link
	 * through shared nodes and crosses; any other value uses the last via link.
	 */
	private byte relateionType;
	/**
	 * Each inner list is one ordered run of links. When the relation type is not 1, getoutNode
	 * reads the last link of the first run, so at least one non-empty run must exist.
	 */
	private LinkedList<LinkedList<RdLinkElement>> viaLinkGroup = null;
	/**
	 * Only the first entry's branch type decides the serial-branch checks. A non-null list
	 * therefore needs at least one entry, since get(0) on an empty LinkedList throws.
	 */
	private LinkedList<RdBranchAttribute> branchAttributes = null;
	private LinkedList<RdBranchRealImage> realImageList = null;
	private LinkedList<RdBranchSignBoard> signBoards = null;
	private LinkedList<RdBranchSignReal> signReals = null;
	private LinkedList<RdBranchScheMatic> scheMatics = null;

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

	public byte getRelateionType() {
		return relateionType;
	}

	public void setRelateionType(byte relateionType) {
		this.relateionType = relateionType;
	}

	public LinkedList<LinkedList<RdLinkElement>> getViaLinkGroup() {
		return viaLinkGroup;
	}

	public void setViaLinkGroup(LinkedList<LinkedList<RdLinkElement>> viaLinkGroup) {
		this.viaLinkGroup = viaLinkGroup;
	}

	public LinkedList<RdBranchAttribute> getAttribute() {
		return branchAttributes;
	}

	public void setAttribute(LinkedList<RdBranchAttribute> branchAttribute) {
		this.branchAttributes = branchAttribute;
	}

	public LinkedList<RdBranchRealImage> getRealImageList() {
		return realImageList;
	}

	public void setRealImageList(LinkedList<RdBranchRealImage> realImageList) {
		this.realImageList = realImageList;
	}

	public LinkedList<RdBranchSignBoard> getSignBoards() {
		return signBoards;
	}

	public void setSignBoards(LinkedList<RdBranchSignBoard> signBoards) {
		this.signBoards = signBoards;
	}

	public LinkedList<RdBranchSignReal> getSignReals() {
		return signReals;
	}

	public void setSignReals(LinkedList<RdBranchSignReal> signReals) {
		this.signReals = signReals;
	}

	public LinkedList<RdBranchScheMatic> getScheMatics() {
		return scheMatics;
	}

	public void setScheMatics(LinkedList<RdBranchScheMatic> scheMatics) {
		this.scheMatics = scheMatics;
	}
	
	/**
	 * Returns 0 when the sign-board list was never set, so callers need no null check. The other
	 * three count methods follow the same rule.
	 */
	public int signBoardCount() {
		if (this.signBoards == null) {
			return 0;
		}
		return this.signBoards.size();
	}
	
	public int signRealCount() {
		if (this.signReals == null) {
			return 0;
		}
		return this.signReals.size();
	}
	
	public int realImageCount() {
		if (this.realImageList == null) {
			return 0;
		}
		return this.realImageList.size();
	}
	
	public int scheMaticsCount() {
		if (this.scheMatics == null) {
			return 0;
		}
		return this.scheMatics.size();
	}
	
	/**
	 * With no attributes, all three kind checks return false, so such a branch is neither single
	 * nor serial. Otherwise a branch is single when its first attribute's type is neither 100 nor
	 * 101; for example, type 0 gives true.
	 */
	public boolean isSingleBranch() {
		if (branchAttributes == null) {
			return false;
		}
		
		return !isGeneralSerialBranch() && !isSpecialSerialBranch();
	}
	
	/**
	 * Compares the first attribute's branch type with 100; isSpecialSerialBranch makes the same
	 * test against 101.
	 */
	public boolean isGeneralSerialBranch() {
		if (branchAttributes == null) {
			return false;
		}

		return branchAttributes.get(0).getBranchType() == 100;
	}
	
	public boolean isSpecialSerialBranch() {
		if (branchAttributes == null) {
			return false;
		}

		return branchAttributes.get(0).getBranchType()  == 101;
	}
    /**
     * 获取退出link上远离岔路点一端的节点
     */
    public RdNodeElement getoutNode() {
        // Both ends are read first so the method can return whichever one is not at the junction.
        // With relation type 1 it tries three tests in order: the node shared with the in link,
        // cross membership of each end, then a comparison of cross sets.
        RdNodeElement node1 = outLink.getStartNode();
        RdNodeElement node2 = outLink.getEndNode();
        // May be null, and then the first test is skipped.
        RdNodeElement jnode = inLink.getJointPoint(outLink);
        if(this.getRelateionType()==1) {
        	// The joint node is used only when it is the branch node itself. If it matches neither
        	// end of the exit link, control falls through to the cross checks.
        	if(jnode!=null&&jnode.equals(node)) {
           	if(jnode.equals(node1)) {	            		
           		return node2;	            		
           	}else if(jnode.equals(node2)){
           		return node1;
           	}	
        	}
        	// If exactly one end belongs to a cross, that end is at the junction and the other end
        	// is returned.
        	if (node1.getRelatedElementCount(RdCrossElement.class) == 0&&node2.getRelatedElementCount(RdCrossElement.class) != 0) { // 一般link连接的是非crossNODE
        		return node1;
        	} else if (node2.getRelatedElementCount(RdCrossElement.class) == 0&&node1.getRelatedElementCount(RdCrossElement.class) != 0) { // 一般link连接的是非crossNODE
        		return node2;
        	}
            // Reached when both ends, or neither end, belong to a cross. The choice then rests on
            // comparing node1's cross set with the branch node's.
            ObjectOpenHashSet<RdCrossElement> cross1 = node1.getCross();
            ObjectOpenHashSet<RdCrossElement> cross2 = node.getCross();
            // When node1 has no cross set the method returns null instead of a node, so callers
            // must handle a null result.
            if(cross1==null) {
            	return null;
            }else {
            	// Equal sets place node1 in the same cross as the branch node, so node1 is taken
            	// as the junction end and node2 is returned. A null set on the branch node
            	// compares unequal and yields node1.
            	if(cross1.equals(cross2)) {
               	 	return node2;
                }else {
               	 return node1;
                }
            }
        }else {
        	// The end whose joint links contain the last link of the first via group is treated as
        	// the junction end. For example, with via run [A, B], if node1's joint links contain
        	// B, node2 is returned.
        	LinkedList<RdLinkElement> viaLinks =  viaLinkGroup.get(0);
        	int viaSize = viaLinks.size();
        	RdLinkElement viaLink = viaLinks.get(viaSize-1);
            if(node1.getJointLinks().contains(viaLink)) {
            	return node2;
            }else {
            	return node1;
            }
        }
	}
	/**
	 * 岔路的详细信息
	 * 
	 */
	public static class RdBranchAttribute {
		private long detailPid;
		private byte voiceDir = 0;
		private byte estabType = 0;
		private byte nameKind = 0;
		private String exitNum = null;
		private byte branchType = 0;
		private String arrowCode = null;
		private String patternCode = null;
		private byte arrowFlag = 0;
		private byte guideCode = 0;
		/**
		 * Names for this branch detail. The list starts null and is set only through
		 * setBranchNames.
		 */
		private LinkedList<RdBranchName> branchNames = null;

		public long getDetailPid() {
			return detailPid;
		}

		public void setDetailPid(long detailPid) {
			this.detailPid = detailPid;
		}

		public byte getVoiceDir() {
			return voiceDir;
		}

		public void setVoiceDir(byte voiceDir) {
			this.voiceDir = voiceDir;
		}

		public byte getEstabType() {
			return estabType;
		}

		public void setEstabType(byte estabType) {
			this.estabType = estabType;
		}

		public byte getNameKind() {
			return nameKind;
		}

		public void setNameKind(byte nameKind) {
			this.nameKind = nameKind;
		}

		public String getExitNum() {
			return exitNum;
		}

		public void setExitNum(String exitNum) {
			this.exitNum = exitNum;
		}

		public byte getBranchType() {
			return branchType;
		}

		public void setBranchType(byte branchType) {
			this.branchType = branchType;
		}

		public String getArrowCode() {
			return arrowCode;
		}

		public void setArrowCode(String arrowCode) {
			this.arrowCode = arrowCode;
		}

		public String getPatternCode() {
			return patternCode;
		}

		public void setPatternCode(String patternCode) {
			this.patternCode = patternCode;
		}

		public byte getArrowFlag() {
			return arrowFlag;
		}

		public void setArrowFlag(byte arrowFlag) {
			this.arrowFlag = arrowFlag;
		}

		public byte getGuideCode() {
			return guideCode;
		}

		public void setGuideCode(byte guideCode) {
			this.guideCode = guideCode;
		}
		
		public LinkedList<RdBranchName> getBranchNames() {
			return branchNames;
		}
		
		public void setBranchNames(LinkedList<RdBranchName> branchNames) {
			this.branchNames = branchNames;
		}

		/**
		 * 岔路名称
		 * 
		 */
		public static class RdBranchName extends Name {
			/**
			 * Starts at 1, whereas the sign-board name's sequence number starts at 0.
			 */
			private byte seqNum = 1;
			private byte nameClass = 0;
			private String voiceFile = null;
			
			public byte getSeqNum() {
				return seqNum;
			}

			public void setSeqNum(byte seqNum) {
				this.seqNum = seqNum;
			}

			public byte getNameClass() {
				return nameClass;
			}

			public void setNameClass(byte nameClass) {
				this.nameClass = nameClass;
			}

			public String getVoiceFile() {
				return voiceFile;
			}

			public void setVoiceFile(String voiceFile) {
				this.voiceFile = voiceFile;
			}
		}
	}

	/**
	 * 岔路实景图对象
	 * 
	 */
	public static class RdBranchRealImage {
		private byte imageType = 0;
		private String realCode = null;
		private String arrowCode = null;

		public byte getImageType() {
			return imageType;
		}

		public void setImageType(byte imageType) {
			this.imageType = imageType;
		}

		public String getRealCode() {
			return realCode;
		}

		public void setRealCode(String realCode) {
			this.realCode = realCode;
		}

		public String getArrowCode() {
			return arrowCode;
		}

		public void setArrowCode(String arrowCode) {
			this.arrowCode = arrowCode;
		}
	}

	/**
	 * 岔路指示牌对象
	 * 
	 */
	public static class RdBranchSignBoard {
		private long signBoardId = 0;
		private String arrowCode = null;
		private String backImageCode = null;
		/**
		 * Starts null. getNames returns exactly the list passed to setNames.
		 */
		private LinkedList<RdBranchSignBoardName> names = null;

		public long getSignBoardId() {
			return signBoardId;
		}

		public void setSignBoardId(long signBoardId) {
			this.signBoardId = signBoardId;
		}

		public String getArrowCode() {
			return arrowCode;
		}

		public void setArrowCode(String arrowCode) {
			this.arrowCode = arrowCode;
		}

		public String getBackImageCode() {
			return backImageCode;
		}

		public void setBackImageCode(String backImageCode) {
			this.backImageCode = backImageCode;
		}

		public LinkedList<RdBranchSignBoardName> getNames() {
			return names;
		}

		public void setNames(LinkedList<RdBranchSignBoardName> names) {
			this.names = names;
		}

		/**
		 * 岔路指示牌名称
		 * 
		 */
		public static class RdBranchSignBoardName extends Name {
			private byte seqNum = 0;
			private byte nameClass = 0;
			private byte codeType = 0;
			private String voiceFile = null;

			public byte getSeqNum() {
				return seqNum;
			}

			public void setSeqNum(byte seqNum) {
				this.seqNum = seqNum;
			}

			public byte getNameClass() {
				return nameClass;
			}

			public void setNameClass(byte nameClass) {
				this.nameClass = nameClass;
			}

			public byte getCodeType() {
				return codeType;
			}

			public void setCodeType(byte codeType) {
				this.codeType = codeType;
			}

			public String getVoiceFile() {
				return voiceFile;
			}

			public void setVoiceFile(String voiceFile) {
				this.voiceFile = voiceFile;
			}
		}
	}

	/**
	 * 岔路实景信息对象
	 * 
	 */
	public static class RdBranchSignReal {
		/**
		 * Holds only an id; no other field is kept here.
		 */
		private long signBoardId = 0;

		public long getSignBoardId() {
			return signBoardId;
		}

		public void setSignBoardId(long signBoardId) {
			this.signBoardId = signBoardId;
		}
	}

	/**
	 * 岔路路口放大图对象
	 * 
	 */
	public static class RdBranchScheMatic {
		private long scheMaticId = 0;
		private String scheMaticCode = null;
		private String arrowCode = null;

		public long getScheMaticId() {
			return scheMaticId;
		}

		public void setScheMaticId(long scheMaticId) {
			this.scheMaticId = scheMaticId;
		}

		public String getScheMaticCode() {
			return scheMaticCode;
		}

		public void setScheMaticCode(String scheMaticCode) {
			this.scheMaticCode = scheMaticCode;
		}

		public String getArrowCode() {
			return arrowCode;
		}

		public void setArrowCode(String arrowCode) {
			this.arrowCode = arrowCode;
		}
	}
}
