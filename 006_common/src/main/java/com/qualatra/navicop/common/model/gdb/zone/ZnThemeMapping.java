/*
 * Reads the zone node, link and face tables over JDBC into Layer objects, one element per parent
 * row. Each protected entry point opens its own connection, runs its queries in a set order and
 * then closes it; each query streams rows into a handler. Child tables are sorted by parent id, so
 * the handlers can group consecutive rows into one list and attach it to the parent element looked
 * up by id. Links reference node elements and faces reference link elements, so nodes must be
 * loaded before links and links before faces.
 */
package com.qualatra.navicop.common.model.gdb.zone;

import com.qualatra.navicop.common.dao.DataSourceMgr;
import com.qualatra.navicop.common.dao.JdbcAdapter;
import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.dao.QueryRunner;
import com.qualatra.navicop.common.dao.ResultSetHandlerExt;
import com.qualatra.navicop.common.mapcontext.Layer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.sql.STRUCT;

public class ZnThemeMapping extends ObjectRelationalMapping {
	
	/**
	 * Loads node rows first and mesh lists second, since the mesh pass finds nodes by id in the
	 * same layer. Returns false when no connection is obtained, a step reports failure or a query
	 * throws SQLException; the finally block closes the connection whenever one was obtained.
	 */
	protected boolean loadNodeLayer(Layer nodeLayer) {
		Connection conn = null;
		loger.info("开始加载ZONE面拓扑点相关数据");
		// The adapter is used here only to put the data source URL and user name into the log
		// lines.
		JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(getSourceName());
		try {
			loger.info("开始获取数据源IP为："+ ja.getUrl() + ",  userName为：" 
					+ ja.getUserName() + "的数据库连接");
			//获得成功数据库连接
			conn = this.getConnection();
			loger.info("获取数据源IP为："+ ja.getUrl() + ",  userName为：" 
					+ ja.getUserName() + "的数据库连接成功");
			if (conn == null) {
				return false;
			}
			
			if (!this.loadNodeData(nodeLayer, conn)) {
				conn.close();
				return false;
			}
			
			if(!this.loadNodeMeshData(nodeLayer, conn)) {
				conn.close();
				return false;
			}
		}catch(java.sql.SQLException se) {
			loger.info("加载ZONE面拓扑点相关数据失败:" + se.getMessage());
			return false;
		}finally {
			try {
				if(conn != null)
					conn.close();
			}catch(java.sql.SQLException se) {
				se.printStackTrace();
			}
		}
		loger.info("结束加载ZONE面拓扑点相关数据");
		return true;
	}
	
