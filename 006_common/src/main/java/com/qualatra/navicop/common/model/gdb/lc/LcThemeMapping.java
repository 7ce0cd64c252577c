/*
 * Reads the LC node, link and face tables into caller-supplied Layer objects, using a connection
 * from the inherited getConnection. Each of the three protected entry points opens one connection,
 * runs its private loaders on it in a fixed order and closes the connection in finally. Each
 * loader runs one sorted query through QueryRunner with a fetch size of 5000 and an anonymous
 * ResultSetHandlerExt. The handler either builds new elements and adds them to the layer, or
 * groups child rows by parent id and attaches each group to the element already in the layer.
 * Links look up nodes and face topology looks up links, so callers must load nodes, then links,
 * then faces.
 */
package com.qualatra.navicop.common.model.gdb.lc;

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
 * Inherits getConnection, getSourceName, the loger logger and getJavaGeometry from
 * ObjectRelationalMapping; it keeps no state of its own, so every entry point works only on the
 * layers passed to it.
 */
public class LcThemeMapping
        extends ObjectRelationalMapping {

    /**
     * Returns true only when LC_NODE and then LC_NODE_MESH both load without an SQLException; the
     * mesh step relies on the node elements the first step added to nodeLayer.
     */
    protected boolean loadNodeLayer(Layer nodeLayer) {
        Connection conn = null;
        loger.info("开始加载土地利用拓扑点相关数据");
        // The adapter is used only to put the data source URL and user name into the log lines.
        JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(getSourceName());
        try {
            loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接");
            // This method owns the connection; the finally block closes it on every exit path,
            // including the early returns below.
            conn = this.getConnection();
            loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接成功");

            if (conn == null) {
                return false;
            }
            // LC_NODE表加载
            if (!loadNodeData(nodeLayer, conn)) {
                // Returning here still runs the finally block before the method exits.
                conn.close();
                return false;
            }
            // LC_NODE_MESH表加载
            if (!loadNodeMeshData(nodeLayer, conn)) {
                conn.close();
                return false;
            }
        } catch (java.sql.SQLException se) {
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
     * Creates one LcNodeElement per LC_NODE row and adds it to the layer, keyed by NODE_PID
     * through setId so the mesh loader and the link loader can find it later.
     */
    private boolean loadNodeData(Layer nodeLayer, Connection conn)
            throws SQLException {
        if ((nodeLayer == null) || (conn == null)) {
            loger.error("加载LC_NODE数据失败: 参数为空");
            return false;
        }
        loger.info("开始加载LC_NODE数据");
        // The sort gives a stable insertion order; no grouping depends on it in this loader.
        String strSql = "SELECT NODE_PID, FORM, EDIT_FLAG FROM LC_NODE ORDER BY NODE_PID";
        QueryRunner runner = new QueryRunner();
        // The layer is passed to the handler through this array and comes back as handerParams[0].
        Object[] handlerParam = {nodeLayer};

        // 5000 is handed to QueryRunner as the fetch size for this query, like every loader in
        // this class.
        int fetchSize = 5000;
        runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
            public void handle(ResultSet rs, Object[] handerParams)
                    throws SQLException {
                Layer layer = (Layer) handerParams[0];
                LcNodeElement ne = null;

                while (rs.next()) {
                    ne = new LcNodeElement();
                    ne.setId(rs.getLong(1));
                    ne.setForm((byte) rs.getByte(2));
                    ne.setEditFlag((byte) rs.getByte(3));

                    layer.add(ne);
                }
            }
        }, new Object[0]);
        loger.info("结束加载LC_NODE数据");
        return true;
    }

    /**
     * Collects each node's MESH_ID values into a list and sets it on the node already loaded by
     * loadNodeData, so that loader must run first. For example, rows (10,1), (10,2), (11,5) give
     * node 10 the list [1,2] and node 11 the list [5].
     */
    private boolean loadNodeMeshData(Layer nodeLayer, Connection conn)
            throws SQLException {
        if ((nodeLayer == null) || (conn == null)) {
            loger.error("加载LC_NODE_MESH数据失败: 参数为空");
            return false;
        }
        loger.info("开始加载LC_NODE_MESH数据");
        // Grouping depends on this ordering: all rows of one node must be adjacent, or a node's
        // list would be set more than once and the later set would replace the earlier.
        String strSql = "SELECT NODE_PID, MESH_ID FROM LC_NODE_MESH ORDER BY NODE_PID, MESH_ID";
        QueryRunner runner = new QueryRunner();
        Object[] handlerParam = {nodeLayer};

        int fetchSize = 5000;
        runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
            public void handle(ResultSet rs, Object[] handerParams)
                    throws SQLException {
                Layer layer = (Layer) handerParams[0];
                List<Integer> tempList = new ArrayList<Integer>();
                // Both ids are overwritten from the first row before either is read, so the 0
                // starting values never reach a lookup.
                long preNode = 0;
                long currNode = 0;

                // 取第一条数据加入库中
                if (!rs.next()) {
                    // With no rows no mesh list is set on any node.
                    return;
                }
                tempList.add(new Integer(rs.getInt(2)));
                currNode = rs.getLong(1);
                preNode = currNode;

                while (rs.next()) {
                    currNode = rs.getLong(1);
                    if (currNode != preNode) {
                        ((LcNodeElement) layer.getByElementId(preNode))
                                .setMeshArray(tempList);
                        preNode = currNode;
                        tempList = new ArrayList<Integer>();
                    }
                    tempList.add(new Integer(rs.getInt(2)));
                }
                ((LcNodeElement) layer.getByElementId(currNode))
                        .setMeshArray(tempList);
            }
        }, new Object[0]);
        loger.info("结束加载LC_NODE_MESH数据");
        return true;
    }

    /**
     * Loads LC_LINK, then LC_LINK_KIND, then LC_LINK_MESH on one connection and returns true only
     * if all three succeed. nodeLayer must already hold the node elements, because each link
     * resolves its start and end node from it.
     */
    protected boolean loadLinkLayer(Layer linkLayer, Layer nodeLayer) {
        loger.info("开始加载土地利用面拓扑中LINK相关数据");
        Connection conn = null;
        // 获取数据源地址
        JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(getSourceName());
        try {
            loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接");
            conn = this.getConnection();
            loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接成功");

            if (conn == null) {
                return false;
            }
            // LC_LINK表加载
            if (!loadLinkData(linkLayer, nodeLayer, conn)) {
                conn.close();
                return false;
            }
            // LC_LINK_KIND表加载
            if (!loadLinkKindData(linkLayer, conn)) {
                conn.close();
                return false;
            }
            // LC_LINK_MESH表加载
            if (!loadLinkMeshData(linkLayer, conn)) {
                conn.close();
                return false;
            }
        } catch (java.sql.SQLException se) {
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
     * Builds one LcLinkElement per LC_LINK row and adds it to linkLayer. Its start and end nodes
     * are the elements looked up in nodeLayer by S_NODE_PID and E_NODE_PID, so links share node
     * objects instead of copying them.
     */
    private boolean loadLinkData(Layer linkLayer, final Layer nodeLayer,
                                 Connection conn) throws SQLException {
        if ((linkLayer == null) || (conn == null)) {
            loger.info("加载LC_LINK数据失败: 参数为空");
            return false;
        }
        loger.info("开始加载LC_LINK数据");
        String strSql = "SELECT LINK_PID, S_NODE_PID, E_NODE_PID, GEOMETRY, LENGTH, EDIT_FLAG FROM LC_LINK ORDER BY LINK_PID";
        QueryRunner runner = new QueryRunner();
        // Both layers travel to the handler in this array: index 0 is the link layer, index 1 the
        // node layer.
        Object[] handlerParam = {linkLayer, nodeLayer};

        int fetchSize = 5000;
        runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
            public void handle(ResultSet rs, Object[] handerParams)
                    throws SQLException {
                Layer layer = (Layer) handerParams[0];
                Layer nodeLayer = (Layer) handerParams[1];
                LcLinkElement link = null;

                while (rs.next()) {
                    link = new LcLinkElement();
                    link.setId(rs.getLong(1));
                    link
                            .setSNode((LcNodeElement) nodeLayer.getByElementId(rs
                                    .getLong(2)));
                    link.setENode((LcNodeElement) nodeLayer.getByElementId(rs
                            .getLong(3)));
                    // The GEOMETRY column is read as an Oracle STRUCT and converted by the
                    // inherited getJavaGeometry, so this query needs the Oracle JDBC driver's
                    // object type.
                    link.setGeometry(getJavaGeometry((STRUCT) rs.getObject(4)));
                    link.setLength(rs.getDouble(5));
                    link.setEditFlag(rs.getByte(6));

                    layer.add(link);
                }
            }
        }, new Object[0]);
        loger.info("结束加载LC_LINK数据");
        return true;
    }

    /**
     * Groups LC_LINK_KIND rows per link into a list of two-element Integer arrays, {KIND, FORM},
     * and sets it on the link already in the layer. For example, rows (7,1,0), (7,3,2) give link 7
     * the list [{1,0},{3,2}].
     */
    private boolean loadLinkKindData(Layer linkLayer, Connection conn)
            throws SQLException {
        if ((linkLayer == null) || (conn == null)) {
            loger.error("加载LC_LINK_KIND数据失败: 参数为空");
            return false;
        }
        loger.info("开始加载LC_LINK_KIND数据");
        // The ORDER BY LINK_PID keeps each link's rows adjacent, which the grouping below needs;
        // the secondary KIND order sets the order inside each list.
        String strSql = "SELECT LINK_PID, KIND, FORM FROM LC_LINK_KIND ORDER BY LINK_PID, KIND";
        QueryRunner runner = new QueryRunner();
        Object[] handlerParam = {linkLayer};

        int fetchSize = 5000;
        runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
            public void handle(ResultSet rs, Object[] handerParams)
                    throws SQLException {
                Layer layer = (Layer) handerParams[0];
                List<Integer[]> tempList = new ArrayList<Integer[]>();
                long preLink = 0;
                long curLink = 0;

                // 取第一条数据加入库中
                if (!rs.next()) {
                    return;
                }
                // Both values are read as bytes and widened to Integer; index 0 holds KIND and
                // index 1 holds FORM.
                tempList.add(new Integer[]{new Integer(rs.getByte(2)),
                        new Integer(rs.getByte(3))});
                curLink = rs.getLong(1);
                preLink = curLink;

                while (rs.next()) {
                    curLink = rs.getLong(1);
                    // A changed link id closes the previous group, and the current row then starts
                    // the new list.
                    if (curLink != preLink) {
                        ((LcLinkElement) layer.getByElementId(preLink))
                                .setKindArray(tempList);
                        preLink = curLink;
                        tempList = new ArrayList<Integer[]>();
                    }
                    tempList.add(new Integer[]{new Integer(rs.getByte(2)),
                            new Integer(rs.getByte(3))});
                }
                ((LcLinkElement) layer.getByElementId(curLink))
                        .setKindArray(tempList);
            }
        }, new Object[0]);
        loger.info("结束加载LC_LINK_KIND数据");
        return true;
    }

    // set MeshList
    private boolean loadLinkMeshData(Layer linkLayer, Connection conn)
            throws SQLException {
        if ((linkLayer == null) || (conn == null)) {
            loger.error("加载LC_LINK_MESH数据失败: 参数为空");
            return false;
        }
        loger.info("开始加载LC_LINK_MESH数据");
        String strSql = "SELECT LINK_PID, MESH_ID FROM LC_LINK_MESH ORDER BY LINK_PID, MESH_ID";
        QueryRunner runner = new QueryRunner();
        Object[] handlerParam = {linkLayer};

        int fetchSize = 5000;
        runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
            public void handle(ResultSet rs, Object[] handerParams)
                    throws SQLException {
                Layer layer = (Layer) handerParams[0];
                List<Integer> tempList = new ArrayList<Integer>();
                long preLink = 0;
                long curLink = 0;

                // 取第一条数据加入库中
                if (!rs.next()) {
                    return;
                }
                // The first row seeds the list and the previous id, so the loop only needs to
                // detect changes.
                tempList.add(new Integer(rs.getInt(2)));
                curLink = rs.getLong(1);
                preLink = curLink;

                while (rs.next()) {
                    curLink = rs.getLong(1);
                    if (curLink != preLink) {
                        ((LcLinkElement) layer.getByElementId(preLink))
                                .setMeshArray(tempList);
                        preLink = curLink;
                        tempList = new ArrayList<Integer>();
                    }
                    tempList.add(new Integer(rs.getInt(2)));
                }
                ((LcLinkElement) layer.getByElementId(curLink))
                        .setMeshArray(tempList);
            }
        }, new Object[0]);
        loger.info("结束加载LC_LINK_MESH数据");
        return true;
    }

    /**
     * Loads LC_FACE, then LC_FACE_TOPO, then LC_FACE_NAME and returns true only if all three
     * succeed. The topology step resolves link ids through linkLayer, so loadLinkLayer must have
     * run first.
     */
    protected boolean loadFaceLayer(Layer faceLayer, Layer linkLayer) {
        loger.info("开始加载土地利用面相关数据");
        Connection conn = null;
        // 获取数据源地址
        JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(getSourceName());

        try {
            loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接");
            conn = this.getConnection();
            loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接成功");

            if (conn == null) {
                return false;
            }
            // LC_FACE表加载
            if (!loadFaceData(faceLayer, conn)) {
                conn.close();
                return false;
            }
            // LC_FACE_TOPO表加载
            if (!loadFaceTopoData(faceLayer, linkLayer, conn)) {
                conn.close();
                return false;
            }
            // LC_FACE_NAME表加载
            if (!loadFaceNameData(faceLayer, conn)) {
                conn.close();
                return false;
            }
        } catch (java.sql.SQLException se) {
            loger.info("加载土地利用面相关数据失败:" + se.getMessage());
            return false;
        } catch (Exception e) {
            loger.info("加载土地利用面相关数据失败:" + e.getMessage());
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
     * Creates one LcFaceElement per LC_FACE row with its geometry, mesh id, classification bytes,
     * area, perimeter and flags, and adds it to faceLayer for the topology and name loaders to
     * find by FACE_PID.
     */
    private boolean loadFaceData(Layer faceLayer, Connection conn)
            throws SQLException {
        if ((faceLayer == null) || (conn == null)) {
            loger.info("加载LC_FACE数据失败: 参数为空");
            return false;
        }
        loger.info("开始加载LC_FACE数据");
        String strSql = "SELECT FACE_PID, FEATURE_PID, GEOMETRY, MESH_ID, KIND, FORM, DISPLAY_CLASS, AREA, PERIMETER, SCALE, DETAIL_FLAG, EDIT_FLAG FROM LC_FACE ORDER BY FACE_PID";
        QueryRunner runner = new QueryRunner();
        Object[] handlerParam = {faceLayer};

        int fetchSize = 5000;
        runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
            public void handle(ResultSet rs, Object[] handerParams)
                    throws SQLException {
                Layer layer = (Layer) handerParams[0];
                LcFaceElement face = null;

                while (rs.next()) {
                    face = new LcFaceElement();
                    face.setId(rs.getLong(1));
                    face.setFeatureId(rs.getLong(2));
                    // The geometry is the third column here, read as a STRUCT and converted the
                    // same way as link geometry.
                    face.setGeometry(getJavaGeometry((STRUCT) rs.getObject(3)));
                    face.setMeshId(rs.getInt(4));
                    face.setKind(rs.getByte(5));
                    face.setForm(rs.getByte(6));
                    face.setDisplayClass(rs.getByte(7));
                    face.setArea(rs.getDouble(8));
                    face.setPerimeter(rs.getDouble(9));
                    face.setScale(rs.getByte(10));
                    face.setDetailFlag(rs.getByte(11));
                    face.setEditFlag(rs.getByte(12));

                    layer.add(face);
                }
            }
        }, new Object[0]);
        loger.info("结束加载LC_FACE数据");
        return true;
    }

    /**
     * Groups LC_FACE_NAME rows by FACE_PID into one list of LcFaceName objects per face and sets
     * it on the face already loaded. Within a face the names keep NAME_ID order from the query.
     */
    private boolean loadFaceNameData(Layer faceLayer, Connection conn)
            throws SQLException {
        if ((faceLayer == null) || (conn == null)) {
            loger.info("加载LC_FACE_NAME数据失败: 参数为空");
            return false;
        }
        loger.info("开始加载LC_FACE_NAME数据");
        String strSql = "SELECT NAME_ID, NAME_GROUPID, FACE_PID, LANG_CODE, NAME, PHONETIC, SRC_FLAG FROM LC_FACE_NAME ORDER BY FACE_PID, NAME_ID";
        QueryRunner runner = new QueryRunner();
        Object[] handlerParam = {faceLayer};

        int fetchSize = 5000;
        runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
            public void handle(ResultSet rs, Object[] handerParams)
                    throws SQLException {
                Layer layer = (Layer) handerParams[0];
                LcFaceName name = null;
                long currFace = 0;
                long preFace = 0;
                ObjectArrayList<LcFaceName> tempNameList = null;

                // 取第一条数据加入库中
                if (!rs.next()) {
                    return;
                }
                // The first row is read in full before the loop so that preFace and the list start
                // from real data.
                name = new LcFaceName();
                name.setNameId(rs.getLong(1));
                name.setNameGroupId(rs.getLong(2));
                currFace = rs.getLong(3);
                name.setFacePid(currFace);
                name.setLangCode(rs.getString(4));
                name.setName(rs.getString(5));
                name.setNamePhonetic(rs.getString(6));
                name.setSrcFlag(rs.getByte(7));

                preFace = currFace;
                tempNameList = new ObjectArrayList<LcFaceName>();
                tempNameList.add(name);

                while (rs.next()) {
                    name = new LcFaceName();
                    name.setNameId(rs.getLong(1));
                    name.setNameGroupId(rs.getLong(2));
                    currFace = rs.getLong(3);
                    name.setFacePid(currFace);
                    name.setLangCode(rs.getString(4));
                    name.setName(rs.getString(5));
                    name.setNamePhonetic(rs.getString(6));
                    name.setSrcFlag(rs.getByte(7));

                    // The new name is built before the id check, but it is added only after any
                    // flush, so it lands in the list of its own face.
                    if (preFace != currFace) {
                        ((LcFaceElement) layer.getByElementId(preFace))
                                .setFaceNameList(tempNameList);
                        preFace = currFace;
                        tempNameList = new ObjectArrayList<LcFaceName>();
                    }
                    tempNameList.add(name);
                }
                ((LcFaceElement) layer.getByElementId(currFace))
                        .setFaceNameList(tempNameList);
            }
        }, new Object[0]);
        loger.info("结束加载LC_FACE_NAME数据");
        return true;
    }

    /**
     * Builds each face's ordered boundary: one LcFaceTopo per LC_FACE_TOPO row, pointing at the
     * link element looked up in linkLayer. The per-face list keeps SEQ_NUM order from the query.
     * For example, rows (3,1,40), (3,2,41) give face 3 the links 40 and 41 in that order.
     */
    private boolean loadFaceTopoData(Layer faceLayer, Layer linkLayer,
                                     Connection conn) throws SQLException {
        if ((linkLayer == null) || (conn == null)) {
            loger.info("加载LC_FACE_TOPO数据失败: 参数为空");
            return false;
        }
        loger.info("开始加载LC_FACE_TOPO数据");
        // Sorting by FACE_PID then SEQ_NUM keeps each face's rows adjacent for the grouping and in
        // boundary order inside each list.
        String strSql = "SELECT FACE_PID, SEQ_NUM, LINK_PID FROM LC_FACE_TOPO ORDER BY FACE_PID, SEQ_NUM";
        QueryRunner runner = new QueryRunner();
        Object[] handlerParam = {faceLayer, linkLayer};

        int fetchSize = 5000;
        runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
            public void handle(ResultSet rs, Object[] handerParams)
                    throws SQLException {
                // These locals take the same layers from the handler params as the outer method's
                // parameters of the same names.
                Layer faceLayer = (Layer) handerParams[0];
                Layer linkLayer = (Layer) handerParams[1];
                LcFaceTopo topo = null;
                long currFace = 0;
                long preFace = 0;
                ObjectArrayList<LcFaceTopo> tempTopoList = null;

                // 取第一条数据加入库中
                if (!rs.next()) {
                    return;
                }
                topo = new LcFaceTopo();
                currFace = rs.getLong(1);
                topo.setFacePid(currFace);
                topo.setSeqNum(rs.getInt(2));
                // The topology entry stores a reference to the existing link element, not a copy.
                topo.setLcLink((LcLinkElement) linkLayer.getByElementId(rs
                        .getLong(3)));
                tempTopoList = new ObjectArrayList<LcFaceTopo>();
                tempTopoList.add(topo);

                preFace = currFace;
                while (rs.next()) {
                    topo = new LcFaceTopo();
                    currFace = rs.getLong(1);
                    topo.setFacePid(currFace);
                    topo.setSeqNum(rs.getInt(2));
                    topo.setLcLink((LcLinkElement) linkLayer.getByElementId(rs
                            .getLong(3)));
                    // When the face id changes, the finished list goes to the previous face and a
                    // fresh list starts for the current one.
                    if (preFace != currFace) {
                        ((LcFaceElement) faceLayer.getByElementId(preFace))
                                .setFaceTopoList(tempTopoList);
                        preFace = currFace;
                        tempTopoList = new ObjectArrayList<LcFaceTopo>();
                    }
                    tempTopoList.add(topo);
                }
                ((LcFaceElement) faceLayer.getByElementId(currFace))
                        .setFaceTopoList(tempTopoList);
            }
        }, new Object[0]);
        loger.info("结束加载LC_FACE_TOPO数据");
        return true;
    }
}
