package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.dao.DataSourceMgr;
import com.qualatra.navicop.common.dao.JdbcAdapter;
import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.dao.QueryRunner;
import com.qualatra.navicop.common.dao.ResultSetHandlerExt;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.GdbModel;
import com.qualatra.navicop.common.model.gdb.Name;

import it.unimi.dsi.fastutil.bytes.ByteOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

import oracle.sql.STRUCT;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * Loads road node, road link and road name data from the database into layers.
 */
public final class RoadThemeMapping extends ObjectRelationalMapping {

	/**
	 * 加载道路点相关数据
	 */
	public boolean loadNodeData(Layer<RdNodeElement> nodeLayer) {
		Connection conn = null;
		JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(getSourceName());
		loger.info("加载道路点相关数据开始");
		try
		{	
			loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName()+ "的数据库连接");
			conn = this.getConnection();
			loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName()+ "的数据库连接成功");
			if (conn == null)
				return false;
			// The steps run in order: node rows must exist before forms and names can attach to
			// them by NODE_PID. Each step also returns false when it is given a null layer, so a
			// failure stops the later steps.
			if ( !this.loadNodeData(nodeLayer, conn)) {
				// The connection is also closed in finally, so it can be closed twice on this
				// path. Any SQLException from that second close is ignored there.
				conn.close();
				return false;
			}
			if ( !this.loadNodeForm(nodeLayer, conn)) {
				conn.close();
				return false;
			}
		
