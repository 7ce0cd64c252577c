/*
 * Toll cost between an entry tollgate and an exit tollgate, with fee, type, a cash string, vehicle
 * class, distance and system id. It only holds values that callers set. The two tollgates are
 * references, so changes made to them elsewhere show through here.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.mapcontext.ElementWithID;

public class RdTollgateCost extends ElementWithID{

	
	private RdTollgateElement inTollage;
	private RdTollgateElement outTollgate;
	private double fee;
	private byte type;
	private String cash;
	/**
	 * Defaults to 1 when unset, while distance and systemId default to 0 and the other fields
	 * default to null or 0.
	 */
	private byte vehicleClass = 1;  // 车
	private double distance = 0;
	private int systemId = 0;
	
	public RdTollgateElement getInTollage() {
		return inTollage;
	}
	
	public void setInTollage(RdTollgateElement inTollage) {
		this.inTollage = inTollage;
	}
	
	public RdTollgateElement getOutTollgate() {
		return outTollgate;
	}
	
	public void setOutTollgate(RdTollgateElement outTollgate) {
		this.outTollgate = outTollgate;
	}
	
	public double getFee() {
		return fee;
	}
	
	public void setFee(double fee) {
		this.fee = fee;
	}
	
	public byte getType() {
		return type;
	}
	
	public void setType(byte type) {
		this.type = type;
	}
	
	public String getCash() {
		return cash;
	}
	
	public void setCash(String cash) {
		this.cash = cash;
	}

	public byte getVehicleClass() {
		return vehicleClass;
	}

	public void setVehicleClass(byte vehicleClass) {
		this.vehicleClass = vehicleClass;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public int getSystemId() {
		return systemId;
	}

	public void setSystemId(int systemId) {
		this.systemId = systemId;
	}
	
	

}
