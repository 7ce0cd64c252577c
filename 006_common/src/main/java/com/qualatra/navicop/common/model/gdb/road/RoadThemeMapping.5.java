package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.dao.DataSourceMgr;
import com.qualatra.navicop.common.dao.JdbcAdapter;
import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.dao.QueryRunner;
import com.qualatra.navicop.common.dao.ResultSetHandlerExt;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.Name;
import com.qualatra.navicop.common.model.gdb.road.RdRestrictionElement.RdRouteRestriction;
import com.qualatra.navicop.common.model.gdb.road.RdRestrictionElement.RdRouteRestriction.RestrictionCondition;
import com.qualatra.navicop.common.model.gdb.road.RdTollgateElement.RdTollgatePassage;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

public final class RoadThemeMapping extends ObjectRelationalMapping
{

   /**
    * 加载收费站属性数据
    * 
    * @param tollgateLalyer
    *           收费站图层
    * @param conn
    *           数据库连接
    * @return 是否加载成功
    */
   @SuppressWarnings("rawtypes")
   private boolean loadTollgateAttribute(Layer<RdTollgateElement> tollgateLalyer, Connection conn) throws SQLException
   {
      if (tollgateLalyer == null || conn == null)
      {
         this.loger.error("加载收费站属性数据失败: 参数为空");
         return false;
      }

      this.loger.info("加载RD_TOLLGATE_PASSAGE数据开始");

      // 加载收费站收费通道信息
      String strSql = "SELECT TP.PID, TP.SEQ_NUM, TP.TOLL_FORM, TP.CARD_TYPE, TP.VEHICLE\r\n" + "    FROM RD_TOLLGATE_PASSAGE TP\r\n"
            + "   ORDER BY PID, SEQ_NUM";

      QueryRunner runner = new QueryRunner();
      Object[] handlerParam = new Object[] { tollgateLalyer };
      int fetchSize = 5000;
      runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt()
      {
         public void handle(ResultSet rs, Object[] handerParams) throws SQLException
         {
            @SuppressWarnings("unchecked")
            Layer<RdTollgateElement> tollgateLayer = (Layer<RdTollgateElement>) handerParams[0];

            RdTollgateElement tollgate = null;
            long preId = 0;
            long curId = 0;
            LinkedList<RdTollgatePassage> passageList = new LinkedList<RdTollgateElement.RdTollgatePassage>();
            RdTollgatePassage passage = null;
            while (rs.next())
            {
               curId = rs.getLong("PID");
               // Rows are sorted by PID, so all passages of one tollgate arrive together; a change
               // of PID closes the previous group. The preId > 0 guard skips the first row, where
               // no group is open yet, so a PID of 0 or below would never be flushed on its own.
               if (curId != preId && preId > 0)
               {
                  tollgate = tollgateLayer.getByElementId(preId);
                  if (tollgate != null)
                  {
                     tollgate.setPassageList(passageList);
                  }

                  // Start a fresh list rather than clearing the old one, because the previous
                  // tollgate now holds that list object.
                  passageList = new LinkedList<RdTollgatePassage>();
               }
               passage = new RdTollgatePassage();
               passage.setSeqNum(rs.getByte("SEQ_NUM"));
               passage.setTollForm(rs.getLong("TOLL_FORM"));
               passage.setCardType(rs.getByte("CARD_TYPE"));
               passage.setVehicle(rs.getLong("VEHICLE"));

               passageList.add(passage);

               preId = curId;
            }

            // Flush the last group, which no later PID change can close. On an empty result preId
            // is still 0, and the lookup of element 0 is expected to find nothing.
            tollgate = tollgateLayer.getByElementId(preId);
            if (tollgate != null)
            {
               tollgate.setPassageList(passageList);
            }
         }
      }, new Object[0]);

      this.loger.info("加载RD_TOLLGATE_PASSAGE数据完成");

      this.loger.info("加载RD_TOLLGATE_NAME数据开始");