			if ( !this.loadNodeName(nodeLayer, conn)) {
				conn.close();
				return false;
			}
			
		}catch(SQLException se){
			loger.error("加载道路点相关数据失败",se);
			return false;
		}finally{
			try {
				if ( conn != null)
					conn.close();
			} catch (SQLException se) {
			}
		}
		loger.info("加载道路点相关数据完成");
		return true;
	}

	
	private boolean loadNodeData(Layer<RdNodeElement> nodeLayer, Connection conn) throws SQLException {
		if (nodeLayer == null || conn == null) {
			loger.error("加载rd_node数据失败: 参数为空");
			return false;
		}
		loger.info("加载rd_node数据开始");
		String strSql = "select NODE_PID, KIND, ADAS_FLAG, EDIT_FLAG,SRC_FLAG, DIGITAL_LEVEL,GEOMETRY from rd_node ";
		
		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = {nodeLayer};
		// 5000 rows are fetched per round trip. This applies to every loader here.
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam , new ResultSetHandlerExt(){

			@Override
			public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
				Layer<RdNodeElement> layer = (Layer<RdNodeElement>)handerParams[0];
				RdNodeElement ne = null;
				while( rs.next()){
					ne = new RdNodeElement();
					// Columns are read by position in select order, and GEOMETRY is cast to an
					// Oracle STRUCT before conversion.
					ne.setNodePid(rs.getLong(1));
					ne.setKind(rs.getByte(2));
					ne.setAdasFlag(rs.getByte(3));
					ne.setEditFlag(rs.getByte(4));
					ne.setSrcFlag(rs.getByte(5));
					ne.setDigitalLevel(rs.getByte(6));
					ne.setGeometry(getJavaGeometry( (STRUCT)rs.getObject(7) ));
					layer.add( ne );
				}
				
			}
			
		}, new Object[0]);
		
		loger.info("加载rd_node数据完成");
		return true;
		
	}
	
		
	private boolean loadNodeForm(Layer<RdNodeElement> nodeLayer, Connection conn) throws SQLException {
		if (nodeLayer == null || conn == null) {
			loger.info("加载rd_node_form数据失败:参数为空");
			return false;
		}
		loger.info("加载rd_node_form数据开始");
		String strSql = " SELECT nf.node_pid,nf.form_of_way FROM rd_node_form nf ORDER BY nf.node_pid ";
		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = {nodeLayer};
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam , new ResultSetHandlerExt(){

			@Override
			public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
				Layer<RdNodeElement> layer = (Layer<RdNodeElement>)handerParams[0];
				RdNodeElement ne = null;
				ByteOpenHashSet nfList = new ByteOpenHashSet();
				long preNode = 0;
				// The form and name loaders group consecutive rows by NODE_PID, so they rely on
				// the ORDER BY in the query. Without it, a node whose rows are split would keep
				// only its last run of values, because each run replaces the previous set.
				long curNode = 0;
				while( rs.next()){
					curNode = rs.getLong("NODE_PID");
					// preNode starts at 0, so the first row never flushes an empty set. A NODE_PID
					// of 0 or less is never flushed mid-stream and merges into the next node's
					// set. For example, rows 5,5,7 give node 5 two forms and node 7 one.
					if( curNode != preNode && preNode > 0){
						ne = (RdNodeElement)layer.getByElementId(preNode);
						if( ne != null)
							ne.setFormSet(nfList);
						// A new set is created instead of clearing the old one, because the
						// previous node now holds a reference to that set.
						nfList = new ByteOpenHashSet();
					}
					nfList.add(rs.getByte("FORM_OF_WAY"));
					
					preNode = curNode;
				}
				// Flushes the last group, which the loop never reaches. On an empty result preNode
				// is still 0, so lookup is by id 0 and the empty set is attached only if such an
				// element exists.
				ne = (RdNodeElement)layer.getByElementId(preNode);
				if( ne != null)
					ne.setFormSet(nfList);
				
			}
			
		}, new Object[0]);
		
		loger.info("加载rd_node_form数据完成");
		return true;
		
	}
	
	
	private boolean loadNodeName(Layer<RdNodeElement> nodeLayer, Connection conn) throws SQLException {
		if (nodeLayer == null || conn == null) {
			loger.info("加载rd_node_name数据失败:参数为空");
			return false;
		}
		loger.info("加载rd_node_name数据开始");
		String strSql = " SELECT nn.node_pid,nn.name_id,nn.name_groupid,nn.lang_code, nn.name,nn.phonetic,nn.src_flag FROM rd_node_name nn ORDER BY nn.node_pid ";
		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = {nodeLayer};
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam , new ResultSetHandlerExt(){

			@Override
			public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
				Layer<RdNodeElement> layer = (Layer<RdNodeElement>)handerParams[0];
				RdNodeElement ne = null;
				LinkedList<Name> nameList = new LinkedList<Name>();
				long preNode = 0;
				long curNode = 0;
				while( rs.next()){
					curNode = rs.getLong("NODE_PID");
					// This uses the same grouping rule as the form loader: names attach to a node
					// only when NODE_PID changes, and an id of 0 or less is never flushed
					// mid-stream.
					if( curNode != preNode && preNode > 0){
						ne = (RdNodeElement)layer.getByElementId(preNode);
						if( ne != null)
							ne.setNames(nameList);
						// A fresh list is created because the finished list now belongs to the
						// previous node.
						nameList = new LinkedList<Name>();
					}
					Name aName = new Name();
					aName.setNameId(rs.getLong("NAME_ID"));
					aName.setNameGroupId(rs.getLong("NAME_GROUPID"));
					aName.setLangCode(rs.getString("LANG_CODE"));
					aName.setName(rs.getString("NAME"));
					aName.setNamePhonetic(rs.getString("PHONETIC"));
					aName.setSrcFlag(rs.getByte("SRC_FLAG"));
					nameList.add(aName);
					
					preNode = curNode;
					
				}
				
				// Flushes the final node's names after the loop ends.
				ne = (RdNodeElement)layer.getByElementId(preNode);
				if( ne != null)
					ne.setNames(nameList);
				
			}
			
		}, new Object[0]);
		
		loger.info("加载rd_node_name数据完成");
		return true;
		
	}

	
	
	/**
	 * 加载道路相关数据
	 */
	public boolean loadLinkData(Layer<RdLinkElement> linkLayer, Layer<RdNodeElement> nodeLayer, GdbModel gdbModel) {
		loger.info("加载道路link相关数据开始");
		Connection conn = null;
		JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(getSourceName());
		try
		{	
			loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName()+ "的数据库连接");
			conn = this.getConnection();
			loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName()+ "的数据库连接成功");
			if (conn == null)
				return false;
			// Links need nodeLayer to be loaded first so that start and end nodes resolve. The
			// form, name and limit steps then attach data to links that are already in linkLayer.
			if ( !this.loadLinkData(linkLayer, nodeLayer, conn)) {
				conn.close();
				return false;
			}
			if ( !this.loadRdLinkForm(linkLayer, conn)) {
				conn.close();
				return false;
			}
			if ( !this.loadRdLinkName(linkLayer, conn,gdbModel)) {
				conn.close();
				return false;
			}
			if ( !this.loadRdLinkLimit(linkLayer, conn)) {
				conn.close();
				return false;
			}
		}catch(SQLException se){
			loger.error("加载道路link图层数据失败",se);
			return false;
		}finally{
			try {
				if ( conn != null)
					conn.close();
			} catch (SQLException ase) {
			}
		}
		loger.info("加载道路link相关数据完成");
		return true;
	}

	private boolean loadLinkData(Layer<RdLinkElement> linkLayer, Layer<RdNodeElement> nodeLayer,Connection conn)
			throws SQLException {
		if (linkLayer == null || conn == null) {
			loger.info("加载rd_link数据失败: 参数为空");
			return false;
		}
		loger.info("加载rd_link数据开始");
		String strSql = " select LINK_PID, GEOMETRY,  \r\n" + 
				"\t\t\t\t\t\t  S_NODE_PID,  \r\n" + 
				"\t\t\t\t\t\t  E_NODE_PID, \r\n" + 
				"\t\t\t\t\t\t  KIND,  \r\n" + 
				"\t\t\t\t\t\t  DIRECT,\r\n" + 
				"\t\t\t\t\t\t  APP_INFO,\r\n" + 
				"\t\t\t\t\t\t  TOLL_INFO,\r\n" + 
				"\t\t\t\t\t\t  ROUTE_ADOPT,\r\n" + 
				"\t\t\t\t\t\t  MULTI_DIGITIZED,\r\n" + 
				"\t\t\t\t\t\t  DEVELOP_STATE,\r\n" + 
				"\t\t\t\t\t\t  IMI_CODE,\r\n" + 
				"\t\t\t\t\t\t  SPECIAL_TRAFFIC,\r\n" + 
				"\t\t\t\t\t\t  FUNCTION_CLASS,\r\n" + 
				"\t\t\t\t\t\t  URBAN,\r\n" + 
				"\t\t\t\t\t\t  PAVE_STATUS,\r\n" + 
				"\t\t\t\t\t\t  LANE_NUM,\r\n" + 
				"\t\t\t\t\t\t  LANE_LEFT,\r\n" + 
				"\t\t\t\t\t\t  LANE_RIGHT,\r\n" + 
				"\t\t\t\t\t\t  LANE_CLASS,\r\n" + 
				"\t\t\t\t\t\t  WIDTH,\r\n" + 
				"\t\t\t\t\t\t  IS_VIADUCT,\r\n" + 
				"\t\t\t\t\t\t  LEFT_REGION_ID,\r\n" + 
				"\t\t\t\t\t\t  RIGHT_REGION_ID,\r\n" + 
				"\t\t\t\t\t\t  LENGTH,\r\n" + 
				"\t\t\t\t\t\t  MESH_ID,\r\n" + 
				"\t\t\t\t\t\t  STREET_LIGHT,\r\n" + 
				"\t\t\t\t\t\t  PARKING_LOT,\r\n" + 
				"\t\t\t\t\t\t  ADAS_FLAG,\r\n" + 
				"\t\t\t\t\t\t  SIDEWALK_FLAG,\r\n" + 
				"\t\t\t\t\t\t  WALKSTAIR_FLAG,\r\n" + 
				"\t\t\t\t\t\t  EDIT_FLAG,MEMO, SRC_FLAG, DICI_TYPE, WALK_FLAG, DIGITAL_LEVEL, ONEWAY_MARK   \r\n" + 
				"  from rd_link ";
		
		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = {linkLayer, nodeLayer};
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam , new ResultSetHandlerExt(){

			@Override
			public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
				Layer<RdLinkElement> layer = (Layer<RdLinkElement>)handerParams[0];
				Layer<RdNodeElement> nodeLayer = (Layer<RdNodeElement>)handerParams[1];
				
				RdLinkElement link = null;
				RdNodeElement node = null;
				long nodePid = 0;
				while( rs.next()){
					link = new RdLinkElement();
					// Columns are read by position, so this order must match the select list
					// exactly, with 38 columns in all.
					link.setLinkPid(rs.getLong(1));
					link.setGeometry( getJavaGeometry((STRUCT)rs.getObject(2)));
					nodePid = rs.getLong(3);
					// Links are wired to nodes that are already in nodeLayer, so nodes must be
					// loaded before links. A missing node leaves the start or end node null, and
					// no relationship is registered for it.
					node = (RdNodeElement)nodeLayer.getByElementId( nodePid );
					if( node != null)
						node.registerRelationship(link);
					link.setStartNode( node );
					// Column 4 is E_NODE_PID. The same lookup repeats for the end node, and a
					// self-loop link registers with its node twice.
					nodePid = rs.getLong(4);
					node = (RdNodeElement)nodeLayer.getByElementId( nodePid );
					if( node != null)
						node.registerRelationship(link);
					link.setEndNode( node );
					link.setKind(rs.getByte(5));
					link.setDirect(rs.getByte(6));
					link.setAppInfo(rs.getByte(7));
					link.setTollInfo(rs.getByte(8));
					link.setRouteAdopt(rs.getByte(9));
					link.setMultiDigitized(rs.getByte(10));
					link.setDevelopState(rs.getByte(11));
					link.setImiCode(rs.getByte(12));
					link.setSpecialTraffic(rs.getByte(13));
					link.setFunctionClass(rs.getByte(14));
					link.setUrban(rs.getByte(15));
					link.setPaveStatus(rs.getByte(16));
					link.setLaneNum(rs.getByte(17));
					link.setLaneLeft(rs.getByte(18));
					link.setLaneRight(rs.getByte(19));
					link.setLaneClass(rs.getByte(20));
					link.setWidth(rs.getInt(21));
					link.setViaduct(rs.getByte(22));
					link.setLeftRegionId(rs.getLong(23));
					link.setRightRegionId(rs.getLong(24));
					link.setLength(rs.getDouble(25));
					link.setMeshId(rs.getInt(26));
					link.setStreetLight(rs.getByte(27));
					link.setParkingLot(rs.getByte(28));
					link.setAdasFlag(rs.getByte(29));
					link.setSideWalkFlag(rs.getByte(30));
					link.setWalkStairFlag(rs.getByte(31));
					link.setEditFlag(rs.getByte(32));
					link.setMemo(rs.getString(33));
					link.setSrcFlag(rs.getByte(34));
					link.setDiciType(rs.getByte(35));
					link.setWalkFlag(rs.getByte(36));
					link.setDigitalLevel(rs.getByte(37));
					link.setOneWayMark(rs.getByte(38));
					layer.add( link );
				}
				
			}
			
		}, new Object[0]);
		
		loger.info("加载rd_link数据完成");
		return true;
	}

	

	/**
	 * Returns null only when conn is null. Otherwise it returns the list built by the handler,
	 * which is empty when rd_name has no rows.
	 */
	private ObjectArrayList<RdName> loadRdNames(Connection conn) throws SQLException{
		loger.info("加载道路名数据开始");
		if( conn == null){
			loger.error("加载道路名数据失败, 参数Conn为空");
			return null;
		}
		String strSql = "  SELECT \r\n" + 
				"  NAME_ID ,\r\n" + 
				"  NAME_GROUPID,\r\n" + 
				"  LANG_CODE,\r\n" + 
				"  NAME,\r\n" + 
				"  NAME_PHONETIC,\r\n" + 
				"  SRC_FLAG,\r\n" + 
				"  ROAD_TYPE,\r\n" + 
				"  ADMIN_ID,\r\n" + 
				"  CODE_TYPE ,\r\n" + 
				"  ROUTE_ID FROM rd_name ";
		ObjectArrayList<RdName> nameList = null;
		
		QueryRunner runner = new QueryRunner();
		int fetchSize = 5000;
		
		nameList = (ObjectArrayList<RdName>)runner.query(conn, strSql, fetchSize, new ResultSetHandler<ObjectArrayList<RdName>>(){

			@Override
			public ObjectArrayList<RdName> handle(ResultSet rs) throws SQLException {
				ObjectArrayList<RdName> nameList = new ObjectArrayList<RdName>();
				while(rs.next()){
					RdName aName = new RdName();
					aName.setAdminId(rs.getInt("ADMIN_ID"));
					aName.setCodeType(rs.getByte("CODE_TYPE"));
					aName.setLangCode(rs.getString("LANG_CODE"));
					aName.setName(rs.getString("NAME"));
					aName.setNameId(rs.getLong("NAME_ID"));
					aName.setNameGroupId(rs.getLong("NAME_GROUPID"));
					aName.setNamePhonetic(rs.getString("NAME_PHONETIC"));
					aName.setRoadType(rs.getByte("ROAD_TYPE"));
					aName.setRouteId(rs.getLong("ROUTE_ID"));
					aName.setSrcFlag(rs.getByte("SRC_FLAG"));
					
					nameList.add(aName);
				}
				return nameList;
			}

			
		});
			
		loger.info("加载道路名数据完成");
		return nameList;
	}

	
}
