/*
 * Tollgate placed by an entry link, a node and an exit link, with type, passage count, ETC figure
 * code, toll names and a list of passages described by the nested RdTollgatePassage. All
 * references and lists are stored as given. Nothing here ties passageNum to the size of
 * passageList.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.mapcontext.ElementWithID;
import com.qualatra.navicop.common.model.gdb.Name;

import java.util.LinkedList;

public class RdTollgateElement extends ElementWithID {

	/**
	 * inLink, node and outLink have no initializer, so they stay null until set.
	 */
	private RdLinkElement inLink;
	private RdNodeElement node;
	private RdLinkElement outLink;
	private byte type = 0;
	private byte passageNum = 0;
	private String etcFigureCode = null;
	/**
	 * Both lists are null until set, so readers must handle null as well as empty.
	 */
	private LinkedList<Name> tollNames = null;
	private LinkedList<RdTollgatePassage> passageList = null;
	
	/**
	 * One passage of the gate: a sequence number defaulting to 1, a card type defaulting to 0, and
	 * toll form and vehicle values held as longs.
	 */
	public static class RdTollgatePassage {
		private byte seqNum = 1;
		private long tollForm;
		private byte cardType = 0;
		private long vehicle = 0;
		
		public byte getSeqNum() {
			return seqNum;
		}
		
		public void setSeqNum(byte seqNum) {
			this.seqNum = seqNum;
		}
		
		public long getTollForm() {
			return tollForm;
		}
		
		public void setTollForm(long tollForm) {
			this.tollForm = tollForm;
		}
		
		public byte getCardType() {
			return cardType;
		}
		
		public void setCardType(byte cardType) {
			this.cardType = cardType;
		}
		
		public long getVehicle() {
			return vehicle;
		}
		
		public void setVehicle(long vehicle) {
			this.vehicle = vehicle;
		}
	}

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

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}
	
	public byte getPassageNum() {
		return passageNum;
	}

	public void setPassageNum(byte passageNum) {
		this.passageNum = passageNum;
	}

	public String getEtcFigureCode() {
		return etcFigureCode;
	}

	public void setEtcFigureCode(String etcFigureCode) {
		this.etcFigureCode = etcFigureCode;
	}
	
	public LinkedList<Name> getTollNames() {
		return tollNames;
	}

	public void setTollNames(LinkedList<Name> tollNames) {
		this.tollNames = tollNames;
	}

	public LinkedList<RdTollgatePassage> getPassageList() {
		return passageList;
	}

	public void setPassageList(LinkedList<RdTollgatePassage> passageList) {
		this.passageList = passageList;
	}

}
