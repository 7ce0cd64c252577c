package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.dao.DataSourceMgr;
import com.qualatra.navicop.common.dao.JdbcAdapter;
import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.dao.QueryRunner;
import com.qualatra.navicop.common.dao.ResultSetHandlerExt;
import com.qualatra.navicop.common.mapcontext.Layer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * Loads lane, lane-connectivity and gate layers from the current data source. Each loader
 * cross-links elements already held in other layers, so those layers must be filled first: links
 * before lanes, and lanes, links and nodes before lane topology.
 */
public final class RoadThemeMapping extends ObjectRelationalMapping {

    // 加载详细车道图层数据
    public boolean loadLaneData(Layer<RdLaneElement> laneLayer
                               ,Layer<RdLinkElement> linkLayer) {
        Connection conn = null;

        loger.info("加载详细车道相关数据开始");

        // 获取当前数据源
        JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(getSourceName());
        try {
            loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为："
                              + ja.getUserName() + "的数据库连接");
            conn = getConnection();
            loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为："
                              + ja.getUserName() + "的数据库连接成功");
            if (conn == null) {
                return false;
            }

            // The overload reports a null argument as false rather than by throwing.
            if (!loadLaneData(laneLayer, linkLayer, conn)) {
                conn.close();
                return false;
            }
        } catch (SQLException se) {
            loger.error("加载详细车道相关数据失败", se);
            return false;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException se) {}
        }

        loger.info("加载详细车道相关数据完成");
        return true;
    }

    // 使用传入的数据库连接加载详细车道数据
    private boolean loadLaneData(Layer<RdLaneElement> laneLayer
                                ,Layer<RdLinkElement> linkLayer
                                ,Connection conn) throws SQLException {
        if (laneLayer == null
                || linkLayer == null
                || conn == null) {
            loger.error("加载详细车道数据失败：参数为空");
            return false;
        }

        // SQL
        String strSql = null;

        // 数据库资源
        QueryRunner runner = new QueryRunner();
        // The handlers read this array by index, so the order here must match the casts inside
        // them: 0 is the lane layer and 1 is the link layer.
        Object[] handlerParam = new Object[]{laneLayer, linkLayer};
        // This many rows are fetched per database round trip, which bounds the memory used by each
        // batch on large tables.
        int fetchSize = 5000;

        // 加载详细车道元素
        {
            loger.info("加载RD_LANE数据开始");

            strSql = "SELECT LANE_PID,LINK_PID,LANE_NUM,TRAVEL_FLAG,SEQ_NUM,LANE_FORMING,\r\n"
                   + "LANE_DIR,LANE_TYPE,ARROW_DIR,LANE_MARK,WIDTH,RESTRICT_HEIGHT,TRANSITION_AREA,\r\n"
                   + "FROM_MAX_SPEED,TO_MAX_SPEED,FROM_MIN_SPEED,TO_MIN_SPEED,ELEC_EYE,\r\n"
                   + "LANE_DIVIDER,CENTER_DIVIDER \r\n"
                   + "FROM RD_LANE";
    
            // Each row becomes one lane element. A row whose LINK_PID is not in the link layer is
            // dropped before it is linked or added.
            runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
                public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
                    Layer<RdLaneElement> laneLayer = (Layer<RdLaneElement>)handerParams[0];
                    Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>)handerParams[1];

                    RdLaneElement lane = null;
                    RdLinkElement link = null;

                    while (rs.next()) {
                        lane = new RdLaneElement();
                        
                        lane.setId(rs.getLong("LANE_PID"));
                    
                        // This lookup runs before any other field is read, so a lane that has no
                        // loaded link never reaches the lane layer.
                        link = (RdLinkElement)linkLayer.getByElementId(
                                      rs.getLong("LINK_PID"));
                        if (link == null) {
                            continue;
                        }
    
                        // 维护内部关联关系
                        lane.setLink(link);
                        // The link keeps a back reference to its lane, so links and lanes must
                        // come from the same load.
                        link.registerRelationship(lane);
                        
                        lane.setLaneNum(rs.getByte("LANE_NUM"));
                        lane.setTravelFlag(rs.getByte("TRAVEL_FLAG"));
                        lane.setSeqNum(rs.getByte("SEQ_NUM"));
                        lane.setLaneForming(rs.getByte("LANE_FORMING"));
                        lane.setLaneDir(rs.getByte("LANE_DIR"));
                        lane.setLaneType(rs.getLong("LANE_TYPE"));
                        lane.setArrowDir(rs.getString("ARROW_DIR"));
                        lane.setLaneMark(rs.getByte("LANE_MARK"));
                        lane.setWidth(rs.getDouble("WIDTH"));
                        lane.setRestrictHeight(rs.getDouble("RESTRICT_HEIGHT"));
                        lane.setTransitionArea(rs.getByte("TRANSITION_AREA"));
                        lane.setFromMaxSpeed(rs.getInt("FROM_MAX_SPEED"));
                        lane.setToMaxSpeed(rs.getInt("TO_MAX_SPEED"));
                        lane.setFromMinSpeed(rs.getInt("FROM_MIN_SPEED"));
                        lane.setToMinSpeed(rs.getInt("TO_MIN_SPEED"));
                        lane.setElecEye(rs.getByte("ELEC_EYE"));
                        lane.setLaneDivider(rs.getByte("LANE_DIVIDER"));
                        lane.setCenterDivider(rs.getByte("CENTER_DIVIDER"));
    
                        laneLayer.add(lane);
                    }
                }
            }, new Object[0]);

            loger.info("加载RD_LANE数据完成");
        }

        // 详细车道限制信息
        {
            loger.info("加载RD_LANE_CONDITION数据开始");

            // The ordering by LANE_PID is required. The handler collects consecutive rows with the
            // same lane id into one list, so unordered rows would split a lane's conditions and
            // each new list would replace the previous one.
            strSql = "SELECT LANE_PID,DIRECTION,DIRECTION_TIME,VEHICLE,VEHICLE_TIME \r\n"
                       + "FROM RD_LANE_CONDITION \r\n"
                       + "ORDER BY LANE_PID";

            runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
                @SuppressWarnings("unchecked")
                public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
                    Layer<RdLaneElement> laneLayer = (Layer<RdLaneElement>)handerParams[0];

                    RdLaneElement.RdLaneCondition laneCondition = null;
                    LinkedList<RdLaneElement.RdLaneCondition> conditions = new LinkedList<RdLaneElement.RdLaneCondition>();
                    
                    RdLaneElement lane = null;
                    long preId = 0L;
                    long curId = 0L;

                    while (rs.next()) {
                        curId = rs.getLong("LANE_PID");
                        // A change of id closes the previous lane's list. Lane ids are treated as
                        // positive: preId starts at 0 and means nothing has been collected yet.
                        // For example, rows for lanes 5, 5, 8 give lane 5 two conditions, and lane
                        // 8 gets its one condition after the loop.
                        if (curId != preId && preId > 0L) {
                            lane = (RdLaneElement)laneLayer.getByElementId(preId);
                            // Conditions for a lane that is not in the lane layer are discarded.
                            if (lane != null) {
                                lane.setConditions(conditions);
                            }
                            conditions = new LinkedList<RdLaneElement.RdLaneCondition>();
                        }

                        laneCondition = new RdLaneElement.RdLaneCondition();
                        laneCondition.setDirection(rs.getByte("DIRECTION"));
                        laneCondition.setDirectionTime(rs.getString("DIRECTION_TIME"));
                        laneCondition.setVehicle(rs.getLong("VEHICLE"));
                        laneCondition.setVehicleTime(rs.getString("VEHICLE_TIME"));

                        conditions.add(laneCondition);

                        preId = curId;
                    }

                    // The last group has no following row to trigger its flush, so it is assigned
                    // here.
                    lane = (RdLaneElement)laneLayer.getByElementId(preId);
                    if (lane != null) {
                        lane.setConditions(conditions);
                    }
                }
            }, new Object[0]);

            loger.info("加载RD_LANE_CONDITION数据完成");
        }

        return true;
    }

    ///////////////////////////////////////////加载车道连通性///////////////////////////////////////////////
    // 加载详细车道连通性图层数据
    public boolean loadLaneTopoData(Layer<RdLaneTopoElement> laneTopoLayer
                                   ,Layer<RdLaneElement> laneLayer
                                   ,Layer<RdLinkElement> linkLayer
                                   ,Layer<RdNodeElement> nodeLayer) {
        Connection conn = null;

        loger.info("加载详细车道连通性相关数据开始");

        // 获取当前数据源
        JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(getSourceName());
        try {
            loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为："
                              + ja.getUserName() + "的数据库连接");
            conn = getConnection();
            loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为："
                              + ja.getUserName() + "的数据库连接成功");
            if (conn == null) {
                return false;
            }

            if (!loadLaneTopoData(laneTopoLayer, laneLayer
                                 ,linkLayer, nodeLayer, conn)) {
                conn.close();
                return false;
            }
        } catch (SQLException se) {
            loger.error("加载详细车道连通性相关数据失败", se);
            return false;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException se) {}
        }

        return true;
    }

    /**
     * Loads lane connectivity and then its via groups. Uses the same connection and the same fetch
     * size as the lane loader.
     */
    private boolean loadLaneTopoData(Layer<RdLaneTopoElement> laneTopoLayer
                                    ,Layer<RdLaneElement> laneLayer
                                    ,Layer<RdLinkElement> linkLayer
                                    ,Layer<RdNodeElement> nodeLayer
                                    ,Connection conn) throws SQLException {
        if (laneTopoLayer == null
                || laneLayer == null
                || linkLayer == null
                || conn == null) {
            loger.error("加载详细信息连通性数据失败: 参数为空");
            return false;
        }

        // SQL
        String strSql = null;

        // 数据库资源
        QueryRunner runner = new QueryRunner();
        // Index order must match the handler casts: 0 is topo, 1 is lane, 2 is link and 3 is node.
        Object[] handlerParam = new Object[]{laneTopoLayer, laneLayer, linkLayer, nodeLayer};
        int fetchSize = 5000;

        // 加载详细车道连通性元素
        {
            loger.info("加载RD_LANE_TOPO_DETAIL开始");

            strSql = "SELECT TOPO_ID,IN_LANE_PID,OUT_LANE_PID,IN_LINK_PID,OUT_LINK_PID,NODE_PID,\r\n"
                   + "REACH_DIR,TIME_DOMAIN,VEHICLE \r\n"
                   + "FROM RD_LANE_TOPO_DETAIL";
    
            runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
                public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
                    Layer<RdLaneTopoElement> laneTopoLayer = (Layer<RdLaneTopoElement>)handerParams[0];

                    Layer<RdLaneElement> laneLayer = (Layer<RdLaneElement>)handerParams[1];
                    Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>)handerParams[2];
                    Layer<RdNodeElement> nodeLayer = (Layer<RdNodeElement>)handerParams[3];

                    RdLaneTopoElement lanetopo = null;

                    RdLaneElement inLane = null;
                    RdLaneElement outLane = null;
                    RdLinkElement inLink = null;
                    RdLinkElement outLink = null;
                    RdNodeElement node = null;

                    // A topology row is added to the layer only if its in lane, out lane, in link,
                    // out link and node are all found. Lookups run in that order, and any back
                    // references registered before a failed lookup stay registered on those
                    // elements.
                    while (rs.next()) {
                        lanetopo = new RdLaneTopoElement();
                        
                        lanetopo.setId(rs.getLong("TOPO_ID"));
                    
                        inLane = (RdLaneElement)laneLayer.getByElementId(
                                        rs.getLong("IN_LANE_PID"));
                        // The reference is set before the null check, so a skipped element may
                        // already hold some resolved references, but it is never added to the
                        // layer.
                        lanetopo.setInLane(inLane);
                        if (inLane == null) {
                            continue;
                        }
                        // 维护内部关联关系
                        inLane.registerRelationship(lanetopo);
                        
                        outLane = (RdLaneElement)laneLayer.getByElementId(
                                        rs.getLong("OUT_LANE_PID"));
                        lanetopo.setOutLane(outLane);
                        if (outLane == null) {
                            continue;
                        }

                        // 维护内部关联关系
                        outLane.registerRelationship(lanetopo);
                        
                        inLink = (RdLinkElement)linkLayer.getByElementId(
                                        rs.getLong("IN_LINK_PID"));
                        lanetopo.setInLink(inLink);

                        if (inLink == null) {
                            continue;
                        }

                        // 维护内部关联关系
                        inLink.registerRelationship(lanetopo);

                        outLink = (RdLinkElement)linkLayer.getByElementId(
                                        rs.getLong("OUT_LINK_PID"));
                        lanetopo.setOutLink(outLink);
                        if (outLink == null) {
                            continue;
                        }

                        // 维护内部关联关系
                        outLink.registerRelationship(lanetopo);

                        node = (RdNodeElement)nodeLayer.getByElementId(
                                        rs.getLong("NODE_PID"));
                        lanetopo.setNode(node);
                        if (node == null) {
                            continue;
                        }
                        // 维护内部关联关系
                        node.registerRelationship(lanetopo);

                        lanetopo.setReachDir(rs.getByte("REACH_DIR"));
    
                        lanetopo.setTimeDomain(rs.getString("TIME_DOMAIN"));

                        lanetopo.setVehicle(rs.getLong("VEHICLE"));

                        laneTopoLayer.add(lanetopo);
                    }
                }
            }, new Object[0]);

            loger.info("加载RD_LANE_TOPO_DETAIL数据完成");
        }

        // 车道连通性经过的线和车道，按组分开
        {
            loger.info("加载RD_LANE_TOPO_VIA数据开始");

            // The ordering by topo, then group, then sequence is required. The handler splits
            // consecutive rows into one list per group, inside one list of groups per topology,
            // and keeps the SEQ_NUM order within each group.
            strSql = "SELECT TV.TOPO_ID, TV.LANE_PID, TV.VIA_LINK_PID, TV.GROUP_ID, TV.SEQ_NUM \r\n"
                       + "FROM RD_LANE_TOPO_VIA TV \r\n"
                       + "ORDER BY TV.TOPO_ID, TV.GROUP_ID, TV.SEQ_NUM";

            runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
                @SuppressWarnings("unchecked")
                public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
                    Layer<RdLaneTopoElement> laneTopoLayer = (Layer<RdLaneTopoElement>)handerParams[0];
                    Layer<RdLaneElement> laneLayer = (Layer<RdLaneElement>)handerParams[1];
                    Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>)handerParams[2];

                    RdLaneTopoElement topo = null;

                    // The -1 starting values mean no row has been seen yet, so the first row
                    // triggers no flush.
                    long preId = -1L;
                    long curId = -1L;
                    long resId = 0L;
                    long preGroupId = -1L;
                    long curGroupId = -1L;
                    LinkedList<LinkedList<RdLinkElement>> viaLinksGroup = new LinkedList<LinkedList<RdLinkElement>>();
                    LinkedList<RdLinkElement> viaLinks = new LinkedList<RdLinkElement>();
                    LinkedList<LinkedList<RdLaneElement>> viaLanesGroup = new LinkedList<LinkedList<RdLaneElement>>();
                    LinkedList<RdLaneElement> viaLanes = new LinkedList<RdLaneElement>();
                    RdLinkElement link = null;
                    RdLaneElement lane = null;

                    while (rs.next()) {
                        curId = rs.getLong("TOPO_ID");
                        curGroupId = rs.getInt("GROUP_ID");

                        // A new topology id closes both the current group and the group list of
                        // the previous topology, then starts fresh lists. For example, rows
                        // (7,g1,a), (7,g1,b), (7,g2,c), (9,g1,d) give topo 7 the link groups
                        // [[a,b],[c]], and topo 9 gets [[d]] after the loop.
                        if (curId != preId && preId > 0L) {
                            topo = (RdLaneTopoElement)laneTopoLayer.getByElementId(resId);
                            // Via data for a topology that is not in the topo layer is discarded,
                            // together with its lists.
                            if (topo != null) {
                                viaLinksGroup.add(viaLinks);
                                topo.setViaLinksGroup(viaLinksGroup);
                                viaLanesGroup.add(viaLanes);
                                topo.setViaLanesGroup(viaLanesGroup);
                            } 

                            viaLinks = new LinkedList<RdLinkElement>();
                            viaLinksGroup = new LinkedList<LinkedList<RdLinkElement>>();
                            viaLanes = new LinkedList<RdLaneElement>();
                            viaLanesGroup = new LinkedList<LinkedList<RdLaneElement>>();
                        } else if (curGroupId != preGroupId && preGroupId > 0L) {
                            viaLinksGroup.add(viaLinks);
                            viaLinks = new LinkedList<RdLinkElement>();
                            viaLanesGroup.add(viaLanes);
                            viaLanes = new LinkedList<RdLaneElement>();
                        }

                        // resId holds the topology whose lists are being filled. The flush at line
                        // 377 and the final flush both use it.
                        resId = rs.getLong("TOPO_ID");
                        link = (RdLinkElement)linkLayer.getByElementId(
                                rs.getLong("VIA_LINK_PID"));
                        lane = (RdLaneElement)laneLayer.getByElementId(
                                rs.getLong("LANE_PID"));

                        // A failed lookup still adds a null entry. This keeps each link at the
                        // same position as its lane, so viaLinks and viaLanes stay the same
                        // length.
                        viaLinks.add(link);
                        viaLanes.add(lane);

                        preId = curId;
                        preGroupId = curGroupId;
                    }

                    // The last topology's lists have no following row to trigger a flush, so they
                    // are assigned here.
                    topo = (RdLaneTopoElement)laneTopoLayer.getByElementId(resId);
                    if (topo != null) {
                        viaLinksGroup.add(viaLinks);
                        topo.setViaLinksGroup(viaLinksGroup);
                        viaLanesGroup.add(viaLanes);
                        topo.setViaLanesGroup(viaLanesGroup);
                    }
                }
            }, new Object[0]);

            loger.info("加载RD_LANE_TOPO_VIA数据完成");
        }

        return true;
    }

    // 加载大门图层数据
    public boolean loadGateData(Layer<RdGateElement> gateLayer
                               ,Layer<RdLinkElement> linkLayer
                               ,Layer<RdNodeElement> nodeLayer) {
        Connection conn = null;

        loger.info("加载大门相关数据开始");

        // 获取当前数据源
        JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(getSourceName());
        try {
            loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为："
                              + ja.getUserName() + "的数据库连接");
            conn = getConnection();
            loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为："
                              + ja.getUserName() + "的数据库连接成功");
            if (conn == null) {
                return false;
            }

            if (!loadGateData(gateLayer, linkLayer, nodeLayer, conn)) {
                conn.close();
                return false;
            }
        } catch (SQLException se) {
            loger.error("加载大门相关数据失败", se);
            return false;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException se) {}
        }

        loger.info("加载大门相关数据完成");
        return true;
    }
}
