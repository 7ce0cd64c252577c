/*
 * Loads railway nodes, railway links and link names from database tables into map layers. Each
 * public entry point opens one connection, runs its private loaders in order on it, and closes it
 * in finally. It returns false when the connection is null, a loader refuses, or an SQLException
 * occurs. Links look up their end nodes in the node layer, so nodes should be loaded before links.
 * Link names are resolved through the road-name proxy of the map's RD_THEME. Rows are streamed
 * with a fetch size of 5000 through QueryRunner callbacks, which receive their layers through a
 * parameter array.
 */
package com.qualatra.navicop.common.model.gdb.rw;

import com.qualatra.navicop.common.dao.DataSourceMgr;
import com.qualatra.navicop.common.dao.JdbcAdapter;
import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.dao.QueryRunner;
import com.qualatra.navicop.common.dao.ResultSetHandlerExt;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.mapcontext.Map;
import com.qualatra.navicop.common.model.gdb.GdbModel;
import com.qualatra.navicop.common.model.gdb.road.RdName;
import com.qualatra.navicop.common.model.gdb.road.RdNameProxy;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

import oracle.sql.STRUCT;

/**
 * Uses getSourceName, getConnection, getJavaGeometry and loger from ObjectRelationalMapping.
 */
public final class RwThemeMapping extends ObjectRelationalMapping {

	/**
	 * The order matters: loadNodeMesh finds nodes by id, so the node layer must be filled first.
	 * An SQLException from getConnection or either loader is logged and becomes false, and errors
	 * from the closing call in finally are ignored.
	 */
	public boolean loadNodeData(Layer<RwNodeElement> nodeLayer) {
		Connection conn =  null;
		loger.info("加载铁路点相关数据开始");
		JdbcAdapter ja =  DataSourceMgr.getInstance().getDataSourceAdapter(getSourceName());
		try {
			loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接");
			conn = getConnection();
			loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接成功");
			
			if( conn == null)
				return false;
			if(!loadNodeData(nodeLayer, conn)){
				conn.close();
				return false;
			}
			if(!loadNodeMesh(nodeLayer, conn)){
				conn.close();
				return false;
			}
		}catch(SQLException se) {
			loger.info("加载铁路点相关数据失败:" + se.getMessage());
			return false;
		}finally{
			try {
				if(conn != null)
					conn.close();
			}catch(SQLException se){
				
			}
		}
		loger.info("加载铁路点相关数据完成");
		return true;
	}
	
