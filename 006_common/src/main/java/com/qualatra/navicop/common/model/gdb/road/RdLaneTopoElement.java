/*
 * Records one lane-level connection: the lane entered and the lane left, the links they lie on,
 * and the node where they meet. It also holds a reach direction, a time domain string, a vehicle
 * value, and nested lists of via lanes and via links. Accessors only store and return references,
 * and every relation starts as null until set.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.mapcontext.ElementWithID;

import java.util.LinkedList;

/** 
 * @ClassName: RdLaneTopoElement 
 * @Description: A3011 车道联通关系
 *  
 */
public class RdLaneTopoElement extends ElementWithID{
    
    /**
     * The in and out lanes and links are set separately, so nothing here checks that inLane's own
     * link equals inLink.
     */
    private RdLaneElement inLane = null;
 
    public RdLaneElement getInLane() {
		return inLane;
	}

	public void setInLane(RdLaneElement inLane) {
		this.inLane = inLane;
	}

	public RdLaneElement getOutLane() {
		return outLane;
	}

	public void setOutLane(RdLaneElement outLane) {
		this.outLane = outLane;
	}

	private RdLaneElement outLane = null;

    private RdLinkElement inLink = null;

    public RdLinkElement getInLink() {
		return inLink;
	}

	private RdLinkElement outLink = null;
	
	/**
	 * The junction node is a plain reference with no check against either link's end nodes.
	 */
	private RdNodeElement node = null;

    public void setInLink(RdLinkElement inLink) {
		this.inLink = inLink;
	}

	public RdLinkElement getOutLink() {
		return outLink;
	}
	
    public void setNode(RdNodeElement node) {
		this.node = node;
	}

	public RdNodeElement getNode() {
		return this.node;
	}
    

	public void setOutLink(RdLinkElement outLink) {
		this.outLink = outLink;
	}

	// 到达方向
    private byte reachDir;

    // 有效时间
    private String timeDomain;

    // 车辆种类
    private long vehicle;

    // 串联车道组
    private LinkedList<LinkedList<RdLaneElement>> viaLanesGroup = null;
    
    /**
     * An outer list of groups, kept as given; no accessor ties its groups to those in
     * viaLanesGroup.
     */
    private LinkedList<LinkedList<RdLinkElement>> viaLinksGroup = null;

    
    public byte getReachDir() {
        return reachDir;
    }

    public void setReachDir(byte reachDir) {
        this.reachDir = reachDir;
    }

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

    public void setViaLanesGroup(LinkedList<LinkedList<RdLaneElement>> viaLanesGroup) {
        this.viaLanesGroup = viaLanesGroup;
    }

    /**
     * Reads the viaLanesGroup field that setViaLanesGroup writes. The outer list is null, not
     * empty, until it is set.
     */
    public LinkedList<LinkedList<RdLaneElement>> getViaLaneGroup() {
        return viaLanesGroup;
    }

    public void setViaLinksGroup(LinkedList<LinkedList<RdLinkElement>> viaLinksGroup) {
        this.viaLinksGroup = viaLinksGroup;
    }    

    public LinkedList<LinkedList<RdLinkElement>> getViaLinksGroup() {
        return viaLinksGroup;
    }

} // end RdLaneTopoElement
