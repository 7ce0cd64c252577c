package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.dao.DataSourceMgr;
import com.qualatra.navicop.common.dao.JdbcAdapter;
import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.dao.QueryRunner;
import com.qualatra.navicop.common.dao.ResultSetHandlerExt;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdLaneConneElement.RdLaneTopology;
import com.qualatra.navicop.common.model.gdb.road.RdVoiceguideElement.RdVoiceAttribute;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

public final class RoadThemeMapping extends ObjectRelationalMapping {
  /**
   * 加载车信数据
   * 
   * @param rdLaneConneLayer
   *          车信层, 不能为空
   * @param linkLayer
   *          道路LINK层, 不能为空
   * @param nodeLayer
   *          NODE层, 不能为空
   * @param conn
   *          数据库连接, 不能为空
   * @return true, 加载成功；否则, 加载失败
   */
  private boolean loadLaneConneData(Layer<RdLaneConneElement> rdLaneConneLayer,
      Layer<RdLinkElement> linkLayer, Layer<RdNodeElement> nodeLayer, Connection conn)
      throws SQLException {
    // 参数验证
    if (rdLaneConneLayer == null || linkLayer == null || nodeLayer == null || conn == null) {
      loger.error("加载车信数据失败: 参数为空");
      return false;
    }
    loger.info("加载RD_LANE_CONNEXITY数据开始");
    // Only columns named here can be read by the handler below; adding a getter for another column
    // requires adding it to this list.
    String strSql = "SELECT C.PID,C.IN_LINK_PID,C.NODE_PID,C.LANE_INFO,C.CONFLICT_FLAG,C.KG_FLAG,"
        + "C.LANE_NUM,C.LEFT_EXTEND,C.RIGHT_EXTEND\r\n" + "FROM RD_LANE_CONNEXITY C ";
    QueryRunner runner = new QueryRunner();
    // The handlers read these back by position (0 lane layer, 1 link layer, 2 node layer), so this
    // order must match the casts in each handler.
    Object[] handlerParam = new Object[] {
        rdLaneConneLayer, linkLayer, nodeLayer
    };
    // Passed to the query runner as the JDBC fetch size, so rows arrive 5000 per round trip rather
    // than all at once.
    int fetchSize = 5000;
    runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
      public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
        @SuppressWarnings("unchecked")
        Layer<RdLaneConneElement> rdLaneConneLayer = (Layer<RdLaneConneElement>) handerParams[0];
        @SuppressWarnings("unchecked")
        Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>) handerParams[1];
        @SuppressWarnings("unchecked")
        Layer<RdNodeElement> nodeLayer = (Layer<RdNodeElement>) handerParams[2];
        RdLaneConneElement laneconne = null;
        RdLinkElement inLink = null;
        RdNodeElement node = null;
        while (rs.next()) {
          laneconne = new RdLaneConneElement();
          laneconne.setId(rs.getLong("PID"));
          laneconne.setInLink(inLink = linkLayer.getByElementId(rs.getLong("IN_LINK_PID")));
          // A connexity whose entry link is not in the link layer is dropped and never added to
          // the layer, so later topology rows for its PID find nothing and are discarded.
          if (inLink == null) {
            continue;
          }
          // This is registered before the node is checked, so if the node is missing the entry
          // link keeps this relationship even though the connexity is not added to the layer.
          inLink.registerRelationship(laneconne);
          laneconne.setNode(node = nodeLayer.getByElementId(rs.getLong("NODE_PID")));
          if (node == null) {
            continue;
          }
          node.registerRelationship(laneconne);
          laneconne.setLaneInfo(rs.getString("LANE_INFO"));
          laneconne.setConflictFlag(rs.getByte("CONFLICT_FLAG"));
          laneconne.setKgFlag(rs.getByte("KG_FLAG"));
          laneconne.setLaneNume(rs.getByte("LANE_NUM"));
          laneconne.setLeftExtend(rs.getByte("LEFT_EXTEND"));
          laneconne.setRightExtend(rs.getByte("RIGHT_EXTEND"));
          rdLaneConneLayer.add(laneconne);
        }
      }
    }, new Object[0]);
    loger.info("加载RD_LANE_CONNEXITY数据完成");
    loger.info("加载RD_LANE_TOPOLOGY数据开始");
    // The ORDER BY is required: the handler groups rows by watching CONNEXITY_PID change, so
    // unsorted rows would split one connexity's topologies across several lists and only the last
    // list would be kept.
    strSql = " SELECT T.CONNEXITY_PID,T.TOPOLOGY_ID,T.OUT_LINK_PID,T.IN_LANE_INFO,T.BUS_LANE_INFO,"
        + "T.REACH_DIR,\r\n" + "T.RELATIONSHIP_TYPE FROM RD_LANE_TOPOLOGY T ORDER BY T.CONNEXITY_PID \r\n";
    runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
      public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
        @SuppressWarnings("unchecked")
        Layer<RdLaneConneElement> rdLaneConneLayer = (Layer<RdLaneConneElement>) handerParams[0];
        @SuppressWarnings("unchecked")
        Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>) handerParams[1];
        RdLaneConneElement laneconne = null;
        RdLinkElement outLink = null;
        long preId = -1;
        long curId = -1;
        LinkedList<RdLaneConneElement.RdLaneTopology> topos = new LinkedList<RdLaneConneElement.RdLaneTopology>();
        RdLaneConneElement.RdLaneTopology topo = null;
        while (rs.next()) {
          topo = new RdLaneConneElement.RdLaneTopology();
          curId = rs.getLong("CONNEXITY_PID");
          // A flush happens only when the PID changes after a positive PID has been seen. This
          // assumes PIDs are positive; a PID of 0 or less would never trigger a flush of its own
          // rows.
          if (curId != preId && preId > 0) { // 下一个车信, then save the
                                             // pre laneconne's topo elements;
            laneconne = rdLaneConneLayer.getByElementId(preId);
            // If the connexity was dropped during the first query, its collected topologies are
            // thrown away.
            if (laneconne != null) {
              laneconne.setRdLaneTopologys(topos);
              for (RdLaneTopology r : topos) {
                // Each topology is also registered on the connexity's entry link, so the link
                // knows every topology that starts from it.
                laneconne.getInLink().registerRelationship(r);
              }
            }
            topos = new LinkedList<RdLaneConneElement.RdLaneTopology>();
          }
          topo.setTopologyId(rs.getLong("TOPOLOGY_ID"));
          topo.setOutLink(outLink = linkLayer.getByElementId(rs.getLong("OUT_LINK_PID")));
          // A topology whose exit link is missing is still kept, with a null exit link.
          if (outLink != null) {
            outLink.registerRelationship(topo); // 注册退出LINK与该拓扑的关系
          }
          topo.setInlaninfo(rs.getInt("IN_LANE_INFO"));
          topo.setBuslaninfo(rs.getInt("BUS_LANE_INFO"));
          topo.setReachDir(rs.getByte("REACH_DIR"));
          topo.setRelationType(rs.getByte("RELATIONSHIP_TYPE"));
          topos.add(topo);
          preId = curId;
        }
        // for last
        laneconne = rdLaneConneLayer.getByElementId(preId);
        if (laneconne != null) {
          laneconne.setRdLaneTopologys(topos);
          for (RdLaneTopology r : topos) {
            laneconne.getInLink().registerRelationship(r);
          }
        }
      }
    }, new Object[0]);
    loger.info("加载RD_LANE_TOPOLOGY数据完成");
    loger.info("加载RD_LANE_VIA数据开始");
    // This must run after the topology query, because via groups are attached to topology objects
    // already stored on each connexity. Sorting by TOPOLOGY_ID, GROUP_ID and SEQ_NUM keeps one
    // topology's rows together, one group's links together, and links in path order.
    strSql = "SELECT T.CONNEXITY_PID,T.TOPOLOGY_ID,V.GROUP_ID,V.LINK_PID \r\n"
        + "FROM RD_LANE_TOPOLOGY T,RD_LANE_VIA V WHERE T.TOPOLOGY_ID=V.TOPOLOGY_ID \r\n"
        + "ORDER BY T.TOPOLOGY_ID,V.GROUP_ID,V.SEQ_NUM";
    runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
      public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
        @SuppressWarnings("unchecked")
        Layer<RdLaneConneElement> rdLaneConneLayer = (Layer<RdLaneConneElement>) handerParams[0];
        @SuppressWarnings("unchecked")
        Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>) handerParams[1];
        RdLaneConneElement conne = null;
        LinkedList<RdLaneTopology> topos = null;
        long preId = -1;
        long curId = -1;
        // Holds the CONNEXITY_PID of the previous row. It is assigned after the flush check, so at
        // a flush it still names the connexity that owns the topology being closed.
        long resId = 0;
        long preGroupId = -1;
        long curGroupId = -1;
        // 一个拓扑可能经过 多组 LINK(路径)
        LinkedList<LinkedList<RdLinkElement>> viaLinksGroup = new LinkedList<LinkedList<RdLinkElement>>();
        // 一组LINK
        LinkedList<RdLinkElement> viaLinks = new LinkedList<RdLinkElement>();
        RdLinkElement link = null;
        while (rs.next()) {
          curId = rs.getLong("TOPOLOGY_ID");
          curGroupId = rs.getInt("GROUP_ID");
          // Example: rows (topo 7, group 1, link a), (7, 1, b), (7, 2, c), (9, 1, d). Topology 7
          // ends with [[a, b], [c]], and topology 9 gets [[d]] from the final flush.
          if (curId != preId && preId > 0) { // 下一类拓扑信息, then save the pre
                                             // topo's via-group elements;
            conne = rdLaneConneLayer.getByElementId(resId);
            if (conne != null) {
              topos = conne.getRdLaneTopologys();
              for (RdLaneTopology r : topos) {
                // Topologies are matched by id with a linear scan. If no topology with this id was
                // loaded, the collected groups are discarded.
                if (r.getTopologyId() == preId) {
                  viaLinksGroup.add(viaLinks);
                  r.setViaLinksGroup(viaLinksGroup);
                  break;
                }
              }
            }
            viaLinks = new LinkedList<RdLinkElement>();
            viaLinksGroup = new LinkedList<LinkedList<RdLinkElement>>();
          } else { // 当前拓扑内 下一组 LINK
            // A new group inside the same topology closes the current link list. Group ids must be
            // positive, or the first group change will not be detected.
            if (curGroupId != preGroupId && preGroupId > 0) {
              viaLinksGroup.add(viaLinks);
              viaLinks = new LinkedList<RdLinkElement>();
            }
          }
          // 设置当前拓扑经过的一组LINK
          resId = rs.getLong("CONNEXITY_PID");
          link = linkLayer.getByElementId(rs.getLong("LINK_PID"));
          // A via link missing from the link layer is stored as null, so a group can contain null
          // entries.
          viaLinks.add(link);
          preId = curId;
          preGroupId = curGroupId;
        }// while
        // for last
        conne = rdLaneConneLayer.getByElementId(resId);
        if (conne != null) {
          topos = conne.getRdLaneTopologys();
          for (RdLaneTopology r : topos) {
            if (r.getTopologyId() == preId) {
              viaLinksGroup.add(viaLinks);
              r.setViaLinksGroup(viaLinksGroup);
              break;
            }
          }
        }
      }
    }, new Object[0]);
    loger.info("加载RD_LANE_VIA数据完成");
    return true;
  }

  /**
   * 加载语音引导数据
   * 
   * @param rdVoiceguideLayer
   *          语音引导层, 不能为空
   * @param linkLayer
   *          道路LINK层, 不能为空
   * @param nodeLayer
   *          NODE层, 不能为空
   * @return true, 加载成功；否则, 加载失败
   */
  public boolean loadRdVoiceguideData(Layer<RdVoiceguideElement> rdVoiceguideLayer,
      Layer<RdLinkElement> linkLayer, Layer<RdNodeElement> nodeLayer) {
    Connection conn = null;
    loger.info("加载语音引导相关数据开始");
    // Used here only to log the URL and user name. The connection itself comes from
    // getConnection().
    JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(getSourceName());
    try {
      loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接");
      conn = getConnection();
      loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName()
          + "的数据库连接成功");
      // This check follows the success log, so a null connection is still logged as acquired
      // before returning false.
      if (conn == null) { // 获取连接失败
        return false;
      }
      if (!loadRdVoiceguideData(rdVoiceguideLayer, linkLayer, nodeLayer, conn)) {
        // The finally block closes the connection again. A second close on an already closed
        // connection is expected to have no effect.
        conn.close();
        return false;
      }
    } catch (SQLException se) {
      loger.error("加载语音引导相关数据失败", se);
      return false;
    } finally {
      try {
        if (conn != null) {
          conn.close();
        }
      } catch (SQLException se) {
      }
    }
    // Reached only when the inner load returned true and no SQLException escaped.
    loger.info("加载语音引导相关数据完成");
    return true;
  }

  /**
   * 加载语音引导数据
   * 
   * @param rdVoiceguideLayer
   *          语音引导层, 不能为空
   * @param linkLayer
   *          道路LINK层, 不能为空
   * @param nodeLayer
   *          NODE层, 不能为空
   * @param conn
   *          数据库连接, 不能为空
   * @return true, 加载成功；否则, 加载失败
   */
  private boolean loadRdVoiceguideData(Layer<RdVoiceguideElement> rdVoiceguideLayer,
      Layer<RdLinkElement> linkLayer, Layer<RdNodeElement> nodeLayer, Connection conn)
      throws SQLException {
    // 参数验证
    if (rdVoiceguideLayer == null || linkLayer == null || nodeLayer == null || conn == null) {
      loger.error("加载语音引导数据失败: 参数为空");
      return false;
    }
    loger.info("加载RD_VOIECGUIDE数据开始");
    // Only PID, entry link and node are loaded here; details and via links come from the two
    // queries that follow, which depend on this order.
    String strSql = "SELECT RV.PID, RV.IN_LINK_PID, RV.NODE_PID\r\nFROM RD_VOICEGUIDE RV ";
    QueryRunner runner = new QueryRunner();
    Object[] handlerParam = new Object[] {
        rdVoiceguideLayer, linkLayer, nodeLayer
    };
    int fetchSize = 5000;
    runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
      public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
        @SuppressWarnings("unchecked")
        Layer<RdVoiceguideElement> rdVoiceguideLayer = (Layer<RdVoiceguideElement>) handerParams[0];
        @SuppressWarnings("unchecked")
        Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>) handerParams[1];
        @SuppressWarnings("unchecked")
        Layer<RdNodeElement> nodeLayer = (Layer<RdNodeElement>) handerParams[2];
        RdVoiceguideElement voiceconne = null;
        RdLinkElement inLink = null;
        RdNodeElement node = null;
        while (rs.next()) {
          voiceconne = new RdVoiceguideElement();
          voiceconne.setId(rs.getLong("PID"));
          voiceconne.setInLink(inLink = linkLayer.getByElementId(rs.getLong("IN_LINK_PID")));
          // A guide whose entry link or node is missing is not added to the layer. Its details and
          // via rows are later discarded because the lookup returns null.
          if (inLink == null) {
            continue;
          }
          // Registered before the node check, so the entry link keeps this relationship even if
          // the guide is then skipped.
          inLink.registerRelationship(voiceconne);
          voiceconne.setNode(node = nodeLayer.getByElementId(rs.getLong("NODE_PID")));
          if (node == null) {
            continue;
          }
          node.registerRelationship(voiceconne);
          rdVoiceguideLayer.add(voiceconne);
        }
      }
    }, new Object[0]);
    loger.info("加载RD_VOIECGUIDE数据完成");
    loger.info("加载RD_VOIECGUIDE_DETAIL数据开始");
    // The sort on VOICEGUIDE_PID is required because the handler collects rows until the PID
    // changes.
    strSql = " SELECT RVD.VOICEGUIDE_PID,RVD.DETAIL_ID,RVD.OUT_LINK_PID,RVD.GUIDE_CODE,"
        + "RVD.GUIDE_TYPE,RVD.PROCESS_FLAG,RVD.RELATIONSHIP_TYPE \r\n"
        + "FROM RD_VOICEGUIDE_DETAIL RVD ORDER BY RVD.VOICEGUIDE_PID \r\n";
    runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
      public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
        @SuppressWarnings("unchecked")
        Layer<RdVoiceguideElement> rdVoiceguideLayer = (Layer<RdVoiceguideElement>) handerParams[0];
        @SuppressWarnings("unchecked")
        Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>) handerParams[1];
        RdVoiceguideElement voiceconne = null;
        RdLinkElement outLink = null;
        long preId = -1;
        long curId = -1;
        LinkedList<RdVoiceAttribute> voiceattrs = new LinkedList<RdVoiceguideElement.RdVoiceAttribute>();
        RdVoiceAttribute attr = null;
        while (rs.next()) {
          attr = new RdVoiceAttribute();
          curId = rs.getLong("VOICEGUIDE_PID");
          // Flushes the previous guide's details only after a positive PID has been seen, so PIDs
          // must be positive.
          if (curId != preId && preId > 0) { // 去到下一类语音引导, then save the pre
                                             // voiceguide's attr elements;
            voiceconne = rdVoiceguideLayer.getByElementId(preId);
            if (voiceconne != null) {
              voiceconne.setRdVoiceAttributes(voiceattrs);
              for (RdVoiceAttribute r : voiceattrs) {
                // Each detail is registered on its guide's entry link as well as on its exit link.
                voiceconne.getInLink().registerRelationship(r);
              }
            }
            voiceattrs = new LinkedList<RdVoiceguideElement.RdVoiceAttribute>();
          }
          attr.setDetailPid(rs.getLong("DETAIL_ID"));
          attr.setOutLink(outLink = linkLayer.getByElementId(rs.getLong("OUT_LINK_PID")));
          if (outLink != null) {
            outLink.registerRelationship(attr); // 注册退出LINK与该引导的关系
          }
          attr.setGuideCode(rs.getByte("GUIDE_CODE"));
          attr.setGuideType(rs.getByte("GUIDE_TYPE"));
          attr.setRelationShipType(rs.getByte("RELATIONSHIP_TYPE"));
          voiceattrs.add(attr);
          preId = curId;
        }
        // for last
        voiceconne = rdVoiceguideLayer.getByElementId(preId);
        if (voiceconne != null) {
          voiceconne.setRdVoiceAttributes(voiceattrs);
          for (RdVoiceAttribute r : voiceattrs) {
            voiceconne.getInLink().registerRelationship(r);
          }
        }
      }
    }, new Object[0]);
    loger.info("加载RD_VOIECGUIDE_DETAIL数据完成");
    loger.info("加载RD_VOIECGUIDE_VIA数据开始");
    // Must run after the detail query, because it attaches groups to detail objects already stored
    // on each guide. The ORDER BY keeps one detail's rows and one group's links contiguous and in
    // sequence.
    strSql = "SELECT RVD.VOICEGUIDE_PID,RVD.DETAIL_ID,RVV.GROUP_ID,RVV.LINK_PID \r\n"
        + "FROM RD_VOICEGUIDE_DETAIL RVD,RD_VOICEGUIDE_VIA RVV WHERE RVD.DETAIL_ID=RVV.DETAIL_ID \r\n"
        + "ORDER BY RVD.DETAIL_ID,RVV.GROUP_ID,RVV.SEQ_NUM";
    runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
      public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
        @SuppressWarnings("unchecked")
        Layer<RdVoiceguideElement> rdVoiceguideLayer = (Layer<RdVoiceguideElement>) handerParams[0];
        @SuppressWarnings("unchecked")
        Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>) handerParams[1];
        RdVoiceguideElement voiceconne = null;
        LinkedList<RdVoiceAttribute> attrs = null;
        long preId = -1;
        long curId = -1;
        // Holds the VOICEGUIDE_PID of the previous row at flush time, because it is updated only
        // after the check.
        long resId = 0;
        long preGroupId = -1;
        long curGroupId = -1;
        // 一个引导可能经过 多组 LINK(路径)
        LinkedList<LinkedList<RdLinkElement>> viaLinksGroup = new LinkedList<LinkedList<RdLinkElement>>();
        // 一组LINK
        LinkedList<RdLinkElement> viaLinks = new LinkedList<RdLinkElement>();
        RdLinkElement link = null;
        while (rs.next()) {
          curId = rs.getLong("DETAIL_ID");
          curGroupId = rs.getInt("GROUP_ID");
          if (curId != preId && preId > 0) { // 下一类语音引导信息, then save the pre
                                             // detail's via-group elements;
            voiceconne = rdVoiceguideLayer.getByElementId(resId);
            if (voiceconne != null) {
              attrs = voiceconne.getRdVoiceAttributes();
              for (RdVoiceAttribute r : attrs) {
                // Details are matched by DETAIL_ID. Unmatched groups are discarded.
                if (r.getDetailPid() == preId) {
                  viaLinksGroup.add(viaLinks);
                  r.setViaLinkGroup(viaLinksGroup);
                  break;
                }
              }
            }
            viaLinks = new LinkedList<RdLinkElement>();
            viaLinksGroup = new LinkedList<LinkedList<RdLinkElement>>();
          } else { // 当前引导内 下一组 LINK
            // A change in GROUP_ID inside one detail closes the current link list. Group ids must
            // be positive.
            if (curGroupId != preGroupId && preGroupId > 0) {
              viaLinksGroup.add(viaLinks);
              viaLinks = new LinkedList<RdLinkElement>();
            }
          }
          // 设置当前引导经过的一组LINK
          resId = rs.getLong("VOICEGUIDE_PID");
          link = linkLayer.getByElementId(rs.getLong("LINK_PID"));
          // A via link missing from the link layer is kept as a null entry.
          viaLinks.add(link);
          preId = curId;
          preGroupId = curGroupId;
        }// while
        // for last
        voiceconne = rdVoiceguideLayer.getByElementId(resId);
        if (voiceconne != null) {
          attrs = voiceconne.getRdVoiceAttributes();
          for (RdVoiceAttribute r : attrs) {
            if (r.getDetailPid() == preId) {
              viaLinksGroup.add(viaLinks);
              r.setViaLinkGroup(viaLinksGroup);
              break;
            }
          }
        }
      }
    }, new Object[0]);
    loger.info("加载RD_VOICEGUIDE_VIA数据完成");
    return true;
  }

}
