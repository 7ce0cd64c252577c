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
import java.util.Iterator;
import java.util.LinkedList;

public final class RoadThemeMapping extends ObjectRelationalMapping {

  /**
   * RD_GATE相关数据 加载
   * 1. 加载RD_GATE数据
   * 2. 加载RD_GATE_CONDITION数据
   * @param 大门表
   * @param 大门input link表
   * @param 大门node表
   * @param 数据库连接
   * @return true 成功
   * @return false 失败
   * @throws SQLException
   */
  private boolean loadGateData(Layer<RdGateElement> gateLayer, Layer<RdLinkElement> linkLayer
      ,Layer<RdNodeElement> nodeLayer, Connection conn) throws SQLException {
    // Any missing layer or connection makes the method return false before any query runs, so
    // nothing is loaded.
    if(gateLayer == null || linkLayer == null || nodeLayer == null|| conn == null){
      loger.error("加载大门数据失败: 参数为空");
      return false;
    }
    //////////////////////////////////////////RD_GATE//////////////////////////////////////////
    loger.info("加载RD_GATE数据开始");
    String strSql = "SELECT G.PID,G.IN_LINK_PID,G.NODE_PID,G.OUT_LINK_PID,G.TYPE,G.DIR,G.FEE \r\n"
        + "FROM RD_GATE G";
    QueryRunner runner = new QueryRunner();
    // The layers go to the handlers through this array, in this order: gate, link, node. The
    // handlers read them back by index 0, 1 and 2.
    Object[] handlerParam = new Object[]{gateLayer,linkLayer,nodeLayer};
    
    // Rows are fetched from the cursor 5000 at a time instead of all at once. The same size is
    // used for both queries.
    int fetchSize = 5000;
    runner.query(conn, strSql, fetchSize,  handlerParam, new ResultSetHandlerExt(){
      @SuppressWarnings("unchecked")
      public void handle(ResultSet rs, Object[] handerParams)
          throws SQLException {

        Layer<RdGateElement> gateLayer = (Layer<RdGateElement>)handerParams[0];
        Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>)handerParams[1];
        Layer<RdNodeElement> nodeLayer = (Layer<RdNodeElement>)handerParams[2];

        RdGateElement gate = null;
        RdLinkElement inLink = null;
        RdNodeElement node = null;
        RdLinkElement outLink = null;
        // A gate row is added to the layer only when its in link, node and out link all resolve.
        // Otherwise the loop skips the row.
        while(rs.next()){
          gate = new RdGateElement();
          gate.setId(rs.getLong("PID"));
          
          inLink = (RdLinkElement)linkLayer.getByElementId(rs.getLong("IN_LINK_PID"));
          gate.setInLink(inLink);
          // Links are registered as each lookup succeeds. If the node or out link is then missing,
          // the in link (and possibly the node) keeps a relationship to a gate that never reaches
          // the layer.
          if(inLink == null){
            continue;
          }
          inLink.registerRelationship(gate);
          
          node = (RdNodeElement)nodeLayer.getByElementId(rs.getLong("NODE_PID"));
          gate.setNode(node);
          if(node == null){
            continue;
          }
          node.registerRelationship(gate);
          
          outLink = (RdLinkElement)linkLayer.getByElementId(rs.getLong("OUT_LINK_PID"));
          gate.setOutLink(outLink);
          if(outLink == null){
            continue;
          }
          outLink.registerRelationship(gate);
          
          // TYPE, DIR and FEE are read only for rows that pass all three lookups.
          gate.setType(rs.getByte("TYPE"));
          gate.setDir(rs.getByte("DIR"));
          gate.setFee(rs.getByte("FEE"));
          
          gateLayer.add(gate);
        }
      }
    }, new Object[0]);
    loger.info("加载RD_GATE数据完成");
    
