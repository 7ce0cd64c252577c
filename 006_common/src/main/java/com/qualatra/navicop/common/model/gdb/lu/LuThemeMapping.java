/*
 * Loads land-use topology from Oracle tables into in-memory Layer objects: nodes, links and faces,
 * with their mesh, kind, name and boundary details. Each protected entry point opens one
 * connection, runs its table loaders in a fixed order and closes the connection in finally. Each
 * loader streams rows through QueryRunner to an anonymous ResultSetHandlerExt. The detail loaders
 * group rows by parent id and attach each group to an element already in the layer, so the main
 * table of a layer must load before its detail tables. Links resolve nodes, and face boundaries
 * resolve links, so the node and link layers must be filled before the link and face loaders that
 * use them.
 */
package com.qualatra.navicop.common.model.gdb.lu;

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

/**
 * 专题功能表(拓扑信息)
 * 
 *
 */

public class LuThemeMapping extends ObjectRelationalMapping {

	/**
	 * Fills nodeLayer in two steps on one connection: LU_NODE rows first, then LU_NODE_MESH. The
	 * second step looks up each node by id in the same layer, so it depends on the first step
	 * having run. Returns true only when both steps return true and no SQLException is thrown.
	 */
	protected boolean loadNodeLayer(Layer nodeLayer) {

		Connection conn = null;

		loger.info("开始加载土地利用拓扑点相关数据");
		// The adapter is used here only to put the data source URL and user name into the log
		// lines.
		JdbcAdapter ja = DataSourceMgr.getInstance().
			getDataSourceAdapter(this.getSourceName());
		try {
			loger.info("开始获取数据源IP为：" +ja.getUrl() 
					+",  userName为：" + ja.getUserName() + "的数据库连接");
			conn = this.getConnection();
			loger.info("获取数据源IP为：" + ja.getUrl() + 
					",  userName为：" + ja.getUserName() + "的数据库连接成功");
			// With no connection nothing is loaded; finally sees a null conn and skips the close.
			if (conn == null) {
				return false;
			}
			// A false result closes the connection early, and finally closes it again; under JDBC,
			// closing an already closed Connection has no effect.
			if (!(loadNodeData(nodeLayer, conn))) {
				conn.close();
				return false;
			}
			if (!(loadNodeMeshData(nodeLayer, conn))) {
				conn.close();
				return false;
			}
		} catch (SQLException se) {
			loger.info("加载土地利用拓扑点相关数据失败:" + se.getMessage());
			return false;
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException se) {
				se.printStackTrace();
			}
		}
		loger.info("结束加载土地利用拓扑点相关数据");
		return true;
	}

	/**
	 * 加载LU_NODE表数据
	 * @param nodeLayer       Node要素图层
	 * @param conn            数据库连接Connection
	 * @return boolean 操作是否成功
	 * @throws SQLException
	 */
	@SuppressWarnings("rawtypes")
	private boolean loadNodeData(Layer nodeLayer, Connection conn)
			throws SQLException {
		// Returns false only for a null layer or connection; otherwise the result is true or an
		// SQLException.
		if (nodeLayer == null || conn == null) {
			loger.error("加载LU_NODE数据失败: 参数为空");
			return false;
		}
		loger.info("开始加载LU_NODE数据");

		// 第一步：加载LU_NODE表数据
		String strSql = 
			"SELECT NODE_PID, FORM, EDIT_FLAG FROM LU_NODE " +
			"ORDER BY NODE_PID";
		// The handler reads its layer from handerParams[0], so handlerParam must hold the node
		// layer at that index.
		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = new Object[]{nodeLayer};
		int fetchSize = 5000;
		ResultSetHandlerExt handler = new ResultSetHandlerExt() {
			@SuppressWarnings("unchecked")
			public void handle(ResultSet rs, Object[] handerParams)
					throws SQLException {
				Layer layer = (Layer)handerParams[0];
				LuNodeElement ne = null;
				while (rs.next()) {
					ne = new LuNodeElement();
					// Column indexes follow the SELECT list: 1 NODE_PID, 2 FORM, 3 EDIT_FLAG.
					// Under JDBC, getByte returns 0 for SQL NULL.
					ne.setId(rs.getLong(1));
					ne.setForm(rs.getByte(2));
					ne.setEditFlag(rs.getByte(3));
					layer.add(ne);
				}
			}
		};
		runner.query(conn, strSql, fetchSize, handlerParam, handler, new Object[0]);

		loger.info("结束加载LU_NODE数据");
		return true;
	}

	/**
	 * 加载LU_NODE_MESH数据
	 * @param nodeLayer Node要素图层
	 * @param conn 数据库连接Connection
	 * @return boolean 操作是否成功
	 */
	@SuppressWarnings("rawtypes")
	private boolean loadNodeMeshData(Layer nodeLayer, Connection conn)
			throws SQLException {

		// Same contract as loadNodeData: false only for null arguments.
		if (nodeLayer == null || conn == null) {
			loger.error("加载LU_NODE_MESH数据失败: 参数为空");
			return false;
		}
		
		loger.info("开始加载LU_NODE_MESH数据");
		// ORDER BY NODE_PID keeps all meshes of a node contiguous, which the grouping below
		// depends on; MESH_ID as the second key sorts each node's list ascending.
		String strSql = "SELECT NODE_PID, MESH_ID FROM LU_NODE_MESH " +
				"ORDER BY NODE_PID, MESH_ID";
		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = new Object[]{nodeLayer};
		int fetchSize = 5000;
		ResultSetHandlerExt handler = new ResultSetHandlerExt() {
			@SuppressWarnings("unchecked")
			public void handle(ResultSet rs, Object[] handerParams)
					throws SQLException {

				Layer layer = (Layer)handerParams[0];

				// Example: rows (10,1), (10,2), (11,5). The first row starts the list [1] with
				// preNode 10. Row (10,2) extends it to [1,2]. Row (11,5) changes the node, so node
				// 10 gets [1,2] and a new list [5] begins. After the loop, node 11 gets [5].
				List<Integer> tempList = new ArrayList<Integer>();
				// Both values are overwritten from the first row before they are compared, so the
				// starting 0 is never used as an id.
				long preNode = 0;
				long currNode = 0;
				// An empty LU_NODE_MESH result returns here without attaching any mesh list.
				if (!rs.next()) {
					return;
				}
				tempList.add(new Integer(rs.getInt(2)));
				currNode = rs.getLong(1);
				preNode = currNode;
				while (rs.next()) {
					currNode = rs.getLong(1);
					if (currNode != preNode) {
						((LuNodeElement)layer.getByElementId(preNode)).setMeshArray(tempList);
						preNode = currNode;
						// Each node gets its own new list, so no two nodes share a list object.
						tempList = new ArrayList<Integer>();
					}
					tempList.add(new Integer(rs.getInt(2)));
				}
				((LuNodeElement)layer.getByElementId(currNode)).setMeshArray(tempList);
			}
		};
		runner.query(conn, strSql, fetchSize, handlerParam, handler, new Object[0]);

		loger.info("结束加载LU_NODE_MESH数据");
		return true;
	}

	/**
	 * Fills linkLayer from LU_LINK, then LU_LINK_KIND, then LU_LINK_MESH on one connection.
	 * nodeLayer is only read here, to resolve each link's start and end node, so loadNodeLayer has
	 * to run first. The kind and mesh steps look up links added by the first step.
	 */
	protected boolean loadLinkLayer(Layer linkLayer, Layer nodeLayer) {
		loger.info("开始加载土地利用面拓扑中LINK相关数据");
		Connection conn = null;
		JdbcAdapter ja = DataSourceMgr.getInstance().
			getDataSourceAdapter(this.getSourceName());
		try {
			loger.info("开始获取数据源IP为：" +ja.getUrl() 
					+",  userName为：" + ja.getUserName() + "的数据库连接");
			conn = this.getConnection();
			loger.info("获取数据源IP为：" + ja.getUrl() + 
					",  userName为：" + ja.getUserName() + "的数据库连接成功");
			if (conn == null) {
				return false;
			}
			// Stops at the first step that returns false; the later steps are then skipped.
			if (!(loadLinkData(linkLayer, nodeLayer, conn))) {
				conn.close();
				return false;
			}
			if (!(loadLinkKindData(linkLayer, conn))) {
				conn.close();
				return false;
			}
			if (!(loadLinkMeshData(linkLayer, conn))) {
				conn.close();
				return false;
			}
		} catch (SQLException se) {
			loger.info("加载土地利用面拓扑中LINK相关数据失败:" + se.getMessage());
			return false;
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException se) {
				se.printStackTrace();
			}
		}
		loger.info("结束加载土地利用面拓扑中LINK相关数据");
		return true;

	}

	/**
	 * 加载LU_LINK表数据
	 * @param linkLayer LINK要素图层
	 * @param nodeLayer Node要素图层
	 * @param conn 数据库连接Connection
	 * @return boolean 操作是否成功
	 * @throws SQLException
	 */
	@SuppressWarnings("rawtypes")
	private boolean loadLinkData(Layer linkLayer, Layer nodeLayer, Connection conn)
			throws SQLException {
		// Only linkLayer and conn are checked before loading.
		if (linkLayer == null || conn == null) {
			loger.info("加载LU_LINK数据失败: 参数为空");
			return false;
		}
		loger.info("开始加载LU_LINK数据");
		String strSql =
			"SELECT LINK_PID, S_NODE_PID, E_NODE_PID, GEOMETRY, LENGTH, EDIT_FLAG " +
			"FROM LU_LINK ORDER BY LINK_PID";
		QueryRunner runner = new QueryRunner();
		// The order matters: the handler reads the link layer at index 0 and the node layer at
		// index 1.
		Object[] handlerParam = new Object[]{linkLayer, nodeLayer};
		int fetchSize = 5000;
		ResultSetHandlerExt handler = new ResultSetHandlerExt() {
			@SuppressWarnings("unchecked")
			public void handle(ResultSet rs, Object[] handerParams)
					throws SQLException {
				Layer layer = (Layer)handerParams[0];
				Layer nodeLayer = (Layer)handerParams[1];
				LuLinkElement link = null;
				while (rs.next()) {
					link = new LuLinkElement();
					link.setId(rs.getLong(1));
					// Start and end nodes are stored as references to elements in nodeLayer, found
					// by S_NODE_PID and E_NODE_PID.
					link.setSNode((LuNodeElement)nodeLayer.getByElementId(rs.getLong(2)));
					link.setENode((LuNodeElement)nodeLayer.getByElementId(rs.getLong(3)));
					// GEOMETRY comes back as an Oracle STRUCT and is converted by the inherited
					// getJavaGeometry.
					link.setGeometry(
						getJavaGeometry((STRUCT)rs.getObject(4)));
					link.setLength(rs.getDouble(5));
					link.setEditFlag(rs.getByte(6));
					layer.add(link);
				}
			}
		};
		runner.query(conn, strSql, fetchSize, handlerParam, handler, new Object[0]);

		loger.info("结束加载LU_LINK数据");
		return true;
	}

	/**
	 * 加载LU_LINK_KIND表数据
	 * @param linkLayer LINK要素图层专题
	 * @param conn 数据库连接Connection
	 * @return boolean 操作是否成功
	 */
	@SuppressWarnings("rawtypes")
	private boolean loadLinkKindData(Layer linkLayer, Connection conn)
			throws SQLException {
		if (linkLayer == null || conn == null) {
			loger.error("加载LU_LINK_KIND数据失败: 参数为空");
			return false;
		}
		loger.info("开始加载LU_LINK_KIND数据");
		String strSql =
			"SELECT LINK_PID, KIND FROM LU_LINK_KIND " +
			"ORDER BY LINK_PID, KIND";
		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = new Object[]{linkLayer};
		int fetchSize = 5000;
		ResultSetHandlerExt handler = new ResultSetHandlerExt() {
			@SuppressWarnings("unchecked")
			public void handle(ResultSet rs, Object[] handerParams)
					throws SQLException {
				Layer layer = (Layer)handerParams[0];
				List<Integer> tempList = new ArrayList<Integer>();
				long preLink = 0;
				long curLink = 0;
				// Same grouping as the mesh loaders: an empty LU_LINK_KIND result returns at
				// once, and the ORDER BY LINK_PID keeps each link's kinds contiguous.
				if (!rs.next()) {
					return;
				}
				// KIND is read with getByte and then boxed into an Integer, so the stored kind
				// values are byte-width numbers.
				tempList.add(new Integer(rs.getByte(2)));
				curLink = rs.getLong(1);
				preLink = curLink;
				while (rs.next()) {
					curLink = rs.getLong(1);
					// A new LINK_PID closes the group: the finished list goes to the previous link
					// before a new list starts. The last group is attached after the loop ends.
					if (curLink != preLink) {
						((LuLinkElement)layer.getByElementId(preLink)).setKindArray(tempList);
						preLink = curLink;
						tempList = new ArrayList<Integer>();
					}
					tempList.add(new Integer(rs.getByte(2)));
				}
				((LuLinkElement)layer.getByElementId(curLink)).setKindArray(tempList);
			}
		};
		runner.query(conn, strSql, fetchSize, handlerParam, handler, new Object[0]);
		loger.info("结束加载LU_LINK_KIND数据");
		return true;
	}

	/**
	 * 加载LU_LINK_MESH数据
	 * @param linkLayer LINK要素图层
	 * @param conn 数据库连接Connection
	 * @return boolean 操作是否成功
	 */
	@SuppressWarnings("rawtypes")
	private boolean loadLinkMeshData(Layer linkLayer, Connection conn)
			throws SQLException {
		if (linkLayer == null || conn == null) {
			loger.error("加载LU_LINK_MESH数据失败: 参数为空");
			return false;
		}
		loger.info("开始加载LU_LINK_MESH数据");
		String strSql = "SELECT LINK_PID, MESH_ID FROM LU_LINK_MESH " +
				"ORDER BY LINK_PID, MESH_ID";
		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = new Object[]{linkLayer};
		int fetchSize = 5000;
		ResultSetHandlerExt handler = new ResultSetHandlerExt() {
			@SuppressWarnings("unchecked")
			public void handle(ResultSet rs, Object[] handerParams)
					throws SQLException {

				Layer layer = (Layer)handerParams[0];

				List<Integer> tempList = new ArrayList<Integer>();
				long preLink = 0;
				long curLink = 0;
				// An empty LU_LINK_MESH result returns at once; ordering by
				// LINK_PID keeps each link's meshes together.
				if (!rs.next()) {
					return;
				}
				tempList.add(new Integer(rs.getInt(2)));
				curLink = rs.getLong(1);
				preLink = curLink;
				while (rs.next()) {
					curLink = rs.getLong(1);
					// A change of link hands the collected list to preLink, and the current row
					// then starts a new list.
					if (curLink != preLink) {
						((LuLinkElement)layer.getByElementId(preLink)).setMeshArray(tempList);
						preLink = curLink;
						tempList = new ArrayList<Integer>();
					}
					tempList.add(new Integer(rs.getInt(2)));
				}
				((LuLinkElement)layer.getByElementId(curLink)).setMeshArray(tempList);
			}
		};
		runner.query(conn, strSql, fetchSize, handlerParam, handler, new Object[0]);

		loger.info("结束加载LU_LINK_MESH数据");
		return true;
	}

	/**
	 * Fills faceLayer from LU_FACE, then LU_FACE_TOPO, then LU_FACE_NAME on one connection. The
	 * topology step resolves links through linkLayer, so loadLinkLayer has to run first. The
	 * topology and name steps look up faces added by the first step.
	 */
	protected boolean loadFaceLayer(Layer faceLayer, Layer linkLayer) {

		loger.info("开始加载土地利用面相关数据");
		Connection conn = null;
		JdbcAdapter ja = DataSourceMgr.getInstance().
			getDataSourceAdapter(this.getSourceName());
		try {
			loger.info("开始获取数据源IP为：" + ja.getUrl() 
					+",  userName为：" + ja.getUserName() + "的数据库连接");
			conn = this.getConnection();
			loger.info("获取数据源IP为：" + ja.getUrl() + 
					",  userName为：" + ja.getUserName() + "的数据库连接成功");
			if (conn == null) {
				return false;
			}
			if (!(loadFaceData(faceLayer, conn))) {
				conn.close();
				return false;
			}
			// Runs before the name step; both depend only on the faces loaded just above, not on
			// each other.
			if (!(loadFaceTopoData(faceLayer, linkLayer,conn))) {
				conn.close();
				return false;
			}
			if (!(loadFaceNameData(faceLayer, conn))) {
				conn.close();
				return false;
			}
		} catch (SQLException se) {
			loger.info("加载土地利用面相关数据失败:" + se.getMessage());
			return false;
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException se) {
				se.printStackTrace();
			}
		}
		loger.info("结束加载土地利用面相关数据");
		return true;
	}

	/**
	 * 加载LU_FACE表数据
	 * @param faceLayer     面要素图层
	 * @param conn          数据库连接Connection
	 * @return boolean 操作是否成功
	 * @throws SQLException
	 */
	@SuppressWarnings("rawtypes")
	private boolean loadFaceData(Layer faceLayer,Connection conn)
			throws SQLException {
		if (faceLayer == null || conn == null) {
			loger.info("加载LU_FACE数据失败: 参数为空");
			return false;
		}
		loger.info("开始加载LU_FACE数据");
		// Column order: 1 FACE_PID, 2 FEATURE_PID, 3 GEOMETRY, 4 KIND, 5 AREA, 6 PERIMETER, 7
		// MESH_ID, 8 EDIT_FLAG.
		String strSql =
			"SELECT FACE_PID, FEATURE_PID, GEOMETRY, KIND, AREA, "
			+ "PERIMETER, MESH_ID, EDIT_FLAG " +
			"FROM LU_FACE ORDER BY FACE_PID";
		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = new Object[]{faceLayer};
		int fetchSize = 5000;
		ResultSetHandlerExt handler = new ResultSetHandlerExt() {
			@SuppressWarnings("unchecked")
			public void handle(ResultSet rs, Object[] handerParams)
					throws SQLException {
				Layer layer = (Layer)handerParams[0];
				LuFaceElement face = null;
				while (rs.next()) {
					face = new LuFaceElement();
					face.setId(rs.getLong(1));
					face.setFeatureId(rs.getLong(2));
					// Geometry is converted from the Oracle STRUCT in the same way as for links.
					face.setGeometry(getJavaGeometry((STRUCT)rs.getObject(3)));
					face.setKind(rs.getByte(4));
					face.setArea(rs.getDouble(5));
					face.setPerimeter(rs.getDouble(6));
					// A face stores a single MESH_ID from its own row, while nodes and links take
					// mesh lists from separate tables.
					face.setMeshId(rs.getInt(7));
					face.setEditFlag(rs.getByte(8));
					layer.add(face);
				}
			}
		};
		runner.query(conn, strSql, fetchSize, handlerParam, handler, new Object[0]);

		loger.info("结束加载LU_FACE数据");
		return true;
	}

	/**
	 * 加载LU_FACE_NAME表数据
	 * @param faceLayer 面要素图层
	 * @param conn      数据库连接Connection
	 * @return boolean 操作是否成功
	 */
	@SuppressWarnings("rawtypes")
	private boolean loadFaceNameData(Layer faceLayer, Connection conn)
			throws SQLException {
		if (faceLayer == null || conn == null) {
			loger.info("加载LU_FACE_NAME数据失败: 参数为空");
			return false;
		}
		loger.info("开始加载LU_FACE_NAME数据");
		String strSql =
			"SELECT NAME_ID, NAME_GROUPID, FACE_PID, LANG_CODE,"
			+ " NAME, PHONETIC, SRC_FLAG " +
			"FROM LU_FACE_NAME ORDER BY FACE_PID, NAME_ID";
		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = new Object[]{faceLayer};
		int fetchSize = 5000;
		ResultSetHandlerExt handler = new ResultSetHandlerExt() {
			@SuppressWarnings("unchecked")
			public void handle(ResultSet rs, Object[] handerParams)
					throws SQLException {
				Layer layer = (Layer)handerParams[0];
				LuFaceName name = null;
				long currFace = 0;
				long preFace = 0;
				ObjectArrayList<LuFaceName> tempNameList = null;
				// Reads the first row outside the loop to start the first group; with no rows in
				// LU_FACE_NAME it returns at once.
				if (!rs.next()) {
					return;
				}
				// The first row is mapped in full here, so the loop below only has to handle rows
				// from the second onward.
				name = new LuFaceName();
				name.setNameId(rs.getLong(1));
				name.setNameGroupId(rs.getLong(2));
				currFace = rs.getLong(3);
				name.setFacePid(currFace);
				name.setLangCode(rs.getString(4));
				name.setName(rs.getString(5));
				name.setNamePhonetic(rs.getString(6));
				name.setSrcFlag(rs.getByte(7));
				preFace = currFace;
				tempNameList = new ObjectArrayList<LuFaceName>();
				tempNameList.add(name);

				while (rs.next()) {
					name = new LuFaceName();
					name.setNameId(rs.getLong(1));
					name.setNameGroupId(rs.getLong(2));
					// currFace is read before the group check, so a row that belongs to a new face
					// goes into the new list and not into the previous face's list.
					currFace = rs.getLong(3);
					name.setFacePid(currFace);
					name.setLangCode(rs.getString(4));
					name.setName(rs.getString(5));
					name.setNamePhonetic(rs.getString(6));
					name.setSrcFlag(rs.getByte(7));
					// Example: name rows for faces 7, 7, 9. The second row matches preFace 7 and
					// is added to that list. The third row closes the list for face 7 with two
					// names and starts a list for face 9, which is attached after the loop.
					if (preFace != currFace) {
						((LuFaceElement)layer.getByElementId(preFace)).setFaceNameList(tempNameList);;
						preFace = currFace;
						tempNameList = new ObjectArrayList<LuFaceName>();
					}
					tempNameList.add(name);
				}
				((LuFaceElement)layer.getByElementId(currFace)).setFaceNameList(tempNameList);
			}
		};
		runner.query(conn, strSql, fetchSize, handlerParam, handler, new Object[0]);

		loger.info("结束加载LU_FACE_NAME数据");
		return true;
	}

	/**
	 * 加载LU_FACE_TOPO表数据
	 * @param faceLayer 面要素图层
	 * @param linkLayer LINK要素图层
	 * @param conn      数据库连接Connection
	 * @return boolean 操作是否成功
	 */
	@SuppressWarnings("rawtypes")
	private boolean loadFaceTopoData(Layer faceLayer, Layer linkLayer, Connection conn)
			throws SQLException {
		// Only linkLayer and conn are checked before loading.
		if (linkLayer == null || conn == null) {
			loger.info("加载LU_FACE_TOPO数据失败: 参数为空");
			return false;
		}
		loger.info("开始加载LU_FACE_TOPO数据");
		String strSql = 
			"SELECT FACE_PID, SEQ_NUM, LINK_PID FROM LU_FACE_TOPO " +
			"ORDER BY FACE_PID, SEQ_NUM";
		QueryRunner runner = new QueryRunner();
		// The handler reads the face layer at index 0 and the link layer at index 1.
		Object[] handlerParam = new Object[]{faceLayer, linkLayer};
		int fetchSize = 5000;
		ResultSetHandlerExt handler = new ResultSetHandlerExt() {
			@SuppressWarnings("unchecked")
			public void handle(ResultSet rs, Object[] handerParams)
					throws SQLException {

				// The typed casts let getByElementId return LuFaceElement and LuLinkElement
				// directly, so the calls below need no element casts.
				Layer<LuFaceElement> faceLayer = 
					(Layer<LuFaceElement>)handerParams[0];
				
				Layer<LuLinkElement> linkLayer =
						(Layer<LuLinkElement>)handerParams[1];
				
				LuFaceTopo topo = null;
				long currFace = 0;
				long preFace = 0;
				ObjectArrayList<LuFaceTopo> tempTopoList = null;
				// The first row starts the first group; an empty LU_FACE_TOPO result returns at
				// once.
				if (!rs.next()) {
					return;
				}
				topo = new LuFaceTopo();
				currFace = rs.getLong(1);
				topo.setFacePid(currFace);
				topo.setSeqNum(rs.getInt(2));
				// Each topology entry keeps a reference to the link element with that LINK_PID,
				// taken from linkLayer.
				topo.setLuLink(linkLayer.getByElementId(rs.getLong(3)));
				tempTopoList = new ObjectArrayList<LuFaceTopo>();
				tempTopoList.add(topo);
				preFace = currFace;

				while (rs.next()) {
					topo = new LuFaceTopo();
					currFace = rs.getLong(1);
					topo.setFacePid(currFace);
					topo.setSeqNum(rs.getInt(2));
					topo.setLuLink(linkLayer.getByElementId(rs.getLong(3)));
					// On a new FACE_PID, the previous face receives its finished list; the current
					// entry is added to the new list below.
					if (preFace != currFace) {
						faceLayer.getByElementId(preFace).
							setFaceTopoList(tempTopoList);;
						preFace = currFace;
						tempTopoList = new ObjectArrayList<LuFaceTopo>();
					}
					tempTopoList.add(topo);
				}
				(faceLayer.getByElementId(currFace)).setFaceTopoList(tempTopoList);
			}
		};
		runner.query(conn, strSql, fetchSize, handlerParam, handler, new Object[0]);

		loger.info("结束加载LU_FACE_TOPO数据");
		return true;
	}
}