      // 加载收费站名称信息
      strSql = " SELECT TN.NAME_ID,\r\n" + "         TN.NAME_GROUPID,\r\n"
            + "         TN.PID,\r\n" + "         TN.LANG_CODE,\r\n" + "         TN.NAME,\r\n"
            + "         TN.PHONETIC\r\n" + "    FROM RD_TOLLGATE_NAME TN\r\n" + "   ORDER BY TN.PID";

      runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt()
      {
         public void handle(ResultSet rs, Object[] handerParams) throws SQLException
         {
            @SuppressWarnings("unchecked")
            Layer<RdTollgateElement> tollgateLayer = (Layer<RdTollgateElement>) handerParams[0];

            RdTollgateElement tollgate = null;
            long preId = 0;
            long curId = 0;
            LinkedList<Name> nameList = new LinkedList<Name>();
            Name name = null;
            while (rs.next())
            {
               curId = rs.getLong("PID");
               // Same grouping as the passage load: it depends on ORDER BY TN.PID, and a PID seen
               // in two separate runs would replace the earlier names with the later ones.
               if (curId != preId && preId > 0)
               {
                  tollgate = tollgateLayer.getByElementId(preId);
                  if (tollgate != null)
                  {
                     tollgate.setTollNames(nameList);
                  }

                  nameList = new LinkedList<Name>();
               }
               name = new Name();
               name.setNameId(rs.getLong("NAME_ID"));
               name.setNameGroupId(rs.getLong("NAME_GROUPID"));
               name.setLangCode(rs.getString("LANG_CODE"));
               name.setName(rs.getString("NAME"));
               name.setNamePhonetic(rs.getString("PHONETIC"));
               nameList.add(name);

               preId = curId;
            }

            // Flush the names of the last tollgate; with no rows the lookup uses PID 0.
            tollgate = tollgateLayer.getByElementId(preId);
            if (tollgate != null)
            {
               tollgate.setTollNames(nameList);
            }
         }
      }, new Object[0]);

      this.loger.info("加载RD_TOLLGATE_NAME数据完成");

      return true;
   }

   /**
    * 加载收费站间路段收费信息
    * 
    * @param tollgateLalyer
    *           收费站图层
    * @param conn
    *           数据库连接
    * @return 是否加载成功
    */
   @SuppressWarnings("rawtypes")
   private boolean loadTollgateCost(Layer<RdTollgateElement> tollgateLalyer, Connection conn) throws SQLException
   {
      if (tollgateLalyer == null || conn == null)
      {
         this.loger.error("加载收费站间路段收费数据失败: 参数为空");
         return false;
      }

      this.loger.info("加载RD_TOLLGATE_COST数据开始");

      // 加载收费站间路段收费信息
      String strSql = "SELECT TC.TOLLCOST_ID,\r\n" + "          TC.IN_TOLLGATE,\r\n"
            + "          TC.OUT_TOLLGATE,\r\n" + "          TC.FEE,\r\n" + "          TC.TYPE,\r\n"
            + "          TC.CASH,\r\n" + "          TC.VEHICLE_CLASS,\r\n" + "          TC.DISTANCE,\r\n"
            + "          TC.SYSTEM_ID\r\n" + "     FROM RD_TOLLGATE_COST TC";

      QueryRunner runner = new QueryRunner();
      Object[] handlerParam = new Object[] { tollgateLalyer };
      int fetchSize = 5000;
      runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt()
      {
         public void handle(ResultSet rs, Object[] handerParams) throws SQLException
         {
            @SuppressWarnings("unchecked")
            Layer<RdTollgateElement> tollgateLayer = (Layer<RdTollgateElement>) handerParams[0];

            RdTollgateElement inTollgate = null;
            RdTollgateElement outTollgate = null;
            RdTollgateCost tollCost = null;
            long in = 0;
            long out = 0;
            while (rs.next())
            {
               tollCost = new RdTollgateCost();
               tollCost.setId(rs.getLong("TOLLCOST_ID"));

               in = rs.getLong("IN_TOLLGATE");
               // A cost row whose entry tollgate is not in the layer is dropped before any link is
               // made.
               inTollgate = tollgateLayer.getByElementId(in);
               if (inTollgate == null)
               {
                  continue;
               }
               inTollgate.registerRelationship(tollCost);
               tollCost.setInTollage(inTollgate);

               // If the exit tollgate is missing, the cost has already been registered on the
               // entry tollgate and keeps that link, but it gets no exit, fee, type or other
               // attributes.
               out = rs.getLong("OUT_TOLLGATE");
               outTollgate = tollgateLayer.getByElementId(out);
               if (outTollgate == null)
               {
                  continue;
               }
               outTollgate.registerRelationship(tollCost);
               tollCost.setOutTollgate(outTollgate);

               tollCost.setFee(rs.getDouble("FEE"));
               tollCost.setType(rs.getByte("TYPE"));
               tollCost.setCash(rs.getString("CASH"));
               tollCost.setVehicleClass(rs.getByte("VEHICLE_CLASS"));
               tollCost.setDistance(rs.getDouble("DISTANCE"));
               tollCost.setSystemId(rs.getInt("SYSTEM_ID"));
            }
         }
      }, new Object[0]);

      this.loger.info("加载RD_TOLLGATE_COST数据完成");

      return true;
   }

   /**
    * 根据提供图层对象加载交限数据
    * 
    * @param restrictionLayer
    *           交限图层
    * @param linkLayer
    *           线图层
    * @param nodeLayer
    *           点图层
    * @return 是否加载成功
    */
   @SuppressWarnings("rawtypes")
   public boolean loadRestrictionData(Layer<RdRestrictionElement> restrictionLayer, Layer<RdLinkElement> linkLayer, Layer<RdNodeElement> nodeLayer)
   {
      java.sql.Connection conn = null;

      this.loger.info("加载交限相关数据开始");

      // The adapter is used only for log messages; the connection itself comes from getConnection.
      JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(this.getSourceName());

      try
      {
         this.loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接");
         conn = this.getConnection();

         this.loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接成功");

         if (conn == null)
         {
            return false;
         }

         // Closing here and again in finally means close is called twice on this path; the second
         // call can only throw SQLException, which the finally block swallows.
         if (!this.loadRestrictionData(restrictionLayer, linkLayer, nodeLayer, conn))
         {
            conn.close();
            return false;
         }
      }
      catch (SQLException se)
      {
         this.loger.error("加载交限相关数据失败", se);
         return false;
      }
      finally
      {
         // Always release the connection, whether the load succeeded, returned false or threw; an
         // error while closing must not hide the result.
         try
         {
            if (conn != null)
            {
               conn.close();
            }
         }
         catch (SQLException se)
         {
            // don't print out the exception
         }
      }

      this.loger.info("加载交限相关数据完成");

      return true;
   }

   /**
    * 根据提供图层对象加载交限数据
    * 
    * @param restrictionLayer
    *           交限图层
    * @param linkLayer
    *           线图层
    * @param nodeLayer
    *           点图层
    * @param conn
    *           数据库连接
    * @return 是否加载成功
    */
   @SuppressWarnings({ "rawtypes" })
   private boolean loadRestrictionData(Layer<RdRestrictionElement> restrictionLayer, Layer<RdLinkElement> linkLayer, Layer<RdNodeElement> nodeLayer,
         Connection conn) throws SQLException
   {
      // All three layers and the connection are required, because later steps resolve links and
      // nodes through them.
      if (restrictionLayer == null || linkLayer == null || nodeLayer == null || conn == null)
      {
         this.loger.error("加载交限数据失败: 参数为空");
         return false;
      }

      this.loger.info("加载RD_RESTRICTION数据开始");

      // 加载交限基础数据
      String strSql = "SELECT R.PID,R.IN_LINK_PID,R.NODE_PID,R.RESTRIC_INFO\r\n" + "FROM RD_RESTRICTION R ";

      QueryRunner runner = new QueryRunner();
      Object[] handlerParam = new Object[] { restrictionLayer, linkLayer, nodeLayer };
      int fetchSize = 5000;
      runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt()
      {
         public void handle(ResultSet rs, Object[] handerParams) throws SQLException
         {
            @SuppressWarnings("unchecked")
            Layer<RdRestrictionElement> restrictionLayer = (Layer<RdRestrictionElement>) handerParams[0];
            @SuppressWarnings("unchecked")
            Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>) handerParams[1];
            @SuppressWarnings("unchecked")
            Layer<RdNodeElement> nodeLayer = (Layer<RdNodeElement>) handerParams[2];

            RdRestrictionElement restriction = null;
            RdLinkElement inLink = null;
            RdNodeElement node = null;
            while (rs.next())
            {
               restriction = new RdRestrictionElement();
               restriction.setId(rs.getLong("PID"));

               // The in-link is set before the null check, so a skipped restriction still points
               // at a null link, but it is never added to the layer.
               inLink = linkLayer.getByElementId(rs.getLong("IN_LINK_PID"));
               restriction.setInLink(inLink);
               if (inLink == null)
               {
                  continue;
               }
               inLink.registerRelationship(restriction);

               // A restriction whose node is missing is left out of the layer, yet the in-link
               // keeps the relationship registered just above.
               node = nodeLayer.getByElementId(rs.getLong("NODE_PID"));
               restriction.setNode(node);
               if (node == null)
               {
                  continue;
               }
               node.registerRelationship(restriction);

               restriction.setRestricInfo(rs.getString("RESTRIC_INFO"));

               // Only restrictions with both an in-link and a node reach the layer, so the detail,
               // condition and via loads can only attach to these.
               restrictionLayer.add(restriction);
            }
         }
      }, new Object[0]);

      this.loger.info("加载RD_RESTRICTION数据完成");

      this.loger.info("加载RD_RESTRICTION_DETAIL数据开始");

      strSql = " SELECT D.RESTRIC_PID, D.DETAIL_ID,D.OUT_LINK_PID,D.FLAG,D.RESTRIC_INFO,D.TYPE,\r\n" + "D.RELATIONSHIP_TYPE \r\n"
            + "FROM RD_RESTRICTION_DETAIL D  ORDER BY D.RESTRIC_PID";

      runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt()
      {
         public void handle(ResultSet rs, Object[] handerParams) throws SQLException
         {
            @SuppressWarnings("unchecked")
            Layer<RdRestrictionElement> restrictionLayer = (Layer<RdRestrictionElement>) handerParams[0];
            @SuppressWarnings("unchecked")
            Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>) handerParams[1];

            RdRestrictionElement restriction = null;
            RdLinkElement outLink = null;
            long preId = -1;
            long curId = -1;
            LinkedList<RdRouteRestriction> routes = new LinkedList<RdRouteRestriction>();
            RdRouteRestriction route = null;
            while (rs.next())
            {
               route = new RdRouteRestriction();
               curId = rs.getLong("RESTRIC_PID");
               // Details are ordered by RESTRIC_PID; the initial -1 and the preId > 0 guard keep
               // the first row from flushing an empty list.
               if (curId != preId && preId > 0)
               {
                  restriction = restrictionLayer.getByElementId(preId);
                  if (restriction != null)
                  {
                     restriction.setRestrictRoutes(routes);
                     for (RdRouteRestriction r : routes)
                     {
                        // getInLink is not null here, because the first pass only adds
                        // restrictions that have an in-link.
                        restriction.getInLink().registerRelationship(r);
                     }
                  }
                  routes = new LinkedList<RdRouteRestriction>();
               }

               route.setDetailId(rs.getLong("DETAIL_ID"));

               outLink = linkLayer.getByElementId(rs.getLong("OUT_LINK_PID"));
               route.setOutLink(outLink);
               // An out-link missing from the layer still leaves the route in the list, with a
               // null out-link.
               if (outLink != null)
               {
                  outLink.registerRelationship(route);
               }

               route.setFlag(rs.getByte("FLAG"));
               route.setRestrictInfo(rs.getByte("RESTRIC_INFO"));
               route.setType(rs.getByte("TYPE"));
               route.setRelationShipType(rs.getByte("RELATIONSHIP_TYPE"));

               routes.add(route);

               preId = curId;
            }

            // Flush the routes of the last restriction. With no rows preId stays -1, and nothing
            // is expected to be found for it.
            restriction = restrictionLayer.getByElementId(preId);
            if (restriction != null)
            {
               restriction.setRestrictRoutes(routes);
               for (RdRouteRestriction r : routes)
               {
                  restriction.getInLink().registerRelationship(r);
               }
            }
         }
      }, new Object[0]);

      this.loger.info("加载RD_RESTRICTION_DETAIL数据完成");

      this.loger.info("加载RD_RESTRICTION_CONDITION数据开始");

      // The join supplies RESTRIC_PID so each condition group can find its restriction, while
      // grouping is by DETAIL_ID. Several conditions for one detail form a single list.
      strSql = "SELECT RD.RESTRIC_PID,RC.DETAIL_ID,RC.TIME_DOMAIN, RC.VEHICLE \r\n"
            + "FROM RD_RESTRICTION_CONDITION RC, RD_RESTRICTION_DETAIL RD \r\n"
            + "WHERE RC.DETAIL_ID=RD.DETAIL_ID ORDER BY RC.DETAIL_ID";

      runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt()
      {
         public void handle(ResultSet rs, Object[] handerParams) throws SQLException
         {
            @SuppressWarnings("unchecked")
            Layer<RdRestrictionElement> restrictionLayer = (Layer<RdRestrictionElement>) handerParams[0];

            RdRestrictionElement restriction = null;
            long preId = -1;
            long curId = -1;
            long resId = 0;
            LinkedList<RestrictionCondition> conditions = new LinkedList<RestrictionCondition>();
            LinkedList<RdRouteRestriction> routes = null;
            RestrictionCondition condi = null;
            while (rs.next())
            {
               curId = rs.getLong("DETAIL_ID");
               // A change of DETAIL_ID closes the previous group. resId still holds the
               // restriction of that group, because it is updated only after this flush.
               if (curId != preId && preId > 0)
               {
                  restriction = restrictionLayer.getByElementId(resId);
                  if (restriction != null)
                  {
                     routes = restriction.getRestrictRoutes();
                     for (RdRouteRestriction r : routes)
                     {
                        // Routes are matched by detail id. If no route matches, for example
                        // because that detail was not loaded, the conditions are discarded.
                        if (r.getDetailId() == preId)
                        {
                           r.setConditions(conditions);
                           break;
                        }
                     }
                  }
                  conditions = new LinkedList<RestrictionCondition>();
               }

               // Read after the flush above, so that the flush still used the restriction id of
               // the previous detail.
               resId = rs.getLong("RESTRIC_PID");

               condi = new RestrictionCondition();
               condi.setTimeDomain(rs.getString("TIME_DOMAIN"));
               condi.setVehicle(rs.getLong("VEHICLE"));

               conditions.add(condi);

               preId = curId;

            }

            // Flush the final detail. With no rows resId is 0, and preId -1 matches no route.
            restriction = restrictionLayer.getByElementId(resId);
            if (restriction != null)
            {
               routes = restriction.getRestrictRoutes();
               for (RdRouteRestriction r : routes)
               {
                  if (r.getDetailId() == preId)
                  {
                     r.setConditions(conditions);
                     break;
                  }
               }
            }
         }
      }, new Object[0]);

      this.loger.info("加载RD_RESTRICTION_CONDITION数据完成");

      this.loger.info("加载RD_RESTRICTION_VIA数据开始");

      // The sort by DETAIL_ID, then GROUP_ID, then SEQ_NUM makes via links arrive group by group
      // and, within a group, in sequence order, which the nested grouping below relies on.
      strSql = "SELECT RD.RESTRIC_PID, RV.DETAIL_ID, RV.GROUP_ID, RV.LINK_PID\r\n"
            + "FROM RD_RESTRICTION_VIA RV, RD_RESTRICTION_DETAIL RD\r\n"
            + "WHERE RV.DETAIL_ID=RD.DETAIL_ID ORDER BY RD.DETAIL_ID, RV.GROUP_ID, RV.SEQ_NUM";

      runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt()
      {
         public void handle(ResultSet rs, Object[] handerParams) throws SQLException
         {
            @SuppressWarnings("unchecked")
            Layer<RdRestrictionElement> restrictionLayer = (Layer<RdRestrictionElement>) handerParams[0];
            @SuppressWarnings("unchecked")
            Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>) handerParams[1];

            RdRestrictionElement restriction = null;
            LinkedList<RdRouteRestriction> routes = null;
            long preId = -1;
            long curId = -1;
            long resId = 0;
            long preGroupId = -1;
            long curGroupId = -1;
            LinkedList<LinkedList<RdLinkElement>> viaLinksGroup = new LinkedList<LinkedList<RdLinkElement>>();
            LinkedList<RdLinkElement> viaLinks = new LinkedList<RdLinkElement>();
            RdLinkElement link = null;
            while (rs.next())
            {
               curId = rs.getLong("DETAIL_ID");
               curGroupId = rs.getInt("GROUP_ID");
               // A new detail closes both the current group and the group list. The else branch
               // handles only a change of group within the same detail.
               if (curId != preId && preId > 0)
               {
                  restriction = restrictionLayer.getByElementId(resId);
                  if (restriction != null)
                  {
                     routes = restriction.getRestrictRoutes();
                     for (RdRouteRestriction r : routes)
                     {
                        if (r.getDetailId() == preId)
                        {
                           // The open group is appended only when a matching route is found;
                           // otherwise the whole group list for that detail is dropped.
                           viaLinksGroup.add(viaLinks);
                           r.setViaLinksGroup(viaLinksGroup);
                           break;
                        }
                     }
                  }
                  viaLinks = new LinkedList<RdLinkElement>();
                  viaLinksGroup = new LinkedList<LinkedList<RdLinkElement>>();
               }
               else
               {
                  // Within one detail, a new GROUP_ID closes the current link list. The preGroupId
                  // > 0 guard means a group id of 0 or below never starts a new list here.
                  if (curGroupId != preGroupId && preGroupId > 0)
                  {
                     viaLinksGroup.add(viaLinks);
                     viaLinks = new LinkedList<RdLinkElement>();
                  }
               }

               resId = rs.getLong("RESTRIC_PID");

               // A via link missing from the layer is still added as null, so positions in the
               // group keep the SEQ_NUM order.
               link = linkLayer.getByElementId(rs.getLong("LINK_PID"));
               viaLinks.add(link);

               preId = curId;
               // The group id is carried across details. This is harmless, because the
               // detail-change branch runs first and resets the lists.
               preGroupId = curGroupId;
            }

            restriction = restrictionLayer.getByElementId(resId);
            if (restriction != null)
            {
               routes = restriction.getRestrictRoutes();
               for (RdRouteRestriction r : routes)
               {
                  if (r.getDetailId() == preId)
                  {
                     // Close the last open group before handing the group list to the last
                     // detail's route.
                     viaLinksGroup.add(viaLinks);
                     r.setViaLinksGroup(viaLinksGroup);
                     break;
                  }
               }
            }
         }
      }, new Object[0]);

      this.loger.info("加载RD_RESTRICTION_VIA数据完成");

      return true;
   }

}
