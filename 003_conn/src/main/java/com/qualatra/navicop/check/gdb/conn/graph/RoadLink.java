/*
 * Plain attribute holder for one road link, keyed by linkPid, with byte-sized level and flag
 * fields; toString prints only the pid as a decimal.
 */
package com.qualatra.navicop.check.gdb.conn.graph;

/**
 * 图节点数据
 */
public class RoadLink {
    public RoadLink(int pId)
    {
        this.linkPid = pId;
    }

    @Override
    public String toString() {
        return String.format("%d",linkPid);
    }

    public int linkPid = 0;

    public byte linkFcLevel = 1;    //功能等级
    public byte linkRoadLevel = 1;         //行政级别
    public byte devState = 0;        //开发状态
    public byte poiLinkedRoad = 0; //POI关联道路
    public byte regionRoad = 0;        //是否是行政边界
    public byte route_adopt = 0;       //导航轨迹采纳的link

    public byte direct = 0;
}
