/*
 * Holds a gate as an entry link, a node and an exit link, raw byte codes for type, direction and
 * fee, and a list of conditions. Each condition pairs a byte code with a time-domain string. The
 * class only stores and returns these values.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.mapcontext.ElementWithID;

import java.util.LinkedList;

public class RdGateElement extends ElementWithID {
	private RdLinkElement inLink;
	private RdNodeElement node;
	private RdLinkElement outLink;
	private byte type;
	private byte dir;
	private byte fee;
	/**
	 * Starts null, so getConditon returns null until setConditon is called. Both accessors hand
	 * over the same list object.
	 */
	private LinkedList<RdGateCondition> conditions;
	public void setInLink(RdLinkElement InLink) {
		this.inLink = InLink;
	}
	public RdLinkElement getInLink() {
		return inLink;
	}
	public void setNode(RdNodeElement Node) {
		this.node = Node;
	}
	public RdNodeElement getNode() {
		return node;
	}
	public void setOutLink(RdLinkElement OutLink) {
		this.outLink = OutLink;
	}
	public RdLinkElement getOutLink() {
		return outLink;
	}
	public void setType(byte type) {
		this.type = type;
	}
	public byte getType() {
		return type;
	}
	public void setFee(byte fee) {
		this.fee = fee;
	}
	public byte getFee() {
		return fee;
	}
	public void setDir(byte dir) {
		this.dir = dir;
	}
	public byte getDir() {
		return dir;
	}
	public void setConditon(LinkedList<RdGateCondition> conditions) {
		this.conditions = conditions;
	}
	public LinkedList<RdGateCondition> getConditon() {
		return conditions;
	}
	public static class RdGateCondition {
		private byte valid_obj;
		private String time_domin;
		public void setValidObj(byte valid_obj) {
			this.valid_obj = valid_obj;
		}
		public byte getValidObj() {
			return valid_obj;
		}
		public void setTimeDomin(String time_domin) {
			this.time_domin = time_domin;
		}
		public String getTimeDomin() {
			return time_domin;
		}
	}
}
