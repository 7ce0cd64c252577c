/*
 * Warning information tied to a link and a node, with a type code, valid and warning distances, a
 * time domain, a vehicle value and a description. The fields use underscore names while the
 * accessors use camel case, so setTypeCode writes type_code and getValidDis reads valid_dis.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.mapcontext.ElementWithID;

public class RdWarningInfoElement extends ElementWithID {


	private RdLinkElement link;
	private RdNodeElement node;
	private String type_code;
	/**
	 * Both distances are ints that default to 0, so an unset distance cannot be told apart from a
	 * zero one.
	 */
	private int valid_dis ;
	private int warn_dis ;
	private String time_domin;
	private long vehicle ;
	private String descript;

	
	public void setLink(RdLinkElement link) {
		this.link = link;
	}
	
	public RdLinkElement getLink() {
		return link;
	}
	
	public void setNode(RdNodeElement node) {
		this.node = node;
	}

	public RdNodeElement getNode() {
		return node;
	}
	
	public void setTypeCode(String type_code) {
		this.type_code = type_code;
	}
	
	public String getTypeCode() {
		return type_code;
	}
	
	public void setValidDis(int validDis) {
		this.valid_dis = validDis;
	}
	
	public int getValidDis() {
		return valid_dis;
	}
	
	public void setWarnDis(int warnDis) {
		this.warn_dis = warnDis;
	}
	
	public int getWarnDis() {
		return warn_dis;
	}
	
	public void setTimeDomin(String time_domin) {
		this.time_domin = time_domin;
	}
	
	public String getTimeDomin() {
		return time_domin;
	}
	
	public void setVehicle(long vehicle) {
		this.vehicle = vehicle;
	}
	
	public long getVehicle() {
		return vehicle;
	}
	
	public void setDescript(String descript) {
		this.descript = descript;
	}
	
	public String getDescript() {
		return descript;
	}
}
