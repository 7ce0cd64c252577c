package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.model.gdb.Name;

/**
 * @ClassName: RdName
 * @Description: 名称
 * 
 */
public class RdName extends Name {
    // 道路类型
    private byte roadType = 0;

    // 多重行政区划代表码
    private int adminId = 0;

    // 编码类型
    private byte codeType = 0;

    // 线路对应ID
    private long routeId = 0;

    /**
     * 获取道路类型
     * 
     * @return 道路类型
     */
    public byte getRoadType() {
        // Every field of RdName defaults to 0 until it is set.
        return roadType;
    }

    /**
     * 设置道路类型
     * 
     * @param roadType
     *            道路类型
     */
    public void setRoadType(byte roadType) {
        this.roadType = roadType;
    }

    /**
     * 获取多重行政区划代表码
     * 
     * @return 多重行政区划代表码
     */
    public int getAdminId() {
        // adminId is an int and routeId is a long, so the two setters are not interchangeable.
        return adminId;
    }

    /**
     * 设置多重行政区划代表码
     * 
     * @param adminId
     *            多重行政区划代表码
     */
    public void setAdminId(int adminId) {
        this.adminId = adminId;
    }

    /**
     * 获取编码类型
     * 
     * @return 编码类型
     */
    public byte getCodeType() {
        return codeType;
    }

    /**
     * 设置编码类型
     * 
     * @param codeType
     *            编码类型
     */
    public void setCodeType(byte codeType) {
        this.codeType = codeType;
    }

    /**
     * 获取线路对应ID
     * 
     * @return 线路对应ID
     */
    public long getRouteId() {
        return routeId;
    }

    /**
     * 设置线路对应ID
     * 
     * @param routeId
     *            线路对应ID
     */
    public void setRouteId(long routeId) {
        this.routeId = routeId;
    }
} // end RdName class