	private boolean loadNodeData(Layer nodeLayer, Connection conn) throws SQLException {
		if (nodeLayer == null || conn == null) {
			loger.error("加载ZONE_NODE数据失败: 参数为空");
			return false;
		}
		
		loger.info("开始加载ZONE_NODE数据");
		// Only attribute columns are read here. NODE_PID becomes the element id that later passes
		// use for lookups.
		String strSql = "SELECT NODE_PID, FORM, KIND, EDIT_FLAG FROM ZONE_NODE ORDER BY NODE_PID";
		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = {nodeLayer};
		// Each query passes 5000 to the runner as the fetch size, the number of rows fetched per
		// round trip to the database.
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
			
			@Override
			public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
				// The handler gets its target layer at index 0 of the parameter array passed to
				// query.
				Layer layer = (Layer) handerParams[0];
				ZnNodeElement ne = null;
				while(rs.next()) {
					ne = new ZnNodeElement();
					ne.setId(rs.getLong(1));
					ne.setForm(rs.getByte(2));
					ne.setKind(rs.getByte(3));
					ne.setEditFlag(rs.getByte(4));
					layer.add(ne);
				}
				
			}
		});
		loger.info("结束加载ZONE_NODE数据");
		return true;
	}
	
	private boolean loadNodeMeshData(Layer nodeLayer, Connection conn) throws SQLException {
		if (nodeLayer == null || conn == null) {
			loger.error("加载ZONE_NODE_MESH数据失败: 参数为空");
			return false;
		}
		
		loger.info("开始加载ZONE_NODE_MESH数据");
		// The ORDER BY keeps each node's rows together and its mesh ids ascending, which the
		// grouping below needs: a node whose rows were split would have its first list replaced by
		// a later one.
		String strSql = "SELECT NODE_PID, MESH_ID FROM ZONE_NODE_MESH ORDER BY NODE_PID, MESH_ID";
		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = {nodeLayer};
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
			
			@Override
			public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
				Layer layer = (Layer)handerParams[0];
				List<Integer> tempList = new ArrayList<Integer>();
				long preNode = 0;
				long currNode = 0;
				// An empty table returns at once. A mesh row whose node is not in the layer gets a
				// null lookup and throws on the cast call.
				if (!rs.next()) {
					return;
				}
				// Grouping example: rows (7,100), (7,101), (9,200) start the list [100] for node 7
				// and append 101. On node 9 the code attaches [100, 101] to node 7 and starts
				// [200]; the call after the loop attaches [200] to node 9.
				tempList.add(new Integer(rs.getInt(2)));
				currNode = rs.getLong(1);
				preNode = currNode;
				// With a single row the loop never runs, and currNode still holds that row's node
				// id for the final attach.
				while(rs.next()) {
					currNode = rs.getLong(1);
					if (currNode != preNode) {
						((ZnNodeElement)layer.getByElementId(preNode)).setMeshArray(tempList);
						preNode = currNode;
						// A fresh list for each node keeps each element's mesh array separate from
						// the next node's.
						tempList = new ArrayList<Integer>();
					}
					tempList.add(new Integer(rs.getInt(2)));
				}
				((ZnNodeElement)layer.getByElementId(currNode)).setMeshArray(tempList);
			}
		});
		loger.info("结束加载ZONE_NODE_MESH数据");
		return true;
	}
	
	/**
	 * Link rows must be loaded before kinds and meshes, because those passes look links up by id.
	 * All three passes run on one connection and report failure the same way loadNodeLayer does.
	 */
	protected boolean loadLinkLayer(Layer linkLayer, Layer nodeLayer) {
		loger.info("开始加载ZONE面组成LINK相关数据");
		Connection conn = null;
		JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(getSourceName());
		try {
			loger.info("开始获取数据源IP为："+ ja.getUrl() + ",  userName为：" 
					+ ja.getUserName() + "的数据库连接");
			//获得成功数据库连接
			conn = this.getConnection();
			loger.info("获取数据源IP为："+ ja.getUrl() + ",  userName为：" 
					+ ja.getUserName() + "的数据库连接成功");
			if (conn == null) {
				return false;
			}
			
			if (!this.loadLinkData(linkLayer, nodeLayer, conn)) {
				conn.close();
				return false;
			}
			
			if (!this.loadLinkKindData(linkLayer, conn)) {
				conn.close();
				return false;
			}
			
			if (!loadLinkMeshData(linkLayer, conn)) {
				conn.close();
				return false;
			}
			
		}catch(java.sql.SQLException se) {
			loger.info("加载ZONE面组成LINK相关数据失败:" + se.getMessage());
			return false;
		}finally {
			try {
				if(conn != null)
					conn.close();
			}catch(java.sql.SQLException se) {
				se.printStackTrace();
			}
		}
		loger.info("结束加载ZONE面组成LINK相关数据");
		return true;
	}
	
	private boolean loadLinkData(Layer linkLayer, Layer nodeLayer,Connection conn) throws SQLException {
		if (linkLayer == null || conn == null) {
			loger.info("加载ZONE_LINK数据失败: 参数为空");
			return false;
		}
		
		loger.info("开始加载ZONE_LINK数据");
		String strSql = "SELECT LINK_PID, S_NODE_PID, E_NODE_PID, GEOMETRY, LENGTH, SCALE, " +
				"EDIT_FLAG FROM ZONE_LINK ORDER BY LINK_PID";
		QueryRunner runner = new QueryRunner();
		// Index 0 is the layer being filled, and index 1 is the node layer used to resolve the end
		// node ids.
		Object[] handlerParam = {linkLayer, nodeLayer};
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
			
			@Override
			public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
				Layer layer = (Layer) handerParams[0];
				Layer nodeLayer = (Layer) handerParams[1];
				ZnLinkElement link = null;
				while(rs.next()) {
					link = new ZnLinkElement();
					link.setId(rs.getLong(1));		//LINK_PID
					// S_NODE_PID and E_NODE_PID are replaced by the elements the node layer
					// returns for them, so the node layer must already be complete.
					link.setSNode((ZnNodeElement)nodeLayer.getByElementId(rs.getLong(2)));
					link.setENode((ZnNodeElement)nodeLayer.getByElementId(rs.getLong(3)));
					// GEOMETRY arrives as an Oracle STRUCT and is converted by the inherited
					// getJavaGeometry.
					link.setGeometry(getJavaGeometry(((STRUCT)rs.getObject(4))));
					link.setLength(rs.getDouble(5));
					link.setScale(rs.getByte(6));
					link.setEditFlag(rs.getByte(7));
					layer.add(link);
				}
			}
		});
		loger.info("结束加载ZONE_LINK数据");
		return true;
	}

	private boolean loadLinkKindData(Layer linkLayer, Connection conn) throws SQLException {
		if(linkLayer == null || conn == null) {
			loger.error("加载ZONE_LINK_KIND数据失败: 参数为空");
			return false;
		}
		
		loger.info("开始加载ZONE_LINK_KIND数据");
		// Sorting by LINK_PID groups each link's kinds for the same flush-on-change loop used for
		// node meshes, and sorting by KIND fixes their order within the list.
		String strSql = "SELECT LINK_PID, KIND, FORM FROM ZONE_LINK_KIND ORDER BY " +
				"LINK_PID, KIND";
		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = {linkLayer};
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
			
			@Override
			public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
				Layer layer = (Layer) handerParams[0];
				List<Integer[]> tempList = new ArrayList<Integer[]>();
				long preLink = 0;
				long curLink = 0;
				// An empty ZONE_LINK_KIND table returns at once.
				if (!rs.next()) {
					return;
				}
				// Both columns are read as bytes and boxed, giving pairs such as {2, 1} for KIND 2
				// and FORM 1.
				tempList.add(new Integer[] {new Integer(rs.getByte(2)), new Integer(rs.getByte(3))});		//KIND和FORM
				curLink = rs.getLong(1);
				preLink = curLink;
				while(rs.next()) {
					curLink = rs.getLong(1);
					if (curLink != preLink) {
						((ZnLinkElement)layer.getByElementId(preLink)).setKindArray(tempList);
						preLink = curLink;
						tempList = new ArrayList<Integer[]>();
					}
					tempList.add(new Integer[] {new Integer(rs.getByte(2)), new Integer(rs.getByte(3))});
				}
				((ZnLinkElement)layer.getByElementId(curLink)).setKindArray(tempList);
			}
		});
		loger.info("结束加载ZONE_LINK_KIND数据");
		return true;
	}
	
	private boolean loadLinkMeshData(Layer linkLayer, Connection conn) throws SQLException {
		if(linkLayer == null || conn == null) {
			loger.error("加载ZONE_LINK_MESH数据失败: 参数为空");
			return false;
		}
		
		loger.info("开始加载ZONE_LINK_MESH数据");
		// Uses the same grouping as the node mesh pass, keyed by LINK_PID, and attaches ascending
		// mesh id lists to link elements.
		String strSql = "SELECT LINK_PID, MESH_ID FROM ZONE_LINK_MESH ORDER BY " +
				"LINK_PID, MESH_ID";
		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = {linkLayer};
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
			
			@Override
			public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
				Layer layer = (Layer)handerParams[0];
				List<Integer> tempList = new ArrayList<Integer>();
				long preLink = 0;
				long curLink = 0;
				if (!rs.next()) {
					return;
				}
				tempList.add(new Integer(rs.getInt(2)));
				curLink = rs.getLong(1);
				preLink = curLink;
				while(rs.next()) {
					curLink = rs.getLong(1);
					if (curLink != preLink) {
						((ZnLinkElement)layer.getByElementId(preLink)).setMeshArray(tempList);
						preLink = curLink;
						tempList = new ArrayList<Integer>();
					}
					tempList.add(new Integer(rs.getInt(2)));
				}
				((ZnLinkElement)layer.getByElementId(curLink)).setMeshArray(tempList);
			}
		});
		loger.info("结束加载ZONE_LINK_MESH数据");
		return true;
		
	}
	
	/**
	 * Face rows are loaded before their topology, because the topology pass looks faces up by id.
	 * Link references come from the link layer passed in, which must be complete.
	 */
	protected boolean loadFaceLayer(Layer faceLayer, Layer linkLayer) {
		loger.info("开始加载ZONE面相关数据");
		Connection conn = null;
		JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(getSourceName());
		try {
			loger.info("开始获取数据源IP为："+ ja.getUrl() + ",  userName为：" 
					+ ja.getUserName() + "的数据库连接");
			//获得成功数据库连接
			conn = this.getConnection();
			loger.info("获取数据源IP为："+ ja.getUrl() + ",  userName为：" 
					+ ja.getUserName() + "的数据库连接成功");
			if (conn == null) {
				return false;
			}
			
			if (!this.loadFaceData(faceLayer, conn)) {
				conn.close();
				return false;
			}
			
			if (!this.loadFaceTopoData(faceLayer, linkLayer, conn)) {
				conn.close();
				return false;
			}
			
		}catch(java.sql.SQLException se) {
			loger.info("加载ZONE面相关数据失败:" + se.getMessage());
			return false;
		}finally {
			try {
				if(conn != null)
					conn.close();
			}catch(java.sql.SQLException se) {
				se.printStackTrace();
			}
		}
		loger.info("结束加载ZONE面相关数据");
		return true;
	}
	
	private boolean loadFaceData(Layer faceLayer, Connection conn) throws SQLException {
		if (faceLayer == null || conn == null) {
			loger.info("加载ZONE_FACE数据失败: 参数为空");
			return false;
		}
		
		loger.info("开始加载ZONE_FACE数据");
		// Each face row carries a single MESH_ID column rather than a child mesh table as links
		// and nodes have.
		String strSql = "SELECT FACE_PID, REGION_ID, GEOMETRY, AREA, PERIMETER, MESH_ID, " +
				"EDIT_FLAG FROM ZONE_FACE ORDER BY FACE_PID";
		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = {faceLayer};
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
			
			@Override
			public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
				Layer layer = (Layer) handerParams[0];
				ZnFaceElement face = null;
				while(rs.next()) {
					face = new ZnFaceElement();
					face.setId(rs.getLong(1));
					face.setRegionId(rs.getLong(2));
					face.setGeometry(getJavaGeometry((STRUCT)rs.getObject(3)));
					face.setArea(rs.getDouble(4));
					face.setPerimeter(rs.getDouble(5));
					face.setMeshId(rs.getInt(6));
					face.setEditFlag(rs.getByte(7));
					layer.add(face);
				}
			}
		});
		loger.info("结束加载ZONE_FACE数据");
		return true;
	}
	
	private boolean loadFaceTopoData(Layer faceLayer, Layer linkLayer, Connection conn) throws SQLException {
		if(linkLayer == null || conn == null) {
			loger.info("加载ZONE_FACE_TOPO数据失败: 参数为空");
			return false;
		}
		
		loger.info("开始加载ZONE_FACE_TOPO数据");
		// Ordering by FACE_PID and then SEQ_NUM keeps each face's rows together and places its
		// links in sequence order within the list.
		String strSql = "SELECT FACE_PID, SEQ_NUM, LINK_PID FROM ZONE_FACE_TOPO " +
				"ORDER BY FACE_PID, SEQ_NUM";
		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = {faceLayer, linkLayer};
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
			
			@Override
			public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
				Layer faceLayer = (Layer)handerParams[0];
				Layer linkLayer = (Layer)handerParams[1];
				ZnFaceTopo topo = null;
				long currFace = 0;
				long preFace = 0;
				ObjectArrayList<ZnFaceTopo> tempTopoList = null;
				// An empty ZONE_FACE_TOPO table returns at once.
				if (!rs.next()) {
					return;
				}
				// Each topology row keeps the face id, its sequence number and the link element
				// found for LINK_PID.
				topo = new ZnFaceTopo();
				currFace = rs.getLong(1);
				topo.setFacePid(currFace);
				topo.setSeqNum(rs.getInt(2));
				topo.setZnLink((ZnLinkElement)linkLayer.getByElementId(rs.getLong(3)));
				tempTopoList = new ObjectArrayList<ZnFaceTopo>();
				tempTopoList.add(topo);
				preFace = currFace;
				while(rs.next()) {
					topo = new ZnFaceTopo();
					currFace = rs.getLong(1);
					topo.setFacePid(currFace);
					topo.setSeqNum(rs.getInt(2));
					topo.setZnLink((ZnLinkElement)linkLayer.getByElementId(rs.getLong(3)));
					// The new row's topo is built before the face check but is added only after
					// the flush, so it lands in the new face's list. Example: rows (F1,1,L5),
					// (F1,2,L6), (F2,1,L7) give F1 the list [L5, L6] when the third row is read,
					// and the call after the loop gives F2 the list [L7].
					if (preFace != currFace) {
						((ZnFaceElement)faceLayer.getByElementId(preFace)).setFaceTopoList(tempTopoList);
						preFace = currFace;
						tempTopoList = new ObjectArrayList<ZnFaceTopo>();
					}
					tempTopoList.add(topo);
				}
				((ZnFaceElement)faceLayer.getByElementId(currFace)).setFaceTopoList(tempTopoList);
			}
		});
		loger.info("结束加载ZONE_FACE_TOPO数据");
		return true;
	}
}