    //////////////////////////////////////////RD_GATE_CONDITION//////////////////////////////////////////
    loger.info("加载RD_GATE_CONDITION数据开始");
    strSql = "SELECT C.PID,C.VALID_OBJ,C.TIME_DOMAIN FROM RD_GATE_CONDITION C";
    runner.query(conn, strSql, fetchSize,  handlerParam, new ResultSetHandlerExt(){
      @SuppressWarnings("unchecked")
      public void handle(ResultSet rs, Object[] handerParams)
          throws SQLException {
        Layer<RdGateElement> gateLayer = (Layer<RdGateElement>)handerParams[0];
        RdGateElement gate = null;
        // preId starts at -1, so the first row never flushes a list. resId holds the PID of the
        // rows collected so far.
        long preId = -1,curId = -1,resId = 0;
        
        LinkedList<RdGateElement.RdGateCondition> conditions = new LinkedList<RdGateElement.RdGateCondition>();
        RdGateElement.RdGateCondition condi = null;
        // Conditions are grouped by runs of equal PID. The query has no ORDER BY, so a PID whose
        // rows are not consecutive gets setConditon called again with each later run.
        while(rs.next()){
          
          curId = rs.getLong("PID");
          // A PID change closes the previous run. Its list goes to the gate with that id, or is
          // dropped if that gate was not loaded, and a fresh list starts.
          if(curId != preId && preId > 0){
            // 加入到gate中
            gate = (RdGateElement)gateLayer.getByElementId(resId);
            if(gate != null){
              gate.setConditon(conditions);
            }
            conditions = new LinkedList<RdGateElement.RdGateCondition>();
          }
          
          resId = rs.getLong("PID");
          
          condi = new RdGateElement.RdGateCondition();
          condi.setTimeDomin(rs.getString("TIME_DOMAIN"));
          condi.setValidObj(rs.getByte("VALID_OBJ"));
          conditions.add(condi);
          
          preId = curId;
        }
        // The last run is never closed inside the loop, so it is flushed here. If no rows came
        // back, resId is 0 and an empty list is offered to gate 0.
        gate = (RdGateElement)gateLayer.getByElementId(resId);
        if(gate != null){
          gate.setConditon(conditions);
        }
      }
    }, new Object[0]);
    loger.info("加载RD_GATE_CONDITION数据完成");
    
    
    return true;
  }
  
  public boolean loadWarinInfo(Layer<RdWarningInfoElement> warningInfoLayer, Layer<RdLinkElement> linkLayer
      , Layer<RdNodeElement> nodeLayer)
  {
    Connection conn = null;
    loger.info("加载危险信息数据开始");
    // The adapter is fetched only to log the URL and user name of the data source.
    JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(getSourceName());
    try
    {
      loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接");
      conn =  getConnection();
      loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接成功");
      // This check comes after the success log, so a null connection is logged as obtained before
      // returning false.
      if (conn == null) {
        return false;
      }
      
      // 加载危险信息数据
      if (!loadWarningInfoData(warningInfoLayer, linkLayer, nodeLayer, conn)) {
        // 关闭数据库连接
        conn.close();
        return false;
      }
    }
    catch (SQLException se)
    {
      loger.error("加载危险信息数据失败", se);
      return false;
    }
    finally {
      try {
        if (conn != null) {
          conn.close();
        }
      } catch (SQLException se) {
      }
    }
    loger.info("加载危险信息数据完成");
    
    return true;
  }
  
  /**
   * 
   * 1. 加载RD_WARNINGINFO数据
   * @param 危险信息表
   * @param input link表
   * @param node表
   * @param 数据库连接
   * @return true 成功
   * @return false 失败
   * @throws SQLException
   */
  private boolean loadWarningInfoData(Layer<RdWarningInfoElement> warningInfoLayer, Layer<RdLinkElement> linkLayer,
      Layer<RdNodeElement> nodeLayer, Connection conn)  throws SQLException{
    if(warningInfoLayer == null || linkLayer == null || nodeLayer == null|| conn == null){
      loger.error("加载危险信息数据失败: 参数为空");
      return false;
    }
    //////////////////////////////////////////RD_WARINGINFO//////////////////////////////////////////
    loger.info("加载RD_WARINGINFO数据开始");
    String strSql = "SELECT W.PID,W.LINK_PID,W.NODE_PID,W.TYPE_CODE,W.VALID_DIS,W.WARN_DIS,W.TIME_DOMAIN,W.VEHICLE,W.DESCRIPT \r\n"
        + "FROM RD_WARNINGINFO W";
    QueryRunner runner = new QueryRunner();
    Object[] handlerParam = new Object[]{warningInfoLayer,linkLayer,nodeLayer};
    
    int fetchSize = 5000;
    runner.query(conn, strSql, fetchSize,  handlerParam, new ResultSetHandlerExt(){
      @SuppressWarnings("unchecked")
      public void handle(ResultSet rs, Object[] handerParams)
          throws SQLException {

        Layer<RdWarningInfoElement> warningInfoLayer = (Layer<RdWarningInfoElement>)handerParams[0];
        Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>)handerParams[1];
        Layer<RdNodeElement> nodeLayer = (Layer<RdNodeElement>)handerParams[2];

        RdWarningInfoElement warningInfo = null;
        RdLinkElement link = null;
        RdNodeElement node = null;
        // A warning row is added only when both its link and node resolve. The link is registered
        // before the node lookup, so a missing node leaves that link registration behind.
        while(rs.next()){
          warningInfo = new RdWarningInfoElement();
          warningInfo.setId(rs.getLong("PID"));
          
          link = (RdLinkElement)linkLayer.getByElementId(rs.getLong("LINK_PID"));
          warningInfo.setLink(link);
          if(link == null){
            continue;
          }
          link.registerRelationship(warningInfo);
          
          node = (RdNodeElement)nodeLayer.getByElementId(rs.getLong("NODE_PID"));
          warningInfo.setNode(node);
          if(node == null){
            continue;
          }
          node.registerRelationship(warningInfo);
          
          warningInfo.setTypeCode(rs.getString("TYPE_CODE"));
          warningInfo.setValidDis(rs.getInt("VALID_DIS"));
          warningInfo.setWarnDis(rs.getInt("WARN_DIS"));
          warningInfo.setTimeDomin(rs.getString("TIME_DOMAIN"));
          warningInfo.setVehicle(rs.getLong("VEHICLE"));
          warningInfo.setDescript(rs.getString("DESCRIPT"));
          
          warningInfoLayer.add(warningInfo);
        }
      }
    }, new Object[0]);
    loger.info("加载RD_WARINGINFO数据完成");
    
    return true;
  }
  
  /**
   * This method follows the same connection handling as loadWarinInfo: false on a null connection,
   * a failed load or an SQLException.
   */
  public boolean loadDirectRoute(Layer<RdDirectRouteElement> directRouteLayer
      , Layer<RdLinkElement> linkLayer, Layer<RdNodeElement> nodeLayer) {
    Connection conn = null;
    loger.info("加载顺行信息数据开始");
    JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(getSourceName());
    try
    {
      loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接");
      conn =  getConnection();
      loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接成功");
      if (conn == null) {
        return false;
      }
      
      // 加载顺行信息数据
      if (!loadDirectRouteData(directRouteLayer, linkLayer, nodeLayer, conn)) {
        // 关闭数据库连接
        conn.close();
        return false;
      }
    }
    catch (SQLException se)
    {
      loger.error("加载顺行信息数据失败", se);
      return false;
    }
    finally {
      try {
        if (conn != null) {
          conn.close();
        }
      } catch (SQLException se) {
      }
    }
    loger.info("加载顺行信息数据完成");
    return true;
  }
  
  private boolean loadDirectRouteData(Layer<RdDirectRouteElement> directRouteLayer, Layer<RdLinkElement> linkLayer
      , Layer<RdNodeElement> nodeLayer, Connection conn)  throws SQLException{
    if(directRouteLayer == null || linkLayer == null || nodeLayer == null|| conn == null){
      loger.error("加载顺行数据失败: 参数为空");
      return false;
    }
    //////////////////////////////////////////RD_DIRECTROUTE//////////////////////////////////////////
    loger.info("加载RD_DIRECTROUTE数据开始");
    String strSql = "SELECT RB.PID, RB.IN_LINK_PID, RB.NODE_PID, RB.OUT_LINK_PID, RB.FLAG, RB.PROCESS_FLAG, RB.RELATIONSHIP_TYPE FROM RD_DIRECTROUTE RB";
    QueryRunner runner = new QueryRunner();
    Object[] handlerParam = new Object[]{directRouteLayer,linkLayer,nodeLayer};
    
    int fetchSize = 5000;
    runner.query(conn, strSql, fetchSize,  handlerParam, new ResultSetHandlerExt(){
      @SuppressWarnings("unchecked")
      public void handle(ResultSet rs, Object[] handerParams)
          throws SQLException {

        Layer<RdDirectRouteElement> directRouteLayer = (Layer<RdDirectRouteElement>)handerParams[0];
        Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>)handerParams[1];
        Layer<RdNodeElement> nodeLayer = (Layer<RdNodeElement>)handerParams[2];
        
        long in = 0,pt = 0,out = 0;
        RdLinkElement inLink = null;
        RdLinkElement outLink = null;
        RdNodeElement node = null;
        RdDirectRouteElement dr = null;
        // Unlike the gate loader, all three lookups run before any registration, so a skipped row
        // leaves no relationships behind.
        while(rs.next()){
          dr = new RdDirectRouteElement();
          dr.setId(rs.getLong("PID"));
          
          // inlink
          in = rs.getLong("IN_LINK_PID");
          inLink = (RdLinkElement)linkLayer.getByElementId(in);
          if(inLink == null){
            continue;
          }
          
          // node
          pt = rs.getLong("NODE_PID");
          node = (RdNodeElement)nodeLayer.getByElementId(pt);
          if (node == null){
            continue;
          }
          
          // outlink
          out = rs.getLong("OUT_LINK_PID");
          outLink = (RdLinkElement)linkLayer.getByElementId(out);
          if (outLink == null){
            continue;
          }
          
          // 注册link与node
          inLink.registerRelationship(dr);
          node.registerRelationship(dr);
          outLink.registerRelationship(dr);
          
          dr.setInLink(inLink);
          dr.setNode(node);
          dr.setOutLink(outLink);
          dr.setFlag(rs.getByte("FLAG"));
          dr.setProcessFlag(rs.getByte("PROCESS_FLAG"));
          dr.setRelationShipType(rs.getByte("RELATIONSHIP_TYPE"));
          
          directRouteLayer.add(dr);
        }
      }
    }, new Object[0]);
    loger.info("加载RD_DIRECTROUTE数据完成");
    
    ////////////////////////////////////////RD_DIRECTROUTE_VIA//////////////////////////////////////////
    loger.info("加载RD_DIRECTROUTE_VIA数据开始");
    // The ORDER BY is what the grouping below depends on. Rows for one route arrive together,
    // ordered by group and then by sequence, so each via list keeps SEQ_NUM order.
    strSql = "SELECT BV.PID, BV.LINK_PID, BV.GROUP_ID, BV.SEQ_NUM FROM RD_DIRECTROUTE_VIA BV ORDER BY BV.PID, BV.GROUP_ID, BV.SEQ_NUM";
    runner.query(conn, strSql, fetchSize,  handlerParam, new ResultSetHandlerExt(){
      @SuppressWarnings("unchecked")
      public void handle(ResultSet rs, Object[] handerParams)
          throws SQLException {
        Layer<RdDirectRouteElement> drLayer = (Layer<RdDirectRouteElement>)handerParams[0];
        Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>)handerParams[1];
        
        // preDrId starts at 0, so no flush happens before the first row. Group ids are tracked
        // separately, and the route check is made first.
        long preDrId = 0, curDrId = 0;
        int preGroupId = -1, curGroupId = -1;
        RdLinkElement link = null;
        RdDirectRouteElement dr = null;
        LinkedList<RdLinkElement> viaLinks = new LinkedList<RdLinkElement>();
        LinkedList<LinkedList<RdLinkElement>> viaLinkGroups = new LinkedList<LinkedList<RdLinkElement>>();
        while(rs.next()){
          curDrId = rs.getLong("PID");
          curGroupId = rs.getInt("GROUP_ID");
          // A new route PID closes both the current link list and the group list for the previous
          // route. For example, rows (7,1),(7,1),(7,2),(9,1) give route 7 two groups, [2 links]
          // and [1 link], when PID 9 arrives.
          if(curDrId != preDrId && preDrId > 0){
            dr = (RdDirectRouteElement)drLayer.getByElementId(preDrId);
  
            if(dr != null){
              // The open link list is appended only when the route exists. For an unknown route,
              // the collected links are discarded together with the group list.
              viaLinkGroups.add(viaLinks);
              dr.setViaLinkGroup(viaLinkGroups);
              // 关联link
              Iterator<LinkedList<RdLinkElement>> viaGroupIter = viaLinkGroups.iterator();
              while(viaGroupIter.hasNext()){
                LinkedList<RdLinkElement> linkGroup = viaGroupIter.next();
                Iterator<RdLinkElement> viaLink = linkGroup.iterator();
                while(viaLink.hasNext()){
                  viaLink.next().registerRelationship(dr);
                }
              }
            }
            viaLinks = new LinkedList<RdLinkElement>();
            viaLinkGroups = new LinkedList<LinkedList<RdLinkElement>>();
          } else if (curGroupId != preGroupId && preGroupId > 0){
            viaLinkGroups.add(viaLinks);
            viaLinks = new LinkedList<RdLinkElement>();
          }
          // The link is added even if the lookup returns null. Every element of every group is
          // later asked to register the route.
          link = (RdLinkElement)linkLayer.getByElementId(rs.getLong("LINK_PID"));
          
          viaLinks.add(link);
          
          preDrId = curDrId;
          preGroupId = curGroupId;
        }

        // The last route is flushed after the loop the same way. With no rows, the lookup is for
        // id 0.
        dr = (RdDirectRouteElement)drLayer.getByElementId(preDrId);
        if(dr != null){
          viaLinkGroups.add(viaLinks);
          dr.setViaLinkGroup(viaLinkGroups);
          
          // 关联link
          Iterator<LinkedList<RdLinkElement>> viaGroupIter = viaLinkGroups.iterator();
          while(viaGroupIter.hasNext()){
            LinkedList<RdLinkElement> linkGroup = viaGroupIter.next();
            Iterator<RdLinkElement> viaLink = linkGroup.iterator();
            while(viaLink.hasNext()){
              viaLink.next().registerRelationship(dr);
            }
          }
        }
      }
    }, new Object[0]);
    loger.info("加载RD_DIRECTROUTE_VIA数据完成");
    
    return true;
  }
}
