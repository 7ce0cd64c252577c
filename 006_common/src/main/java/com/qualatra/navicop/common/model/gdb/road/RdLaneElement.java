/*
 * Holds the attributes of one lane as a mutable record on top of ElementWithID: a back reference
 * to its RdLinkElement, byte-coded properties, speed limits as ints, width and clearance as
 * doubles, and a list of RdLaneCondition entries. There is no logic, since every accessor reads or
 * writes exactly one field. The object's state is only what callers set. The reference fields
 * link, arrowDir and conditions start as null and stay null until set, so readers must check them
 * before use.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.mapcontext.ElementWithID;

import java.util.LinkedList;

/**
 * @ClassName: RdLaneElement
 * @Description: A4001 车道
 * 
 */
public class RdLaneElement extends ElementWithID {

	/**
	 * Back reference to the owning link. getLink returns null until setLink has been called.
	 */
	private RdLinkElement link = null;
    
    public void setLink(RdLinkElement link) {
		this.link = link;
	}

	public RdLinkElement getLink() {
		return this.link;
	}

    // 车道数
    private byte laneNum;

    // 通行标志
    private byte travelFlag;

    // 同一车道组序号
    private byte seqNum;

    // 车道形成方式
    private byte laneForming;

    // 车道行驶方向
    private byte laneDir;

    // 车道类型
    private long laneType;

    // 箭头方向
    private String arrowDir = null;

    // 线种类
    private byte laneMark;

    // 道路宽度
    private double width;

    // 净空高度
    private double restrictHeight;

    // 过渡别
    private byte transitionArea;

    // 起点限速（公里/时）
    private int fromMaxSpeed;

    // 终点限速（公里/时）
    private int toMaxSpeed;

    // 起点最低限速(公里/时)
    private int fromMinSpeed;

    // 终点最低限速（公里/时）
    private int toMinSpeed;

    // 是否有电子眼
    private byte elecEye;
    
    // 车道分隔线
    private byte laneDivider;

	// 中央分隔带 
    private byte centerDivider;
    
    // 车道条件
    static public class RdLaneCondition {
        // 方向性
        private byte direction;

        // 方向性有效时间
        private String directionTime = null;

        // 车辆类别
        private long vehicle;

        // 车辆类别 有效时间
        private String vehicleTime = null;

        /**
         * Each condition pairs a value with its own time string: direction with directionTime, and
         * vehicle with vehicleTime. The strings are stored as given and are not parsed here.
         */
        public byte getDirection() {
            return direction;
        }

        public void setDirection(byte direction) {
            this.direction = direction;
        }

        public String getDirectionTime() {
            return directionTime;
        }

        public void setDirectionTime(String directionTime) {
            this.directionTime = directionTime;
        }

        /**
         * vehicle is a long, wider than the byte direction code, and is stored and returned
         * unchanged.
         */
        public long getVehicle() {
            return vehicle;
        }

        public void setVehicle(long vehicle) {
            this.vehicle = vehicle;
        }

        public String getVehicleTime() {
            return vehicleTime;
        }

        public void setVehicleTime(String vehicleTime) {
            this.vehicleTime = vehicleTime;
        }

    } // end RdLaneCondition class

    // 车道条件
    private LinkedList<RdLaneCondition> conditions = null;


	/**
	 * The count and the other codes are bytes, so a caller narrowing from an int must stay within
	 * -128 to 127 or the cast wraps. For example, (byte) 200 becomes -56.
	 */
	public byte getLaneNum() {
        return laneNum;
    }

    public void setLaneNum(byte laneNum) {
        this.laneNum = laneNum;
    }

    public byte getTravelFlag() {
        return travelFlag;
    }

    public void setTravelFlag(byte travelFlag) {
        this.travelFlag = travelFlag;
    }

    public byte getSeqNum() {
        return seqNum;
    }

    public void setSeqNum(byte seqNum) {
        this.seqNum = seqNum;
    }

    public byte getLaneForming() {
        return laneForming;
    }

    public void setLaneForming(byte laneForming) {
        this.laneForming = laneForming;
    }

    public byte getLaneDir() {
        return laneDir;
    }

    public void setLaneDir(byte laneDir) {
        this.laneDir = laneDir;
    }

    public long getLaneType() {
        return laneType;
    }

    public void setLaneType(long laneType) {
        this.laneType = laneType;
    }

    public String getArrowDir() {
        return arrowDir;
    }

    /**
     * The arrow direction is kept as raw text; nothing here splits or checks it.
     */
    public void setArrowDir(String arrowDir) {
        this.arrowDir = arrowDir;
    }

    public byte getLaneMark() {
        return laneMark;
    }

    public void setLaneMark(byte laneMark) {
        this.laneMark = laneMark;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getRestrictHeight() {
        return restrictHeight;
    }

    public void setRestrictHeight(double restrictHeight) {
        this.restrictHeight = restrictHeight;
    }

    public byte getTransitionArea() {
        return transitionArea;
    }

    public void setTransitionArea(byte transitionArea) {
        this.transitionArea = transitionArea;
    }

    /**
     * The four speed values are set independently and no accessor relates them, so a minimum above
     * a maximum is stored as given.
     */
    public int getFromMaxSpeed() {
        return fromMaxSpeed;
    }

    public void setFromMaxSpeed(int fromMaxSpeed) {
        this.fromMaxSpeed = fromMaxSpeed;
    }

    public int getToMaxSpeed() {
        return toMaxSpeed;
    }

    public void setToMaxSpeed(int toMaxSpeed) {
        this.toMaxSpeed = toMaxSpeed;
    }

    public int getFromMinSpeed() {
        return fromMinSpeed;
    }

    public void setFromMinSpeed(int fromMinSpeed) {
        this.fromMinSpeed = fromMinSpeed;
    }

    public int getToMinSpeed() {
        return toMinSpeed;
    }

    public void setToMinSpeed(int toMinSpeed) {
        this.toMinSpeed = toMinSpeed;
    }

    public byte getElecEye() {
        return elecEye;
    }

    public void setElecEye(byte elecEye) {
        this.elecEye = elecEye;
    }

    public byte getLaneDivider() {
        return laneDivider;
    }

    public void setLaneDivider(byte laneDivider) {
        this.laneDivider = laneDivider;
    }

    public byte getCenterDivider() {
        return centerDivider;
    }

    public void setCenterDivider(byte centerDivider) {
        this.centerDivider = centerDivider;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later edits to that list show up
     * through getConditions.
     */
    public void setConditions(LinkedList<RdLaneCondition> conditions) {
        this.conditions = conditions;
    }

    /**
     * Returns null, not an empty list, when no conditions were set.
     */
    public LinkedList<RdLaneCondition> getConditions() {
        return conditions;
    }

} // end RdLaneElement class