	/**
	 * Adds one new RwNodeElement per RW_NODE row. It returns false only for null arguments, and
	 * query failures surface as SQLException to the caller.
	 */
	private boolean loadNodeData(Layer<RwNodeElement> nodeLayer, Connection conn) throws SQLException {
		if (nodeLayer == null || conn == null) {
			loger.error("加载RW_NODE数据失败: 参数为空");
			return false;
		}
		
		loger.info("加载RW_NODE数据开始");
		
		final String strSql = "SELECT NODE_PID, KIND, FORM, GEOMETRY, EDIT_FLAG"
				+ " FROM RW_NODE ORDER BY NODE_PID";
		
		QueryRunner runner = new QueryRunner();
		// The anonymous handler gets the layer back from handerParams[0] rather than through a
		// captured variable.
		final Object[] handlerParam = new Object[1];
		handlerParam[0] = nodeLayer;
		int fetchSize = 5000;
		
		runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt(){

			public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
				
				@SuppressWarnings("unchecked")
				Layer<RwNodeElement> layer = (Layer<RwNodeElement>)handerParams[0];
				RwNodeElement ne = null;
				
				// GEOMETRY (column 4) gives each node its shape.
				while (rs.next()) {
					ne = new RwNodeElement();
					ne.setId(rs.getLong(1));
					ne.setKind(rs.getByte(2));
					ne.setForm(rs.getByte(3));
					ne.setGeometry(getJavaGeometry((STRUCT)rs.getObject(4)));
					ne.setEditFlag(rs.getByte(5));
					layer.add(ne);
				}
			}
			
		}, new Object[0]);

		loger.info("加载RW_NODE数据完成");
		return true;
	}
	
	/**
	 * Because rows are sorted by NODE_PID, all meshes of a node arrive together and are gathered
	 * into one set per node.
	 */
	private boolean loadNodeMesh(Layer<RwNodeElement> nodeLayer, Connection conn) throws SQLException {
		if (nodeLayer == null || conn == null) {
			loger.info("加载RW_NODE_MESH数据失败:参数为空");
			return false;
		}
		
		loger.info("加载RW_NODE_MESH数据开始");
		
		final String strSql = " SELECT NODE_PID, MESH_ID FROM RW_NODE_MESH ORDER BY NODE_PID ";
		
		QueryRunner runner = new QueryRunner();
		final Object[] handlerParam = new Object[1];
		handlerParam[0] = nodeLayer;
		int fetchSize = 5000;
		
		runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt(){

			public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
				
				@SuppressWarnings("unchecked")
				Layer<RwNodeElement> layer = (Layer<RwNodeElement>)handerParams[0];
				RwNodeElement ne = null;
				IntOpenHashSet meshSet = new IntOpenHashSet();
				// preNode starts at 0, and the preNode > 0 check stops a flush before any row is
				// seen. For example, rows (7,101), (7,102), (9,200) work like this: at the third
				// row cur=9 differs from pre=7, so node 7 gets {101,102}, a new set starts, and
				// 200 goes into it.
				long preNode = 0, curNode = 0;
				
				while (rs.next()) {
					curNode = rs.getLong(1);
					if (curNode != preNode && preNode > 0) {
						ne = layer.getByElementId(preNode);
						if (ne != null)
							ne.setMeshSet(meshSet);
						
						// A fresh set is made instead of clearing the old one, because the old set
						// now belongs to the previous node.
						meshSet = new IntOpenHashSet();
					}
					
					meshSet.add(rs.getInt(2));
					preNode = curNode;
				}
				
				// The last group has no following row to trigger its flush, so it is assigned
				// here, giving node 9 the set {200} in the example. On an empty result preNode is
				// still 0, so id 0 is looked up with an empty set.
				ne = layer.getByElementId(preNode);
				if (ne != null)
					ne.setMeshSet(meshSet);
			}	
				
		}, new Object[0]);

		loger.info("加载RW_NODE_MESH数据完成");
		return true;
	}
	
	/**
	 * Link end nodes resolve only to elements already present in nodeLayer. Loading names needs
	 * the link layer to belong to a Map holding RD_THEME.
	 */
	public boolean loadLinkData(final Layer<RwLinkElement> linkLayer, final Layer<RwNodeElement> nodeLayer){
		
		loger.info("加载铁路link相关数据开始");
		Connection conn = null;
		JdbcAdapter ja =  DataSourceMgr.getInstance().getDataSourceAdapter(getSourceName());
		try {
			loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接");
			conn = getConnection();
			loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接成功");
			if(conn == null)
				return false;
			if(!loadLinkData(linkLayer, nodeLayer, conn)){
				conn.close();
				return false;
			}
			if(!loadRdLinkName(linkLayer, conn)){
				conn.close();
				return false;
			}
		}catch(SQLException se) {
			loger.info("加载铁路link图层数据失败:" + se.getMessage());
			return false;
		}finally{
			try{
				if(conn != null)
					conn.close();
			}catch(SQLException ase){
				
			}	
		}
		loger.info("加载铁路link相关数据完成");
		return true;
	}
	
	/**
	 * Adds one RwLinkElement per RW_LINK row and connects it to its start and end nodes.
	 */
	private boolean loadLinkData(Layer<RwLinkElement> linkLayer, Layer<RwNodeElement> nodeLayer, Connection conn) throws SQLException {
		if (linkLayer == null || conn == null) {
			loger.info("加载RW_LINK数据失败: 参数为空");
			return false;
		}
		
		loger.info("加载RW_LINK数据开始");
		
		final String strSql = "SELECT LINK_PID, FEATURE_PID, S_NODE_PID, E_NODE_PID, KIND, FORM, LENGTH, " +
						"GEOMETRY, MESH_ID, SCALE, DETAIL_FLAG, EDIT_FLAG FROM RW_LINK ORDER BY LINK_PID";
		
		QueryRunner runner = new QueryRunner();
		final Object[] handlerParam = new Object[2];
		handlerParam[0] = linkLayer;
		handlerParam[1] = nodeLayer;
		int fetchSize = 5000;
		
		runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt(){

			public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
				
				@SuppressWarnings("unchecked")
				Layer<RwLinkElement> layer = (Layer<RwLinkElement>)handerParams[0];
				@SuppressWarnings("unchecked")
				Layer<RwNodeElement> nodeLayer = (Layer<RwNodeElement>)handerParams[1];
				RwNodeElement node = null;
				RwLinkElement link = null;
				
				while (rs.next()) {
					link = new RwLinkElement();
					link.setId(rs.getLong(1));
					link.setFeatureId(rs.getLong(2));
					
					// Each end node found registers the link, which gives nodes back-references to
					// their links. If no node is found, the link keeps a null endpoint.
					node = nodeLayer.getByElementId(rs.getLong(3));
					if (node != null)
						node.registerRelationship(link);
					link.setSNode(node);
					
					node = nodeLayer.getByElementId(rs.getLong(4));
					if (node != null)
						node.registerRelationship(link);
					link.setENode(node);
					
					link.setKind(rs.getByte(5));
					link.setForm(rs.getByte(6));
					link.setLength(rs.getDouble(7));
					link.setGeometry(getJavaGeometry((STRUCT)rs.getObject(8)));
					link.setMeshId(rs.getInt(9));
					link.setScale(rs.getByte(10));
					link.setDetailFlag(rs.getByte(11));
					link.setEditFlag(rs.getByte(12));
					layer.add(link);
				}
			}
		}, new Object[0]);

		loger.info("加载RW_LINK数据完成");
		return true;
	}
	
	/**
	 * Resolves the names through map, RD_THEME, GdbModel and RdNameProxy. If any step is missing
	 * or the name list is empty, it returns false, and loadLinkData then returns false even though
	 * the links are already in the layer.
	 */
	private boolean loadRdLinkName(Layer<RwLinkElement> ly, Connection conn) throws SQLException {
		Map map = ly.getMap();
		if (map == null) {
			loger.error("加载铁路link道路名数据失败: 获取link图层所在Map失败");
			return false;
		}
		
		RoadTheme theme = (RoadTheme)map.getTheme("RD_THEME");
		if (theme == null) {
			loger.error("加载铁路link道路名数据失败: 获取link图层所在Theme失败");
			return false;
		}
		
		GdbModel gdbModel = (GdbModel)theme.getModel();
		if (gdbModel == null) {
			loger.error("加载铁路link道路名数据失败: 获取link图层所在GdbModel对象失败");
			return false;
		}
		
		RdNameProxy proxy = gdbModel.getRdNameProxy();
		if (proxy == null) {
			loger.error("加载铁路link道路名数据失败: 获取link图层所在GdbModel相关的道路名代理对象失败失败");
			return false;
		}
		
		ObjectArrayList<RdName> nameList = proxy.getNameList();
		if (nameList == null || nameList.size() == 0) {
			loger.error("道路名库数据为空");
			return false;
		}
		
		// Groups every road name by its name group id, so each RW_LINK_NAME row gets its whole
		// list in one lookup. Several names can share a group.
		Long2ObjectOpenHashMap<ObjectArrayList<RdName>> nameMap = new Long2ObjectOpenHashMap<ObjectArrayList<RdName>>();
		ObjectListIterator<RdName> iter = nameList.iterator();
		RdName name = null;
		while (iter.hasNext()) {
			name = iter.next();
			ObjectArrayList<RdName> list = nameMap.get(name.getNameGroupId());
			if (list == null) {
				list = new ObjectArrayList<RdName>();
				nameMap.put(name.getNameGroupId(), list);
			}
			
			list.add(name);
		}
		
		loger.info("加载RW_LINK_NAME数据开始");
		
		final String strSql = "SELECT LINK_PID, NAME_GROUPID, SRC_FLAG FROM RW_LINK_NAME ORDER BY LINK_PID";
		
		QueryRunner runner = new QueryRunner();
		final Object[] handlerParam = new Object[2];
		handlerParam[0] = ly;
		handlerParam[1] = nameMap;
		int fetchSize = 5000;
		
		// Uses the same grouping pattern as the mesh loader: consecutive rows with the same
		// LINK_PID form one list, kept in query order, which is set on the link when the id
		// changes and once more after the loop.
		runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt(){

			public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
				
				@SuppressWarnings("unchecked")
				Layer<RwLinkElement> layer = (Layer<RwLinkElement>)handerParams[0];
				@SuppressWarnings("unchecked")
				Long2ObjectOpenHashMap<ObjectArrayList<RdName>> nameMap = (Long2ObjectOpenHashMap<ObjectArrayList<RdName>>)handerParams[1];
				
				long preLink = 0, curLink = 0;
				RwLinkElement ft = null;
				RwLinkElement.RwLinkName ln;
				long nameGroupid = 0;
				LinkedList<RwLinkElement.RwLinkName> lnList = new LinkedList<RwLinkElement.RwLinkName>();
				while (rs.next()) {
					curLink = rs.getLong(1);
					if (curLink != preLink && preLink > 0) {
						ft = layer.getByElementId(preLink);
						if (ft != null)
							ft.setLinkNames(lnList);
						
						lnList = new LinkedList<RwLinkElement.RwLinkName>();
					}
					
					ln = new RwLinkElement.RwLinkName();
					nameGroupid = rs.getLong(2);
					ln.setNameGroupId(nameGroupid);
					// A group id missing from nameMap gives a null name list for this entry.
					ln.setNameList(nameMap.get(nameGroupid));
					ln.setSrcFlag(rs.getByte(3));
					
					lnList.add(ln);
					
					preLink = curLink;
				}
				
				ft = layer.getByElementId(preLink);
				if (ft != null)
					ft.setLinkNames(lnList);
			}	
				
		}, new Object[0]);

		loger.info("加载RW_LINK_NAME数据完成");
		
		// Clearing removes only the map entries. The lists already handed to RwLinkName objects
		// stay referenced by them.
		nameMap.clear();
		return true;
	}

}
