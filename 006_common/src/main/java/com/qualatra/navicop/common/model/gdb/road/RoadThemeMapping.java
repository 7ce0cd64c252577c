/*
 * Reads road-network tables through JDBC and builds in-memory layers. The layers run from nodes
 * and links up to crossings, branches, tollgates, restrictions, lane data and guidance records.
 * Each public load method gets a connection from getConnection, runs its private loaders in a
 * fixed order on that one connection, and closes it in finally, turning an SQLException into a
 * false result. Base tables become new elements added to a layer. Child tables are streamed sorted
 * by their parent key, gathered into one collection per parent, and handed to elements found
 * through getByElementId. References are resolved through other layers, so nodes must be loaded
 * before links, and links before anything that points at them.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.dao.DataSourceMgr;
import com.qualatra.navicop.common.dao.JdbcAdapter;
import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.dao.QueryRunner;
import com.qualatra.navicop.common.dao.ResultSetHandlerExt;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.GdbModel;
import com.qualatra.navicop.common.model.gdb.Name;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement.RdBranchAttribute.RdBranchName;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement.RdBranchAttribute;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement.RdBranchRealImage;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement.RdBranchScheMatic;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement.RdBranchSignBoard.RdBranchSignBoardName;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement.RdBranchSignBoard;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement.RdBranchSignReal;
import com.qualatra.navicop.common.model.gdb.road.RdLaneConneElement.RdLaneTopology;
import com.qualatra.navicop.common.model.gdb.road.RdRestrictionElement.RdRouteRestriction.RestrictionCondition;
import com.qualatra.navicop.common.model.gdb.road.RdRestrictionElement.RdRouteRestriction;
import com.qualatra.navicop.common.model.gdb.road.RdTollgateElement.RdTollgatePassage;
import com.qualatra.navicop.common.model.gdb.road.RdVoiceguideElement.RdVoiceAttribute;
import com.qualatra.navicop.common.model.kdb.KdbModel;

import it.unimi.dsi.fastutil.bytes.ByteOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;

import javax.sql.DataSource;

import oracle.sql.STRUCT;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * Loads road node, road link and road name data from the database into layers.
 *
 * Loads road theme data from the database into in-memory layers. Each child query is ordered by
 * its parent key so rows can be grouped in a single streaming pass.
 *
 * This loads road theme data, such as branch signs, images, schematics and tollgates, from the
 * data source into in-memory layers. Each loader streams one sorted query and attaches the rows to
 * elements already present in the layers.
 *
 * Loads road-theme tables into in-memory layers. Each public load method opens its own connection,
 * fills the given layers and returns false on a null connection, null argument or SQLException
 * instead of throwing.
 *
 * Loads lane, lane-connectivity and gate layers from the current data source. Each loader
 * cross-links elements already held in other layers, so those layers must be filled first: links
 * before lanes, and lanes, links and nodes before lane topology.
 */
public final class RoadThemeMapping extends ObjectRelationalMapping {

	/**
	 * 加载道路点相关数据
	 */
	public boolean loadNodeData(Layer<RdNodeElement> nodeLayer) {
		// Runs rd_node, rd_node_form and rd_node_name in that order on one connection. The form
		// and name passes find nodes by id, so they can only attach data once the first pass has
		// filled the layer. When a sub-loader returns false, the connection is closed at once and
		// the method returns false. The finally block also closes it and swallows any SQLException
		// from closing.
		Connection conn = null;
		// The adapter for the source named by getSourceName is fetched only to put its URL and
		// user name in the log lines; the connection itself comes from getConnection, and the same
		// split is used by every public loader below.
		JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(getSourceName());
		loger.info("加载道路点相关数据开始");
		try
		{	
			loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName()+ "的数据库连接");
			conn = this.getConnection();
			loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName()+ "的数据库连接成功");
			// A null connection ends the load with false and no error entry in the log; the
			// finally block then has nothing to close.
			if (conn == null)
				return false;
			if ( !this.loadNodeData(nodeLayer, conn)) {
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
			// Any SQLException from a sub-loader ends the load with false, but nothing is rolled
			// back: nodes, forms or names attached before the failure stay in the layer.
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

	
	/**
	 * Builds one RdNodeElement per rd_node row and adds it to the layer. Columns are read by
	 * position, so the SELECT list order must match the getters: 1 NODE_PID, 2 KIND, 3 ADAS_FLAG,
	 * 4 EDIT_FLAG, 5 SRC_FLAG, 6 DIGITAL_LEVEL, 7 GEOMETRY.
	 */
	private boolean loadNodeData(Layer<RdNodeElement> nodeLayer, Connection conn) throws SQLException {
		if (nodeLayer == null || conn == null) {
			loger.error("加载rd_node数据失败: 参数为空");
			return false;
		}
		loger.info("加载rd_node数据开始");
		// No ORDER BY is needed because every row becomes its own element. The child queries below
		// differ: they depend on sorting to group rows in a single pass.
		String strSql = "select NODE_PID, KIND, ADAS_FLAG, EDIT_FLAG,SRC_FLAG, DIGITAL_LEVEL,GEOMETRY from rd_node ";
		
		QueryRunner runner = new QueryRunner();
		// The layer travels into the anonymous handler through handlerParam and comes back as
		// handerParams[0]. The trailing new Object[0] is the empty statement parameter list, which
		// fits because the SQL has no placeholders.
		Object[] handlerParam = {nodeLayer};
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam , new ResultSetHandlerExt(){

			@Override
			public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
				Layer<RdNodeElement> layer = (Layer<RdNodeElement>)handerParams[0];
				RdNodeElement ne = null;
				while( rs.next()){
					ne = new RdNodeElement();
					ne.setNodePid(rs.getLong(1));
					ne.setKind(rs.getByte(2));
					ne.setAdasFlag(rs.getByte(3));
					ne.setEditFlag(rs.getByte(4));
					ne.setSrcFlag(rs.getByte(5));
					ne.setDigitalLevel(rs.getByte(6));
					// GEOMETRY arrives as an Oracle STRUCT and is passed to the inherited
					// getJavaGeometry; the converted value is what the node stores.
					ne.setGeometry(getJavaGeometry( (STRUCT)rs.getObject(7) ));
					layer.add( ne );
				}
				
			}
			
		}, new Object[0]);
		
		loger.info("加载rd_node数据完成");
		return true;
		
	}
	
		
	/**
	 * Collects FORM_OF_WAY codes per node into a ByteOpenHashSet, so a code repeated for one node
	 * is kept once. Sorting by node_pid lets the handler hand over a node's set as soon as the id
	 * changes, instead of keeping every row in memory.
	 */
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
				// preNode starts at 0, and the preNode > 0 guard stops the first row from flushing
				// an empty set. Example: rows (7,a), (7,b), (9,a) put a and b into one set. When 9
				// arrives, that set is given to node 7 and a new set starts. Node 9's set is
				// handed over after the loop.
				long preNode = 0;
				long curNode = 0;
				while( rs.next()){
					curNode = rs.getLong("NODE_PID");
					if( curNode != preNode && preNode > 0){
						// A form row whose node is not in the layer is dropped along with its set.
						// The set is still replaced, so those codes cannot spill into the next
						// node's set.
						ne = (RdNodeElement)layer.getByElementId(preNode);
						if( ne != null)
							ne.setFormSet(nfList);
						nfList = new ByteOpenHashSet();
					}
					nfList.add(rs.getByte("FORM_OF_WAY"));
					
					preNode = curNode;
				}
				// The last run never sees an id change, so it is attached here. On an empty result
				// preNode is still 0, and this lookup is made with id 0.
				ne = (RdNodeElement)layer.getByElementId(preNode);
				if( ne != null)
					ne.setFormSet(nfList);
				
			}
			
		}, new Object[0]);
		
		loger.info("加载rd_node_form数据完成");
		return true;
		
	}
	
	
	/**
	 * Uses the same run grouping as the form pass, but each row becomes a Name in a LinkedList.
	 * Only node_pid is sorted, so names within one node keep whatever order the database returns
	 * for that id.
	 */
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
					if( curNode != preNode && preNode > 0){
						ne = (RdNodeElement)layer.getByElementId(preNode);
						if( ne != null)
							ne.setNames(nameList);
						// A fresh list is started for every node, so each node owns its own
						// LinkedList rather than sharing one that keeps growing.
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
		// Order matters here. rd_link creates the links, and the form, name and limit passes then
		// look those links up by LINK_PID. nodeLayer must already hold the nodes. gdbModel is used
		// only by the name pass, which reads road names from a second data source.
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

	/**
	 * Builds one RdLinkElement per rd_link row and wires its start and end nodes from nodeLayer.
	 * Columns are read by position 1 to 38 in SELECT order, so adding or moving a column in the
	 * SQL shifts every index after it.
	 */
	private boolean loadLinkData(Layer<RdLinkElement> linkLayer, Layer<RdNodeElement> nodeLayer,Connection conn)
			throws SQLException {
		if (linkLayer == null || conn == null) {
			loger.info("加载rd_link数据失败: 参数为空");
			return false;
		}
		loger.info("加载rd_link数据开始");
		// The SQL text carries CR, LF and tab characters from its layout. The database treats them
		// as whitespace, and they do not change the column order the handler relies on.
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
					link.setLinkPid(rs.getLong(1));
					link.setGeometry( getJavaGeometry((STRUCT)rs.getObject(2)));
					nodePid = rs.getLong(3);
					// Each found end node registers the link before the link is added to the
					// layer. A node id that is not found leaves the link with a null start or end
					// node, but the link is still added.
					node = (RdNodeElement)nodeLayer.getByElementId( nodePid );
					if( node != null)
						node.registerRelationship(link);
					link.setStartNode( node );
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
	 * Reads the whole rd_name table into one ObjectArrayList through a plain dbutils
	 * ResultSetHandler. Unlike the streaming loaders, this holds every row in memory at once. It
	 * returns null when conn is null; otherwise it returns the list the handler built, which is
	 * empty when the table has no rows.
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
		
		// Uses the runner overload without handler parameters. The handler's list comes back as
		// the query result and is cast to ObjectArrayList.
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


      /**
       * Attaches road names to links in three steps. First it loads every rd_name row from the
       * data source registered under the KdbModel's model name. It then indexes them by
       * NAME_GROUPID. Last, it streams rd_link_name sorted by LINK_PID and gives each RdLinkName
       * the names of its group. The full name list is also placed on gdbModel through a new
       * RdNameProxy before any link is touched.
       */
      private boolean loadRdLinkName(Layer<RdLinkElement> ly,Connection conn,GdbModel gdbModel) throws SQLException {
    	if(ly == null || conn == null || gdbModel == null){
    		loger.error("加载道路名数据失败: 参数为空");
    		return false;
    	}else{
    		//获取GdbModel的KdbModel
    		KdbModel kdbModel = gdbModel.getKdbModel();
    		if (kdbModel == null) {
    			loger.error("获取道路名失败: 获取GdbModel相关的KdbModel对失败");
    			return false;
    		}
    		// The name table is read from the data source registered under
    		// kdbModel.getModelName(), not from this mapping's own source, so it needs its own
    		// connection from that DataSource.
    		DataSource ds = DataSourceMgr.getInstance().getDataSource(kdbModel.getModelName());
    		JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(kdbModel.getModelName());
    		
    		if (ds== null) {
    			loger.info("未找到sourceName为"+kdbModel.getModelName()+"的元数据库访问参数 ");
    			return false;
    		}
    		loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName()+ "的数据库连接");
    		Connection kdbConn = ds.getConnection();
    		loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为：" +ja.getUserName()+ "的数据库连接成功");
    		//读取全部道路名编号数据
    		ObjectArrayList<RdName> nameList = this.loadRdNames(kdbConn);
    		// An empty or missing name table counts as failure. That makes loadLinkData return
    		// false after the links and their forms are already in the layer, and before any
    		// limits are loaded.
    		if (nameList == null || nameList.size() == 0) {
    			loger.error("道路名库加载失败");
    			kdbConn.close();
    			return false;
    		}
    		// The name connection is closed as soon as the list is read; every step after this
    		// uses conn.
    		kdbConn.close();
    		RdNameProxy proxy = new RdNameProxy();
    		proxy.setNameList(nameList);
    		gdbModel.setRdNameProxy(proxy);
    		//根据名编号建索引
    		Long2ObjectOpenHashMap<ObjectArrayList<RdName>> nameMap = new Long2ObjectOpenHashMap<ObjectArrayList<RdName>>();
    		ObjectListIterator<RdName> iter = nameList.iterator();
    		RdName aName = null;
    		while (iter.hasNext()) {
    			aName = iter.next();
    			ObjectArrayList<RdName> list = nameMap.get(aName.getNameGroupId());
    			if (list == null) {
    				list = new ObjectArrayList<RdName>();
    				nameMap.put(aName.getNameGroupId(), list);
    			}
    			
    			list.add(aName);
    		}

    		loger.info("加载rd_link_name数据开始");
    	    //加载道路关联名数据
    		String strSql = "select  \r\n" + 
    						"  LINK_PID,\r\n" + 
    						"  SEQ_NUM,\r\n" + 
    						"  NAME_GROUPID,\r\n" + 
    						"  NAME_CLASS,\r\n" + 
    						"  INPUT_TIME,\r\n" + 
    						"  NAME_TYPE,\r\n" + 
    						"  SRC_FLAG,\r\n" + 
    						"  ROUTE_ATT,\r\n" + 
    						"  CODE  from rd_link_name order by LINK_PID";
    		QueryRunner runner = new QueryRunner();
    		Object[] handlerParam = new Object[2];
    		//道路支持对象
    		handlerParam[0] = ly;
    		//道路名ID索引对象
    		handlerParam[1] = nameMap;
    		int fetchSize = 5000;	
    		runner.query(conn, strSql, fetchSize,handlerParam, new ResultSetHandlerExt() {		
    			public void handle(ResultSet rs, Object[] handerParams)throws SQLException {
    				Layer<RdLinkElement> layer =(Layer<RdLinkElement>)handerParams[0] ;
    				Long2ObjectOpenHashMap<ObjectArrayList<RdName>> nameMap = (Long2ObjectOpenHashMap<ObjectArrayList<RdName>>)handerParams[1];
    				
    				long preLink= 0 ;
    				long curLink = 0;
    				RdLinkElement ft = null;
    				RdLinkElement.RdLinkName ln = null;
    				long nameGroupid = 0;
    				LinkedList<RdLinkElement.RdLinkName> lnList = new LinkedList<RdLinkElement.RdLinkName>();		
    				while(rs.next()){
    					curLink =  rs.getLong("LINK_PID");
    					if(curLink != preLink && preLink > 0){
    						ft =  (RdLinkElement)layer.getByElementId(preLink); 
    						if( ft != null){
    							ft.setLinkNames(lnList);
    					    }
    						
    						lnList = new LinkedList<RdLinkElement.RdLinkName>();
    					}
    					
    					ln = new RdLinkElement.RdLinkName();
    					ln.setSeqNum(rs.getByte("SEQ_NUM"));
    					ln.setSrcFlag(rs.getByte("SRC_FLAG"));
    					ln.setCode(rs.getByte("CODE"));
    					ln.setNameClass(rs.getByte("NAME_CLASS"));
    					nameGroupid = rs.getLong("NAME_GROUPID");
    					ln.setNameType(rs.getByte("NAME_TYPE"));			
    					ln.setRouteAtt(rs.getByte("ROUTE_ATT"));
    					//从索引Map中获取nameID的全部属性
    					ln.setNameList(nameMap.get(nameGroupid));			
    					lnList.add(ln);
    					preLink = curLink;
    				}
    				
    				ft =  (RdLinkElement)layer.getByElementId(preLink); 
    				if( ft != null){
    					ft.setLinkNames(lnList);
    				}

    			}
    		},new Object[] {});	
    		loger.info("加载rd_link_name数据完成");
    		// clear only empties the index. The per-group lists stay reachable from the RdLinkName
    		// objects and the proxy list that already hold them.
    		nameMap.clear();
    		
    	}
    		return true;
    	}
    	
    /**
     * Applies the same run grouping as loadNodeForm to rd_link_form. Each link receives a
     * ByteOpenHashSet of its FORM_OF_WAY codes through setLinkFormSet, and duplicate codes
     * collapse to one.
     */
    private boolean loadRdLinkForm(Layer<RdLinkElement> ly,Connection conn) throws SQLException {
    	
    	if(ly == null || conn == null){
    		loger.info("加载rd_link_form数据失败: 参数为空");
    		return false;
    	}else{
    		loger.info("加载rd_link_form数据开始");
    	    //加载道路形态数据
    		String strSql ="select  LINK_PID , FORM_OF_WAY from rd_link_form order by LINK_PID ";
    		QueryRunner runner = new QueryRunner();
    		Object[] handlerParam = new Object[1];
    		//道路属性支持对象
    		handlerParam[0] = ly;
    		int fetchSize = 5000;	
    		runner.query(conn, strSql, fetchSize,handlerParam, new ResultSetHandlerExt() {		
    			public void handle(ResultSet rs, Object[] handerParams)throws SQLException {
    				Layer<RdLinkElement> layer =(Layer<RdLinkElement>)handerParams[0] ;				
    				
    				RdLinkElement ft = null;
    				ByteOpenHashSet lnList = new ByteOpenHashSet();		
    				long preLink= 0 ;
    				long curLink = 0;
    				while(rs.next()){
    					curLink =  rs.getLong("LINK_PID");
    					if(curLink != preLink && preLink > 0){
    						ft =  (RdLinkElement)layer.getByElementId(preLink); 
    						if( ft != null){
    							ft.setLinkFormSet(lnList);
    					    }
    						
    						lnList =  new ByteOpenHashSet();
    					}
    					
    				    lnList.add(rs.getByte("FORM_OF_WAY"));			       
    					preLink = curLink;
    				}
    				
    				ft =  (RdLinkElement)layer.getByElementId(preLink);
    				//ft的值有可能为空
    				if( ft != null){
    					ft.setLinkFormSet(lnList);
    				}

    			}
    		},new Object[] {});	
    		
    			
		loger.info("加载rd_link_form数据完成");
	}
    	return true;
    }
    
    /**
     * Groups RD_LINK_LIMIT rows by LINK_PID into lists of RdLinkLimit, one list per link. Only
     * LINK_PID is sorted, so the limits within one link keep database order.
     */
    private boolean loadRdLinkLimit(Layer<RdLinkElement> ly,Connection conn) throws SQLException {
    	
    	if(ly == null || conn == null){
    		loger.info("加载rd_link_limit数据失败: 参数为空");
    		return false;
    	}else{
    		loger.info("加载rd_link_limit数据开始");
    	    //加载道路限制数据
    		String strSql ="SELECT LINK_PID,TYPE,LIMIT_DIR,TIME_DOMAIN,VEHICLE,\r\n" + 
    						"TOLL_TYPE,WEATHER,INPUT_TIME,PROCESS_FLAG FROM RD_LINK_LIMIT  ORDER BY  LINK_PID ";
    		QueryRunner runner = new QueryRunner();
    		Object[] handlerParam = new Object[1];
    		//道路属性支持对象
    		handlerParam[0] = ly;
    		int fetchSize = 5000;	
    		runner.query(conn, strSql, fetchSize,handlerParam, new ResultSetHandlerExt() {		
    			public void handle(ResultSet rs, Object[] handerParams)throws SQLException {
    				Layer<RdLinkElement> layer =(Layer<RdLinkElement>)handerParams[0] ;	
    				
    				
    				long preLink= 0 ;
    				long curLink = 0;
    				RdLinkElement ft = null;
    				LinkedList<RdLinkElement.RdLinkLimit> lmList = new LinkedList<RdLinkElement.RdLinkLimit>();		
    				while(rs.next()){
    					curLink =  rs.getLong("LINK_PID");
    					if(curLink != preLink && preLink > 0){
    						ft =  (RdLinkElement)layer.getByElementId(preLink); 
    						if( ft != null){
    							ft.setLinkLimits(lmList);
    					    }
    						
    						lmList = new LinkedList<RdLinkElement.RdLinkLimit>();
    					}
    					
    					RdLinkElement.RdLinkLimit lm = new RdLinkElement.RdLinkLimit();
    					lm.setType(rs.getByte("TYPE"));
    					lm.setLimitDir(rs.getByte("LIMIT_DIR"));
    					lm.setTimeDomin(rs.getString("TIME_DOMAIN"));
    					lm.setVehicle(rs.getDouble("VEHICLE"));
    					lm.setTollType(rs.getByte("TOLL_TYPE"));
    					lm.setWeather(rs.getByte("WEATHER"));
    					lm.setInputTime(rs.getString("INPUT_TIME"));
    					lm.setProcessFlag(rs.getByte("PROCESS_FLAG"));
    				
    					lmList.add(lm);
    					preLink = curLink;
    				}
    				
    				ft =  (RdLinkElement)layer.getByElementId(preLink);
    				//ft的值有可能为空
    				if( ft != null){
    					ft.setLinkLimits(lmList);
    				}

    			}
    		},new Object[] {});	
    		
    			
		loger.info("加载rd_link_limit数据完成");
	}
    	return true;
    }
    
    /**
     * Builds crossings in four passes: rd_cross with its main node, then inner links, member nodes
     * and names. Only crossLayer is checked here; the sub-loaders check linkLayer and nodeLayer
     * and return false when either is null. The three later passes attach data only to crossings
     * the first pass added.
     */
    public boolean loadRdCross(Layer<RdCrossElement> crossLayer,
			Layer<RdLinkElement> linkLayer,
			Layer<RdNodeElement> nodeLayer){
		
		if(crossLayer == null){
			loger.info("加载路口数据失败:参数为空");
			return false;
		}
		
		JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(getSourceName());
		Connection conn = null;
		loger.info("加载路口数据开始");
		try {
			
			//从连接池取一个连接
			loger.info("开始获取数据源IP为：" + ja.getUrl()
					+ ",  userName为：" + ja.getUserName() + "的数据库连接");			
			conn = getConnection();
			loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为："
					+ ja.getUserName() + "的数据库连接成功");

			if(conn == null){
				return false;
			}
			
		 	if(!loadCrossData(crossLayer,nodeLayer,conn)){
		 		conn.close();
		    	return false;
		    }
		    
		    if(!loadCrossLink(crossLayer,linkLayer,conn)){
		    	conn.close();
		    	return false;
		    }
		    
		    if(!loadCrossNode(crossLayer,nodeLayer,conn)){
		    	conn.close();
		    	return false;
		    }
		    
		    if(!loadCrossName(crossLayer,conn)){
		    	conn.close();
		    	return false;
		    }

			
		} catch (SQLException se) {
			loger.error("加载路口数据失败", se);
			return false;
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException se) {
			}
		}
		loger.info("加载路口数据完成");
		return true;
	}
    

	private boolean loadCrossData(Layer<RdCrossElement> crossLayer,Layer<RdNodeElement> nodeLayer,Connection conn) throws SQLException{
		if(crossLayer == null || conn == null || nodeLayer == null){
			loger.error("加载路口数据失败: 参数为空");
			return false;
		}else{
		  loger.info("加载rd_cross数据开始");
		  // Joins each crossing to its RD_CROSS_NODE rows. COUNT(1) OVER (PARTITION BY PID) in the
		  // subquery counts all nodes of the crossing before the outer IS_MAIN = 1 filter applies.
		  // Example: a crossing with three nodes, one of them main, yields one row whose NODECOUNT
		  // is 3 and whose NODE_PID is the main node.
		  String strSql =" SELECT RC.PID, RC.TYPE, RC.SIGNAL, RC.ELECTROEYE, U.NODE_PID, U.NODECOUNT\r\n" + 
		  				 "  FROM RD_CROSS RC,\r\n" + 
		  				 "       (SELECT CN.PID,\r\n" + 
		  				 "               CN.NODE_PID,\r\n" + 
		  				 "               CN.IS_MAIN,\r\n" + 
		  				 "               COUNT(1) OVER(PARTITION BY PID ORDER BY 1) NODECOUNT\r\n" + 
		  				 "          FROM RD_CROSS_NODE CN) U\r\n" + 
		  				 " WHERE RC.PID = U.PID\r\n" + 
		  				 "   AND U.IS_MAIN = 1  ";
		  
		  QueryRunner runner = new QueryRunner();
		  Object[] handlerParam = new Object[2];
		  //路口支持对象
		  handlerParam[0] = crossLayer;	
		  //节点支持对象
		  handlerParam[1] = nodeLayer;
		  
		  int fetchSize = 5000;	
		  runner.query(conn, strSql, fetchSize,handlerParam, new ResultSetHandlerExt() {		
			  public void handle(ResultSet rs, Object[] handerParams)throws SQLException {
				  		Layer<RdCrossElement> layer = (Layer<RdCrossElement>)handerParams[0];
				  		Layer<RdNodeElement> nodeLayer = (Layer<RdNodeElement>)handerParams[1];
						RdCrossElement ce = null;
						RdNodeElement node = null;
						long nodePid = 0;
						while(rs.next()){
							ce = new RdCrossElement();
							ce.setId(rs.getLong("PID"));
							ce.setType(rs.getByte("TYPE"));
							ce.setSignal(rs.getByte("SIGNAL"));
							ce.setElectroEye(rs.getByte("ELECTROEYE"));
							ce.setNodeCount(rs.getByte("NODECOUNT"));
							nodePid = rs.getLong("NODE_PID");
							// A crossing whose main node is missing from nodeLayer is never added.
							// The link, node and name passes therefore find nothing for its PID,
							// and their rows for it are dropped.
							node = nodeLayer.getByElementId(nodePid);
							//关系未构建,抛弃
							if(node == null){
								continue;
							}else{
								ce.setMainNode(node);							
							}
							//更新到支持对象
							layer.add(ce);
						}
					}
				},new Object[] {});	
		  loger.info("加载rd_cross数据完成");
		}
		return true;
	}
	
	/**
	 * Gathers RD_CROSS_LINK rows per crossing into a hash set of links and stores it with
	 * setInnerLinkSet. Each link in the set registers the crossing, so the relation is recorded on
	 * both sides. Link ids not found in linkLayer are left out of the set.
	 */
	private boolean loadCrossLink(Layer<RdCrossElement> crossLayer,Layer<RdLinkElement> linkLayer,Connection conn) throws SQLException{
		if(crossLayer == null || linkLayer == null || conn == null){
			loger.error("加载路口link数据失败: 参数为空");
			return false;
		}else{
		  loger.info("加载rd_cross_link数据开始");
		  String strSql =" SELECT RCL.PID, RCL.LINK_PID FROM RD_CROSS_LINK RCL ORDER BY RCL.PID ";
		  QueryRunner runner = new QueryRunner();
		  Object[] handlerParam = new Object[2];
		  handlerParam[0] = crossLayer;
		  handlerParam[1] = linkLayer;
		  
		  int fetchSize = 5000;	
		  runner.query(conn, strSql, fetchSize,handlerParam, new ResultSetHandlerExt() {		
			public void handle(ResultSet rs, Object[] handerParams)throws SQLException {
				Layer<RdCrossElement> crossLayer = (Layer<RdCrossElement>)handerParams[0];
				Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>)handerParams[1];
				ObjectOpenHashSet<RdLinkElement> linkSet = new ObjectOpenHashSet<RdLinkElement>();
				RdLinkElement link = null;
				long preId = 0;
				long curId = 0;
				long linkPid = 0;
				RdCrossElement cross = null;
				while(rs.next()){
					curId = rs.getLong("PID");
					// The finished set is stored and walked before it is replaced, so each link of
					// that crossing registers it once. A link listed twice for one crossing is the
					// same layer object and appears once in the hash set.
					if(curId != preId && preId > 0){
						cross = crossLayer.getByElementId(preId);
						if(cross != null){
							cross.setInnerLinkSet(linkSet);
							ObjectIterator<RdLinkElement> linkIter = linkSet.iterator();
							while(linkIter.hasNext()){
								linkIter.next().registerRelationship(cross);
							}
						}
						linkSet = new ObjectOpenHashSet<RdLinkElement>();
					}
					linkPid = rs.getLong("LINK_PID");
					link = linkLayer.getByElementId(linkPid);
					if(link != null){
					    linkSet.add(link);
					}
					preId = curId;
				}
				
				cross = crossLayer.getByElementId(preId);
				if(cross != null){
					cross.setInnerLinkSet(linkSet);
					ObjectIterator<RdLinkElement> linkIter = linkSet.iterator();
					while(linkIter.hasNext()){
						linkIter.next().registerRelationship(cross);
					}
				}
			}
		},new Object[] {});	
		  
		loger.info("加载rd_cross_link数据完成");
		}
		return true;
		
	}
	
	/**
	 * Mirrors loadCrossLink for RD_CROSS_NODE. The query has no IS_MAIN filter, so every node of
	 * the crossing, main or not, goes into the set passed to setCrossNodes, and each of those
	 * nodes registers the crossing.
	 */
	private boolean loadCrossNode(Layer<RdCrossElement> crossLayer,Layer<RdNodeElement> nodeLayer,Connection conn) throws SQLException{
		if(crossLayer == null || nodeLayer == null || conn == null){
			loger.error("加载路口Node数据失败: 参数为空");
			return false;
		}else{
		  loger.info("加载rd_cross_node数据开始");
		  String strSql =" SELECT RN.PID,RN.NODE_PID FROM RD_CROSS_NODE RN ORDER BY RN.PID";
		  QueryRunner runner = new QueryRunner();
		  Object[] handlerParam = new Object[2];
		  handlerParam[0] = crossLayer;
		  handlerParam[1] = nodeLayer;
		  
		  int fetchSize = 5000;	
		  runner.query(conn, strSql, fetchSize,handlerParam, new ResultSetHandlerExt() {		
			public void handle(ResultSet rs, Object[] handerParams)throws SQLException {
				Layer<RdCrossElement> crossLayer = (Layer<RdCrossElement>)handerParams[0];
				Layer<RdNodeElement> nodeLayer = (Layer<RdNodeElement>)handerParams[1];
				ObjectOpenHashSet<RdNodeElement> nodeSet = new ObjectOpenHashSet<RdNodeElement>();
				RdNodeElement node = null;
				long preId = 0;
				long curId = 0;
				long nodePid = 0;
				RdCrossElement cross = null;
				while(rs.next()){
					curId = rs.getLong("PID");
					// A crossing PID that loadCrossData did not add gets no set here, and its
					// nodes do not register anything.
					if(curId != preId && preId > 0){
						cross = crossLayer.getByElementId(preId);
						if(cross != null){
							cross.setCrossNodes(nodeSet);
							ObjectIterator<RdNodeElement> nodeIter = nodeSet.iterator();
							while(nodeIter.hasNext()){
								nodeIter.next().registerRelationship(cross);
							}
						}
						nodeSet = new ObjectOpenHashSet<RdNodeElement>();
					}
					
					nodePid = rs.getLong("NODE_PID");
					node = nodeLayer.getByElementId(nodePid);
					if(node != null){
						nodeSet.add(node);
					}
					
					preId = curId;
				}
				
				cross = crossLayer.getByElementId(preId);
				if(cross != null){
					cross.setCrossNodes(nodeSet);
					ObjectIterator<RdNodeElement> nodeIter = nodeSet.iterator();
					while(nodeIter.hasNext()){
						nodeIter.next().registerRelationship(cross);
					}
				}
			}
		},new Object[] {});	
		  
		loger.info("加载rd_cross_node数据完成");
		}
		return true;
	}


	/**
	 * 加载路口名称数据
	 */
	private boolean loadCrossName(final Layer<RdCrossElement> crossLayer,
			Connection conn) throws SQLException {
		// Groups rd_cross_name rows by pid into Name lists. Each list goes to the crossing found
		// by that pid, and a pid with no crossing in the layer drops its names.
		if (crossLayer == null || conn == null) {
			loger.error("加载路口名称数据失败: 参数为空");
			return false;
		}
		loger.info("加载路口名称数据开始");

		String strSql = " SELECT rcn.pid,rcn.name_id,rcn.name_groupid,rcn.lang_code,rcn.name,rcn.phonetic,rcn.src_flag "
				+ "FROM rd_cross_name rcn ORDER BY rcn.pid ";

		QueryRunner runner = new QueryRunner();

		Object[] handlerParam = { crossLayer };

		int fetchSize = 5000;
		
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {

					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {
						Layer<RdCrossElement> crossLayer = (Layer<RdCrossElement>) handerParams[0];
						LinkedList<Name> names = new LinkedList<Name>();
						long preId = 0;
						long curId = 0;
						Name aName = null;

						RdCrossElement cross = null;

						while (rs.next()) {
							curId = rs.getLong("PID");
							if ( curId != preId && preId > 0) {
								cross = (RdCrossElement) crossLayer.getByElementId(preId);
								if (cross != null) {
									cross.setCrossName(names);
								}
								names = new LinkedList<Name>();
							}
							aName = new Name();
							aName.setNameId(rs.getLong("NAME_ID"));
							aName.setNameGroupId(rs.getLong("NAME_GROUPID"));
							aName.setLangCode(rs.getString("LANG_CODE"));
							aName.setName(rs.getString("NAME"));
							aName.setNamePhonetic(rs.getString("PHONETIC"));
							aName.setSrcFlag(rs.getByte("SRC_FLAG"));
							names.add(aName);
							preId = curId;
						}

						cross = (RdCrossElement) crossLayer.getByElementId(preId);
						if (cross != null) {
							cross.setCrossName(names);
						}
					}

				}, new Object[0]);

		loger.info("加载路口名称数据完成");

		return true;
	}
	/**
	 * 加载分歧数据
	 */
	public boolean loadBranchData(Layer<RdBranchElement> branchLayer,
			Layer<RdLinkElement> linkLayer, Layer<RdNodeElement> nodeLayer) {
		// Runs seven passes in a fixed order: the branch table with its via links, details and
		// series rows, detail names, real signs, sign boards with their names, real images and
		// schematics. The name pass looks up attributes created by the attribute pass, and the
		// sign-board names look up boards from that method's own first query, so these steps
		// cannot be reordered.
		Connection conn = null;

		loger.info("加载分歧相关数据开始");

		JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(
				getSourceName());

		try {
			loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为："
					+ ja.getUserName() + "的数据库连接");

			conn = getConnection();

			loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为："
					+ ja.getUserName() + "的数据库连接成功");

			if (conn == null) {
				return false;
			}

			if (!loadBranchData(branchLayer, linkLayer, nodeLayer, conn)) {
				conn.close();
				return false;
			}

			if (!loadBranchAttribute(branchLayer, conn)) {
				conn.close();
				return false;
			}

			if (!loadBranchName(branchLayer, conn)) {
				conn.close();
				return false;
			}

			if (!loadBranchSignReal(branchLayer, conn)) {
				conn.close();
				return false;
			}

			if (!loadBranchSignBoard(branchLayer, conn)) {
				conn.close();
				return false;
			}

			if (!loadBranchRealImage(branchLayer, conn)) {
				conn.close();
				return false;
			}

			if (!loadBranchScheMatic(branchLayer, conn)) {
				conn.close();
				return false;
			}
		} catch (SQLException se) {
			// The exception is concatenated into the message text instead of being passed as a
			// separate argument, so only its string form reaches the log. The road, intersection
			// and object loaders below do the same.
			loger.error("加载分歧相关数据失败," + se);
			return false;
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException se) {
			}
		}

		loger.info("加载分歧相关数据完成");
		return true;

	}

	/**
	 * 加载分歧主表
	 */
	private boolean loadBranchData(final Layer<RdBranchElement> branchLayer,
			final Layer<RdLinkElement> linkLayer,
			final Layer<RdNodeElement> nodeLayer, Connection conn)
			throws SQLException {
		if (branchLayer == null || linkLayer == null || nodeLayer == null
				|| conn == null) {
			loger.error("加载分歧数据失败: 参数为空");
			return false;
		}
		loger.info("加载RD_BRANCH数据开始");

		String strSql = "SELECT RB.BRANCH_PID,RB.IN_LINK_PID,RB.NODE_PID,RB.OUT_LINK_PID,RB.RELATIONSHIP_TYPE"
				+ " FROM RD_BRANCH RB";

		QueryRunner runner = new QueryRunner();

		Object[] handlerParam = { branchLayer, linkLayer, nodeLayer };

		int fetchSize = 5000;
		
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {

					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {
						Layer<RdBranchElement> branchLayer = (Layer<RdBranchElement>) handerParams[0];
						Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>) handerParams[1];
						Layer<RdNodeElement> nodeLayer = (Layer<RdNodeElement>) handerParams[2];

						long in = 0;
						long pt = 0;
						long out = 0;

						RdLinkElement inLink = null;
						RdLinkElement outLink = null;
						RdNodeElement node = null;
						RdBranchElement branch = null;

						while (rs.next()) {
							branch = new RdBranchElement();
							branch.setId(rs.getLong("BRANCH_PID"));

							in = rs.getLong("IN_LINK_PID");
							inLink = (RdLinkElement) linkLayer.getByElementId(in);
							// A branch needs all three of in link, node and out link, and the
							// first missing one skips the row. Registration happens only after all
							// three are found, so a skipped branch leaves no relation on any
							// element.
							if (inLink == null) {
								continue;
							}

							pt = rs.getLong("NODE_PID");
							node = (RdNodeElement) nodeLayer.getByElementId(pt);
							if (node == null) {
								continue;
							}

							out = rs.getLong("OUT_LINK_PID");
							outLink = (RdLinkElement) linkLayer.getByElementId(out);
							if (outLink == null) {
								continue;
							}

							// Each of the three elements registers the branch before the branch
							// stores them, so the branch can later be reached from its in link,
							// its node or its out link.
							inLink.registerRelationship(branch);
							node.registerRelationship(branch);
							outLink.registerRelationship(branch);

							branch.setInLink(inLink);
							branch.setNode(node);
							branch.setOutLink(outLink);

							branch.setRelateionType(rs
									.getByte("RELATIONSHIP_TYPE"));

							branchLayer.add(branch);
						}
					}

				}, new Object[0]);

		loger.info("加载RD_BRANCH数据完成");

		loger.info("加载RD_BRANCH_VIA数据开始");

		// Via rows are sorted by branch, group and sequence, so one pass can split them first by
		// branch and then by GROUP_ID into a list of link lists. Example: (5,1,A), (5,1,B),
		// (5,2,C), (6,1,D) give branch 5 [[A,B],[C]] and branch 6 [[D]].
		strSql = "SELECT BV.BRANCH_PID,BV.LINK_PID,BV.GROUP_ID,BV.SEQ_NUM FROM RD_BRANCH_VIA BV ORDER BY BV.BRANCH_PID, BV.GROUP_ID,BV.SEQ_NUM";

		// runner and handlerParam are reused from the first query, so this handler reads the same
		// branch and link layers at the same indexes.
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {

					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {

						Layer<RdBranchElement> branchLayer = (Layer<RdBranchElement>) handerParams[0];

						Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>) handerParams[1];

						long preBranchId = 0;
						long curBranchId = 0;
						// preGroupId starts at -1, and the > 0 guard means a group boundary is
						// seen only when the previous GROUP_ID is positive. The branch check comes
						// first, so a row that starts a new branch never also closes a group.
						int preGroupId = -1;
						int curGroupId = -1;

						RdLinkElement link = null;
						RdBranchElement branch = null;

						LinkedList<RdLinkElement> viaLinks = new LinkedList<RdLinkElement>();

						LinkedList<LinkedList<RdLinkElement>> viaLinkGroups = new LinkedList<LinkedList<RdLinkElement>>();

						while (rs.next()) {
							curBranchId = rs.getLong("BRANCH_PID");
							curGroupId = rs.getInt("GROUP_ID");
							if (curBranchId != preBranchId
									&& preBranchId > 0) {
								branch = (RdBranchElement) branchLayer.getByElementId(preBranchId);
								if (branch != null) {
									// The still-open last group is appended before the groups are
									// stored. Every via link in every group then registers the
									// branch.
									viaLinkGroups.add(viaLinks);
									branch.setViaLinkGroup(viaLinkGroups);
									Iterator<LinkedList<RdLinkElement>> viaGroupIter = viaLinkGroups
											.iterator();
									while (viaGroupIter.hasNext()) {
										LinkedList<RdLinkElement> linkGroup = viaGroupIter
												.next();
										Iterator<RdLinkElement> viaLink = linkGroup
												.iterator();
										while (viaLink.hasNext()) {
											viaLink.next().registerRelationship(
													branch);
										}
									}
								}
								// The group list and the open group both start fresh for the next
								// branch, so no links carry over between branches.
								viaLinks = new LinkedList<RdLinkElement>();
								viaLinkGroups = new LinkedList<LinkedList<RdLinkElement>>();

							} else if (curGroupId != preGroupId
									&& preGroupId > 0) {
								// A group change inside the same branch closes only the link list;
								// the list of groups stays open until the branch ends.
								viaLinkGroups.add(viaLinks);
								viaLinks = new LinkedList<RdLinkElement>();
							}

							link = (RdLinkElement) linkLayer
									.getByElementId(rs.getLong("LINK_PID"));
							// An unknown LINK_PID is left out, so the registerRelationship loop
							// never meets a null entry.
							if (link != null) {
								viaLinks.add(link);
							}
							preBranchId = curBranchId;
							preGroupId = curGroupId;
						}
						// The loop flushes only on a branch change, so the final branch's groups
						// are closed and registered here in the same way.
						branch = (RdBranchElement) branchLayer.getByElementId(preBranchId);
						if (branch != null) {
							viaLinkGroups.add(viaLinks);
							branch.setViaLinkGroup(viaLinkGroups);
							Iterator<LinkedList<RdLinkElement>> viaGroupIter = viaLinkGroups
									.iterator();
							while (viaGroupIter.hasNext()) {
								LinkedList<RdLinkElement> linkGroup = viaGroupIter
										.next();
								Iterator<RdLinkElement> viaLink = linkGroup
										.iterator();
								while (viaLink.hasNext()) {
									viaLink.next()
											.registerRelationship(branch);
								}
							}
						}

					}
				}, new Object[0]);

		loger.info("加载RD_BRANCH_VIA数据完成");
		return true;
	}

	/**
	 * 加载分歧属性表
	 */
	private boolean loadBranchAttribute(final Layer<RdBranchElement> branchLayer,
			Connection conn) throws SQLException {
		// Fills each branch's attribute list in two queries. The first reads RD_BRANCH_DETAIL,
		// whose DETAIL_ID becomes the detail pid that loadBranchName later matches. The second
		// reads RD_SERIESBRANCH, mapped onto the same RdBranchAttribute shape. Both group rows by
		// BRANCH_PID and pass each run to setAttribute.
		if (branchLayer == null || conn == null) {
			loger.error("加载分歧数据失败: 参数为空");
			return false;
		}
		loger.info("加载RD_BRANCH_DETAIL数据开始");

		String strSql = "SELECT BD.DETAIL_ID,BD.BRANCH_PID,BD.VOICE_DIR,BD.ESTAB_TYPE,BD.NAME_KIND,BD.EXIT_NUM,\r\n"
				+ "BD.BRANCH_TYPE,BD.ARROW_CODE,BD.PATTERN_CODE,BD.ARROW_FLAG,BD.GUIDE_CODE \r\n"
				+ "FROM RD_BRANCH_DETAIL BD ORDER BY BRANCH_PID";

		QueryRunner runner = new QueryRunner();

		Object[] handlerParam = { branchLayer };

		int fetchSize = 5000;
		
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {

					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {
						Layer<RdBranchElement> branchLayer = (Layer<RdBranchElement>) handerParams[0];
						long preId = 0;
						long curId = 0;

						LinkedList<RdBranchAttribute> branchInfo = new LinkedList<RdBranchAttribute>();
						RdBranchElement branch = null;

						RdBranchAttribute detail = null;

						while (rs.next()) {
							curId = rs.getLong("BRANCH_PID");
							// Runs are keyed by BRANCH_PID alone, so the details of one branch
							// keep the order the database returns them in.
							if (curId != preId && preId > 0) {
								branch = (RdBranchElement) branchLayer.getByElementId(preId);
								if (branch != null) {
									branch.setAttribute(branchInfo);
								}
								branchInfo = new LinkedList<RdBranchElement.RdBranchAttribute>();
							}
							detail = new RdBranchAttribute();
							// DETAIL_ID is kept as the detail pid because loadBranchName attaches
							// names to attributes by matching this value.
							detail.setDetailPid(rs.getLong("DETAIL_ID"));
							detail.setVoiceDir(rs.getByte("VOICE_DIR"));
							detail.setEstabType(rs.getByte("ESTAB_TYPE"));
							detail.setNameKind(rs.getByte("NAME_KIND"));
							detail.setExitNum(rs.getString("EXIT_NUM"));
							detail.setBranchType(rs.getByte("BRANCH_TYPE"));
							detail.setArrowCode(rs.getString("ARROW_CODE"));
							detail.setPatternCode(rs.getString("PATTERN_CODE"));
							detail.setArrowFlag(rs.getByte("ARROW_FLAG"));
							detail.setGuideCode(rs.getByte("GUIDE_CODE"));
							branchInfo.add(detail);
							preId = curId;
						}
						branch = (RdBranchElement) branchLayer.getByElementId(preId);
						if (branch != null) {
							branch.setAttribute(branchInfo);
						}
					}

				}, new Object[0]);

		loger.info("加载RD_BRANCH_DETAIL数据完成");

		loger.info("加载RD_SERIALBRANCH数据开始");

		// RD_SERIESBRANCH has no columns for several attribute fields, so the SQL supplies
		// constants. ESTAB_TYPE, NAME_KIND and GUIDE_CODE are 9, EXIT_NUM is NULL, and BRANCH_TYPE
		// is 100 when TYPE is 0 and 101 otherwise. The aliases let the handler read them by the
		// same column names as the detail pass.
		strSql = "SELECT BD.BRANCH_PID,\r\n"
				+ "BD.VOICE_DIR,\r\n"
				+ "9 ESTAB_TYPE,\r\n"
				+ "9 NAME_KIND,\r\n"
				+ "NULL EXIT_NUM,\r\n"
				+ "CASE \r\n"
				+ "  WHEN TYPE=0 THEN 100\r\n"
				+ "  ELSE 101\r\n"
				+ "END  BRANCH_TYPE,\r\n"
				+ "BD.ARROW_CODE,\r\n"
				+ "BD.PATTERN_CODE,\r\n"
				+ " ARROW_FLAG,\r\n"
				+ "9  GUIDE_CODE \r\n"
				+ "FROM RD_SERIESBRANCH BD ORDER BY BRANCH_PID";
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {

					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {
						Layer<RdBranchElement> branchLayer = (Layer<RdBranchElement>) handerParams[0];
						long preId = 0;
						long curId = 0;

						LinkedList<RdBranchAttribute> branchInfo = new LinkedList<RdBranchAttribute>();
						RdBranchElement branch = null;

						RdBranchAttribute detail = null;

						while (rs.next()) {
							curId = rs.getLong("BRANCH_PID");
							if (curId != preId && preId > 0) {
								branch = (RdBranchElement) branchLayer.getByElementId(preId);
								if (branch != null) {
									branch.setAttribute(branchInfo);
								}
								branchInfo = new LinkedList<RdBranchElement.RdBranchAttribute>();
							}
							// This query selects no DETAIL_ID, and the handler never calls
							// setDetailPid, so series attributes get no detail pid from this pass.
							detail = new RdBranchAttribute();
							detail.setVoiceDir(rs.getByte("VOICE_DIR"));
							detail.setEstabType(rs.getByte("ESTAB_TYPE"));
							detail.setNameKind(rs.getByte("NAME_KIND"));
							detail.setExitNum(rs.getString("EXIT_NUM"));
							detail.setBranchType(rs.getByte("BRANCH_TYPE"));
							detail.setArrowCode(rs.getString("ARROW_CODE"));
							detail.setPatternCode(rs.getString("PATTERN_CODE"));
							detail.setArrowFlag(rs.getByte("ARROW_FLAG"));
							detail.setGuideCode(rs.getByte("GUIDE_CODE"));
							branchInfo.add(detail);
							preId = curId;
						}
						branch = (RdBranchElement) branchLayer.getByElementId(preId);
						if (branch != null) {
							branch.setAttribute(branchInfo);
						}
					}

				}, new Object[0]);

		loger.info("加载RD_SERIALBRANCH数据完成");

		return true;
	}

	/**
	 * 加载分歧名称表
	 */
	private boolean loadBranchName(final Layer<RdBranchElement> branchLayer,
			Connection conn) throws SQLException {
		// Names come from RD_BRANCH_NAME joined to RD_BRANCH_DETAIL to pick up BRANCH_PID, sorted
		// by DETAIL_ID and SEQ_NUM. Each run of one detail id is attached to the RdBranchAttribute
		// with that detail pid, found by a linear scan of the branch's attribute list.
		// loadBranchAttribute must therefore run first.
		if (branchLayer == null || conn == null) {
			loger.error("加载分歧名称数据失败: 参数为空");
			return false;
		}
		loger.info("加载RD_BRANCH_NAME数据开始");

		String strSql = "SELECT BD.BRANCH_PID,\r\n"
				+ "       NAME_ID,\r\n"
				+ "       NAME_GROUPID,\r\n"
				+ "       BN.DETAIL_ID,\r\n"
				+ "       SEQ_NUM,\r\n"
				+ "       NAME_CLASS,\r\n"
				+ "       LANG_CODE,\r\n"
				+ "       NAME,\r\n"
				+ "       PHONETIC,\r\n"
				+ "       SRC_FLAG,\r\n"
				+ "       VOICE_FILE\r\n"
				+ "  FROM RD_BRANCH_NAME BN, RD_BRANCH_DETAIL BD\r\n"
				+ " WHERE BN.DETAIL_ID = BD.DETAIL_ID\r\n"
				+ " ORDER BY BN.DETAIL_ID, BN.SEQ_NUM";

		QueryRunner runner = new QueryRunner();

		Object[] handlerParam = { branchLayer };

		int fetchSize = 5000;
		
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {

					@SuppressWarnings("all")
					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {
						Layer<RdBranchElement> branchLayer = (Layer<RdBranchElement>) handerParams[0];
						long preId = 0;
						long curId = 0;
						long branchId = 0;

						RdBranchElement branch = null;
						LinkedList<RdBranchName> branchNames = new LinkedList<RdBranchName>();

						RdBranchName name = null;

						while (rs.next()) {
							curId = rs.getLong("DETAIL_ID");
							// A change of DETAIL_ID, not of branch, closes a run, so the names of
							// two details on one branch go to separate attributes.
							if (curId != preId && preId > 0) {
								branch = (RdBranchElement) branchLayer.getByElementId(branchId);
								if (branch != null) {
									LinkedList<RdBranchAttribute> branchInfo = branch
											.getAttribute();
									Iterator iter = branchInfo.iterator();
									while (iter.hasNext()) {
										RdBranchAttribute detail = (RdBranchAttribute) iter
												.next();
										// Only the first attribute with a matching detail pid
										// receives the list; the break ends the scan there.
										if (detail.getDetailPid() == preId) {
											detail.setBranchNames(branchNames);
											break;
										}
									}
								}
								branchNames = new LinkedList<RdBranchElement.RdBranchAttribute.RdBranchName>();
							}
							// branchId is overwritten only after the flush check, so when a new
							// detail arrives it still holds the branch of the run being closed.
							// Example: rows (branch 5, detail 50), (5, 50), (6, 60). On the third
							// row the flush searches branch 5 for detail 50 before branchId
							// becomes 6.
							branchId = rs.getLong("BRANCH_PID");
							name = new RdBranchName();
							name.setNameId(rs.getLong("NAME_ID"));
							name.setNameGroupId(rs.getLong("NAME_GROUPID"));
							name.setSeqNum(rs.getByte("SEQ_NUM"));
							name.setNameClass(rs.getByte("NAME_CLASS"));
							name.setLangCode(rs.getString("LANG_CODE"));
							name.setName(rs.getString("NAME"));
							name.setNamePhonetic(rs.getString("PHONETIC"));
							name.setSrcFlag(rs.getByte("SRC_FLAG"));
							name.setVoiceFile(rs.getString("VOICE_FILE"));
							branchNames.add(name);
							preId = curId;
						}
						branch = (RdBranchElement) branchLayer.getByElementId(branchId);
						if (branch != null) {
							LinkedList<RdBranchAttribute> branchInfo = branch
									.getAttribute();
							Iterator iter = branchInfo.iterator();
							while (iter.hasNext()) {
								RdBranchAttribute detail = (RdBranchAttribute) iter
										.next();
								if (detail.getDetailPid() == preId) {
									detail.setBranchNames(branchNames);
									break;
								}
							}
						}
					}

				}, new Object[0]);

		loger.info("加载RD_BRANCH_NAME数据完成");

		return true;
	}


	
	/**
	 * 加载分歧实景看板数据
	 * @param branchLayer
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	@SuppressWarnings("unused")
	private boolean loadBranchSignReal(Layer<RdBranchElement> branchLayer,
			Connection conn) throws SQLException {
		// Groups RD_SIGNASREAL rows by BRANCH_PID into RdBranchSignReal entries. Each entry
		// carries only a SIGNBOARD_ID, and the list is stored on the branch with setSignReals.
		if (branchLayer == null || conn == null) {
			loger.error("加载分歧实景看板数据失败: 参数为空");
			return false;
		}

		loger.info("加载分歧实景看板数据开始");

		String strSql = "SELECT SR.BRANCH_PID,SR.SIGNBOARD_ID FROM RD_SIGNASREAL SR ORDER BY BRANCH_PID";

		QueryRunner runner = new QueryRunner();

		int fetchSize = 5000;

		Object[] handlerParam = new Object[] { branchLayer };

		// sqlParam is the empty statement parameter list. It is named here but plays the same role
		// as the new Object[0] used in other loaders.
		Object[] sqlParam = new Object[] {};

		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {
					@Override
					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {

						Layer<RdBranchElement> branchLayer = null;

						branchLayer = (Layer<RdBranchElement>) handerParams[0];

						long preId = 0;

						long curId = 0;

						RdBranchElement branch = null;

						RdBranchSignReal signReal = null;

						LinkedList<RdBranchSignReal> signList = new LinkedList<RdBranchSignReal>();

						while (rs.next()) {

							curId = rs.getLong("BRANCH_PID");

							if (curId != preId && preId > 0) {

								branch = branchLayer.getByElementId(preId);

								if (branch != null) {
									branch.setSignReals(signList);
								}

								signList = new LinkedList<RdBranchSignReal>();
							}

							

							signReal = new RdBranchSignReal();

							signReal.setSignBoardId(rs.getLong("SIGNBOARD_ID"));

							signList.add(signReal);

							preId = curId;
						}

						branch = branchLayer.getByElementId(preId);

						if (branch != null) {
							branch.setSignReals(signList);
						}
						

					}
				}, sqlParam);

		loger.info("加载分歧实景看板数据完成");
		return true;
	}

	@SuppressWarnings("unused")
	private boolean loadBranchSignBoard(Layer<RdBranchElement> branchLayer,
			Connection conn) throws SQLException {
		// Runs two queries. RD_SIGNBOARD builds each branch's board list, then RD_SIGNBOARD_NAME
		// joined to RD_SIGNBOARD adds names to boards in those lists. The second query reads the
		// boards back with getSignBoards, so it must follow the first.
		if (branchLayer == null || conn == null) {
			loger.error("加载分歧方向看板数据失败: 参数为空");
			return false;
		}

		loger.info("加载分歧方向看板数据开始");

		String strSql = "SELECT SB.BRANCH_PID,SB.SIGNBOARD_ID,SB.ARROW_CODE,SB.BACKIMAGE_CODE FROM  RD_SIGNBOARD SB order by BRANCH_PID";

		// 加载分歧方向看板数据
		QueryRunner runner = new QueryRunner();

		int fetchSize = 5000;

		Object[] handlerParam = new Object[] { branchLayer };

		Object[] sqlParam = new Object[] {};

		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {
					@Override
					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {

						Layer<RdBranchElement> branchLayer = null;

						branchLayer = (Layer<RdBranchElement>) handerParams[0];

						long preId = 0;

						long curId = 0;

						RdBranchElement branch = null;

						LinkedList<RdBranchSignBoard> signBoards = new LinkedList<RdBranchSignBoard>();

						RdBranchSignBoard signBoard = null;

						while (rs.next()) {

							curId = rs.getLong("BRANCH_PID");

							if (curId != preId && preId > 0) {

								branch = branchLayer.getByElementId(preId);

								if (branch != null) {
									branch.setSignBoards(signBoards);
								}

								signBoards = new LinkedList<RdBranchSignBoard>();
							}

							signBoard = new RdBranchSignBoard();

							signBoard.setSignBoardId(rs
									.getLong("SIGNBOARD_ID"));

							signBoard.setArrowCode(rs.getString("ARROW_CODE"));

							signBoard.setBackImageCode(rs
									.getString("BACKIMAGE_CODE"));

							signBoards.add(signBoard);

							preId = curId;
						}

						branch = branchLayer.getByElementId(preId);

						if (branch != null) {
							branch.setSignBoards(signBoards);
						}

					}
				}, sqlParam);

		// 加载分歧方向看板名称数据
		strSql = "SELECT SB.BRANCH_PID,\r\n" + "       SN.SIGNBOARD_ID,\r\n"
				+ "       SN.NAME_ID,\r\n" + "       SN.NAME_GROUPID,\r\n"
				+ "       SN.SEQ_NUM,\r\n" + "       SN.NAME_CLASS,\r\n"
				+ "       SN.LANG_CODE,\r\n" + "       SN.CODE_TYPE,\r\n"
				+ "       SN.NAME,\r\n" + "       SN.PHONETIC,\r\n"
				+ "       SN.VOICE_FILE,\r\n" + "       SN.SRC_FLAG\r\n"
				+ "  FROM RD_SIGNBOARD_NAME SN, RD_SIGNBOARD SB\r\n"
				+ " WHERE SN.SIGNBOARD_ID = SB.SIGNBOARD_ID\r\n"
				+ " ORDER BY SN.SIGNBOARD_ID,SN.SEQ_NUM";

		// Names are sorted by SIGNBOARD_ID and SEQ_NUM. The join supplies BRANCH_PID, so the
		// owning branch is found directly instead of by searching every branch.
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {
					@Override
					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {

						Layer<RdBranchElement> branchLayer = null;

						branchLayer = (Layer<RdBranchElement>) handerParams[0];

						long preId = 0;

						long curId = 0;
						
						long branchId = 0;

						RdBranchElement branch = null;

						RdBranchSignBoardName signBoardName = null;
						
						LinkedList<RdBranchSignBoard> signBoards=null;

						LinkedList<RdBranchSignBoardName> namesList = new LinkedList<RdBranchSignBoardName>();

						while (rs.next()) {

							curId = rs.getLong("SIGNBOARD_ID");

							if (curId != preId && preId > 0) {

								branch = branchLayer.getByElementId(branchId);
								
								
								if (branch != null) {
									
									// Boards are matched against preId, the SIGNBOARD_ID of the
									// run being closed, within the list the board pass stored on
									// that branch.
									signBoards=branch.getSignBoards();
									
									// 名称只挂到第一个编号相同的看板上
									for(RdBranchSignBoard signboard:signBoards)
									{
										
										if(signboard.getSignBoardId()==preId)
										{
											signboard.setNames(namesList);
											
											break;
										}
										
									}
									
								}

								namesList = new LinkedList<RdBranchSignBoardName>();
							}
							
							// As in loadBranchName, branchId is set after the flush, so the flush
							// still uses the branch of the board whose names just ended.
							branchId = rs.getLong("BRANCH_PID");

							// 创建名称实例
							signBoardName = new RdBranchSignBoardName();

							signBoardName.setNameId(rs.getLong("NAME_ID"));

							signBoardName.setNameGroupId(rs
									.getLong("NAME_GROUPID"));

							signBoardName.setSeqNum(rs.getByte("SEQ_NUM"));

							signBoardName.setNameClass(rs.getByte("NAME_CLASS"));

							signBoardName.setLangCode(rs.getString("LANG_CODE"));

							signBoardName.setCodeType(rs.getByte("CODE_TYPE"));

							signBoardName.setName(rs.getString("NAME"));

							signBoardName.setNamePhonetic(rs
									.getString("PHONETIC"));

							signBoardName.setVoiceFile(rs
									.getString("VOICE_FILE"));

							signBoardName.setSrcFlag(rs.getByte("SRC_FLAG"));

							namesList.add(signBoardName);

							preId = curId;
						}

						branch = branchLayer.getByElementId(branchId);

						if (branch != null) {
							
							signBoards=branch.getSignBoards();
							
							for(RdBranchSignBoard signboard:signBoards)
							{
								
								if(signboard.getSignBoardId()==preId)
								{
									signboard.setNames(namesList);
									
									break;
								}
								
							}
							
						}
					}
				}, sqlParam);

		loger.info("加载分歧方向看板数据完成");
		return true;
	}

	/**
	 * 
	 * @param branchLayer
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	private boolean loadBranchRealImage(Layer<RdBranchElement> branchLayer,
			Connection conn) throws SQLException {

		// Groups RD_BRANCH_REALIMAGE rows by BRANCH_PID into RdBranchRealImage lists that hold the
		// image type, real code and arrow code. Each list is stored on its branch with
		// setRealImageList.
		if (branchLayer == null || conn == null) {
			loger.error("加载分歧实景图数据失败: 参数为空");
			return false;
		}

		loger.info("加载分歧分歧实景图数据开始");

		String strSql = " SELECT BR.BRANCH_PID, BR.IMAGE_TYPE, BR.REAL_CODE, BR.ARROW_CODE  FROM RD_BRANCH_REALIMAGE BR order by BRANCH_PID";

		QueryRunner runner = new QueryRunner();

		int fetchSize = 5000;

		Object[] handlerParam = new Object[] { branchLayer };

		Object[] sqlParam = new Object[] {};

		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {
					@Override
					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {

						Layer<RdBranchElement> branchLayer = null;

						branchLayer = (Layer<RdBranchElement>) handerParams[0];

						long preId = 0;

						long curId = 0;

						RdBranchElement branch = null;

						LinkedList<RdBranchRealImage> imageList = new LinkedList<RdBranchRealImage>();

						RdBranchRealImage realImage = null;

						while (rs.next()) {

							curId = rs.getLong("BRANCH_PID");

							if (curId != preId && preId > 0) {

								branch = branchLayer.getByElementId(preId);

								if (branch != null) {
									branch.setRealImageList(imageList);
								}

								imageList = new LinkedList<RdBranchRealImage>();
							}

							realImage = new RdBranchRealImage();

							realImage.setImageType(rs.getByte("IMAGE_TYPE"));

							realImage.setRealCode(rs.getString("REAL_CODE"));

							realImage.setArrowCode(rs.getString("ARROW_CODE"));

							imageList.add(realImage);

							preId = curId;
						}

						branch = branchLayer.getByElementId(preId);

						if (branch != null) {
							branch.setRealImageList(imageList);
						}

					}
				}, sqlParam);

		loger.info("加载分歧实景图数据完成");

		return true;
	}
	
	/**
	 * @param branchLayer
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	private boolean loadBranchScheMatic(Layer<RdBranchElement> branchLayer,
			Connection conn) throws SQLException {
		
		// Groups RD_BRANCH_SCHEMATIC rows by BRANCH_PID into lists of RdBranchScheMatic, one list
		// per branch. Each entry keeps the schematic id, schematic code and arrow code, and the
		// list goes to the branch through setScheMatics.
		if (branchLayer == null || conn == null) {
			loger.error("加载大路口交叉点数据失败：参数为空");
			return false;
		}
		
		loger.info("加载大路口交叉点数据开始");
		
		String strSql = "SELECT BS.SCHEMATIC_ID,BS.BRANCH_PID,BS.SCHEMATIC_CODE,BS.ARROW_CODE,BS.MEMO FROM RD_BRANCH_SCHEMATIC BS order by BRANCH_PID";
		
		QueryRunner runner = new QueryRunner();
		
		Object[] handlerparam = new Object[] { branchLayer };
		
		int fetchsise = 5000;
		
		runner.query(conn, strSql, fetchsise, handlerparam,
				new ResultSetHandlerExt() {

					@Override
					public void handle(ResultSet rs, Object[] handlerparam)
							throws SQLException {
						
						Layer<RdBranchElement> branchLayer = (Layer<RdBranchElement>) handlerparam[0];
						long preId = 0;
						long curId = 0;
						RdBranchElement branch = null;
						LinkedList<RdBranchScheMatic> scheMaticList = new LinkedList<RdBranchScheMatic>();
						RdBranchScheMatic scheMatic = null;
						while (rs.next()) {

							curId = rs.getLong("BRANCH_PID");

							if (curId != preId && preId > 0) {

								branch = branchLayer.getByElementId(preId);

								if (branch != null) {
									branch.setScheMatics(scheMaticList);
								}

								scheMaticList = new LinkedList<RdBranchScheMatic>();
							}

							scheMatic = new RdBranchScheMatic();

							scheMatic
									.setScheMaticCode(rs
											.getString("SCHEMATIC_CODE"));

							scheMatic.setArrowCode(rs
									.getString("ARROW_CODE"));

							scheMatic.setScheMaticId(rs
									.getLong("SCHEMATIC_ID"));

							scheMaticList.add(scheMatic);

							preId = curId;
						}

						branch = branchLayer.getByElementId(preId);

						if (branch != null) {
							branch.setScheMatics(scheMaticList);
						}
					}
				}, new Object[0]);

		loger.info("加载大路口交叉点数据结束");

		return true;
	}
	
	
	/**
	 * 加载收费站相关数据
	 * @param tollgateLalyer
	 * @return
	 */
	public boolean loadTollgateData(Layer<RdTollgateElement> tollgateLalyer,Layer<RdLinkElement> linkLayer,Layer<RdNodeElement> nodeLayer) {

		// First loads tollgates; that step also loads their passages and names. Then it loads the
		// cost records between pairs of tollgates. The cost pass resolves both of its ends in the
		// same tollgate layer, so it has to come second.
		Connection conn = null;

		JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(
				this.getSourceName());

		loger.info("加载收费站相关数据开始");

		try {

			loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为："
					+ ja.getUserName() + "的数据库连接");
			conn = getConnection();
			loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为："
					+ ja.getUserName() + "的数据库连接成功");

			if (conn == null) {
				return false;
			}

			if (!loadTollgateData(tollgateLalyer,linkLayer,nodeLayer, conn)) {
				conn.close();
				return false;
			}
			
			if (!loadTollgateCost(tollgateLalyer, conn)) {
				conn.close();
				return false;
			}

			

		} catch (SQLException se) {
			loger.error("加载收费站相关数据失败", se);
			return false;
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException se) {
				// do nothing
			}
		}

		loger.info("加载收费站相关数据完成");

		return true;

	}
	
	/**
	 * 
	 * @param tollgateLalyer
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	private boolean loadTollgateData(Layer<RdTollgateElement> tollgateLalyer,Layer<RdLinkElement> linkLayer,
			Layer<RdNodeElement> nodeLayer,Connection conn) throws SQLException
	{
		// A tollgate is added only when its in link, node and out link are all found. The
		// relations are registered after all three lookups succeed, and PID, type, passage count
		// and ETC figure code are read only for rows that pass.
		if (tollgateLalyer == null || linkLayer==null||nodeLayer==null||conn == null) {
			loger.error("加载收费站数据失败: 参数为空");
			return false;
		}

		loger.info("加载RD_TOOLGATE数据开始");

		String strSql = " SELECT RT.PID,\r\n" +
				"       RT.IN_LINK_PID,\r\n" +
				"       RT.NODE_PID,\r\n" +
				"       RT.OUT_LINK_PID,\r\n" +
				"       RT.TYPE,\r\n" +
				"       RT.PASSAGE_NUM,\r\n" +
				"       RT.ETC_FIGURE_CODE\r\n" +
				"  FROM RD_TOLLGATE RT ";
		

		QueryRunner runner = new QueryRunner();

		int fetchSize = 5000;

		Object[] handlerParam = new Object[] { tollgateLalyer,linkLayer, nodeLayer };
		
		Object[] sqlParam=new Object[]{};
		
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {
					@Override
					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {

						Layer<RdTollgateElement> tollgateLayer=(Layer<RdTollgateElement>)handerParams[0];

						Layer<RdLinkElement> linkLayer = null;

						linkLayer = (Layer<RdLinkElement>) handerParams[1];
						
						Layer<RdNodeElement> nodeLayer = null;

						nodeLayer = (Layer<RdNodeElement>) handerParams[2];
						long in=0;
						long pt=0;
						long out=0;
						
						RdLinkElement inLink = null;

						RdLinkElement outLink = null;
						
						RdNodeElement node = null;
						
						RdTollgateElement tollgate=null;
						
						while (rs.next()) {
							tollgate=new RdTollgateElement();
							
							in=rs.getLong("IN_LINK_PID");
							
							inLink= linkLayer.getByElementId(in);
							
							if(inLink==null)
							{
								continue;
							}
							
							pt=rs.getLong("NODE_PID");
							
							node=nodeLayer.getByElementId(pt);
							
							if(node==null)
							{
								continue;
							}
							
							out=rs.getLong("OUT_LINK_PID");
							
							outLink=linkLayer.getByElementId(out);
							
							if(outLink==null)
							{
								continue;
							}
							
							inLink.registerRelationship(tollgate);
							
							node.registerRelationship(tollgate);
							
							outLink.registerRelationship(tollgate);
							
							tollgate.setInLink(inLink);
							tollgate.setNode(node);
							tollgate.setOutLink(outLink);
							tollgate.setId(rs.getLong("PID"));
							tollgate.setType(rs.getByte("TYPE"));
							tollgate.setPassageNum(rs.getByte("PASSAGE_NUM"));
							tollgate.setEtcFigureCode(rs.getString("ETC_FIGURE_CODE"));
							
							tollgateLayer.add(tollgate);
						}

					}
				}, sqlParam);

		// Passages and names are loaded from inside this method on the same connection, right
		// after the tollgates exist. A false from that step makes this method return false as
		// well.
		loger.info("加载RD_TOOLGATE数据完成");
		
		
		//加载收费属性数据
		if(!loadTollgateAttribute(tollgateLalyer,conn))
		{
			
			return false;
		}
		
		return true;
	
	}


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
      // Runs two grouped passes keyed by tollgate PID. RD_TOLLGATE_PASSAGE, sorted by PID and
      // SEQ_NUM, gives each tollgate an ordered passage list. RD_TOLLGATE_NAME gives it a Name
      // list. Rows for a PID not in the layer are dropped.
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
               if (curId != preId && preId > 0)
               {
                  tollgate = tollgateLayer.getByElementId(preId);
                  if (tollgate != null)
                  {
                     tollgate.setPassageList(passageList);
                  }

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
      // Builds one RdTollgateCost per RD_TOLLGATE_COST row and links it to its in and out
      // tollgates through registerRelationship and the setters. The costs are not added to any
      // layer; within this method they are handed only to registerRelationship on those tollgates.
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
               inTollgate = tollgateLayer.getByElementId(in);
               if (inTollgate == null)
               {
                  continue;
               }
               inTollgate.registerRelationship(tollCost);
               tollCost.setInTollage(inTollgate);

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
      // Opens one connection and delegates all four restriction passes to the private overload,
      // returning false on a null connection, a failed pass or an SQLException.
      java.sql.Connection conn = null;

      this.loger.info("加载交限相关数据开始");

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
      // Runs four passes in dependency order. RD_RESTRICTION creates restrictions, and
      // RD_RESTRICTION_DETAIL gives each one its route list. The condition and via passes then
      // find routes in those lists by DETAIL_ID. Their rows reach the owning restriction through a
      // join with RD_RESTRICTION_DETAIL that supplies RESTRIC_PID.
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

               inLink = linkLayer.getByElementId(rs.getLong("IN_LINK_PID"));
               restriction.setInLink(inLink);
               // A restriction reaches the layer only when both its in link and its node are
               // found. Rows missing either are skipped before RESTRIC_INFO is read.
               if (inLink == null)
               {
                  continue;
               }
               inLink.registerRelationship(restriction);

               node = nodeLayer.getByElementId(rs.getLong("NODE_PID"));
               restriction.setNode(node);
               if (node == null)
               {
                  continue;
               }
               node.registerRelationship(restriction);

               // RESTRIC_INFO is stored as a string on the restriction, while the detail pass
               // reads its own RESTRIC_INFO column as a byte for each route.
               restriction.setRestricInfo(rs.getString("RESTRIC_INFO"));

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
            // preId starts at -1, and the > 0 guard makes the first row open a run rather than
            // flush one.
            long preId = -1;
            long curId = -1;
            LinkedList<RdRouteRestriction> routes = new LinkedList<RdRouteRestriction>();
            RdRouteRestriction route = null;
            while (rs.next())
            {
               route = new RdRouteRestriction();
               curId = rs.getLong("RESTRIC_PID");
               // Detail rows are grouped by RESTRIC_PID. On each flush the restriction's in link
               // registers every route of the run, while each route's out link already registered
               // it when its row was read. Only restrictions with an in link were added by the
               // first pass, so getInLink has a link here.
               if (curId != preId && preId > 0)
               {
                  restriction = restrictionLayer.getByElementId(preId);
                  if (restriction != null)
                  {
                     restriction.setRestrictRoutes(routes);
                     for (RdRouteRestriction r : routes)
                     {
                        restriction.getInLink().registerRelationship(r);
                     }
                  }
                  routes = new LinkedList<RdRouteRestriction>();
               }

               route.setDetailId(rs.getLong("DETAIL_ID"));

               outLink = linkLayer.getByElementId(rs.getLong("OUT_LINK_PID"));
               route.setOutLink(outLink);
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
               // resId is assigned after the flush, so it still holds the previous detail's
               // RESTRIC_PID when that detail's conditions are attached. Example: rows for details
               // 31, 31, 32 of restrictions 3, 3, 4. On the row for 32, the flush searches
               // restriction 3 for route 31.
               curId = rs.getLong("DETAIL_ID");
               if (curId != preId && preId > 0)
               {
                  restriction = restrictionLayer.getByElementId(resId);
                  if (restriction != null)
                  {
                     routes = restriction.getRestrictRoutes();
                     for (RdRouteRestriction r : routes)
                     {
                        // The route list is scanned linearly, and only the first route with that
                        // detail id takes the conditions.
                        if (r.getDetailId() == preId)
                        {
                           r.setConditions(conditions);
                           break;
                        }
                     }
                  }
                  conditions = new LinkedList<RestrictionCondition>();
               }

               resId = rs.getLong("RESTRIC_PID");

               condi = new RestrictionCondition();
               condi.setTimeDomain(rs.getString("TIME_DOMAIN"));
               condi.setVehicle(rs.getLong("VEHICLE"));

               conditions.add(condi);

               preId = curId;

            }

            // The last detail's conditions are attached after the loop, using the RESTRIC_PID of
            // the final row and the last detail id.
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

      // Via rows are ordered by detail, group and sequence. Within one detail, a GROUP_ID change
      // closes the current link list. A detail change closes the last list and stores the whole
      // group list on the matching route.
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
               // The group check sits in the else branch, so the first row of a new detail never
               // closes a group of the old one.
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
                  if (curGroupId != preGroupId && preGroupId > 0)
                  {
                     viaLinksGroup.add(viaLinks);
                     viaLinks = new LinkedList<RdLinkElement>();
                  }
               }

               resId = rs.getLong("RESTRIC_PID");

               link = linkLayer.getByElementId(rs.getLong("LINK_PID"));
               viaLinks.add(link);

               preId = curId;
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


	/**
	 * 加载相关数据到内存层的方法
	 */		
	
	public boolean loadSameLinkData(Layer<RdSameLinkElement> sameLinkLayer){
		// Wraps the same-link loader in the usual connection handling. The private method creates
		// every RdSameLinkElement itself, so no other layer is needed.
		Connection conn = null;
		loger.info( "加载同一LINK相关数据开始");
		JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(this.getSourceName());
		try{
			loger.info( "开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接");
			conn = this.getConnection();
			loger.info( "获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接成功");				
			if(conn == null){
				return false;
			}
			if(!loadSameLinkData(sameLinkLayer, conn)){
				conn.close();				
				return false;
			}		
		}catch(SQLException se){
			loger.error( "加载同一LINK相关数据失败", se);
			return false;			
		}
		finally{
			try{
				if(conn != null)
					conn.close();				
			}catch(SQLException se){	
				
			}
		}

		loger.info( "加载同一LINK相关数据完成");				
		return true;
	}
	
	/**
	 * Unlike the other grouped loaders, this one creates a new element for each GROUP_ID run
	 * rather than looking one up. The first row is read before the loop to seed preGroupId and the
	 * list. After the loop, the last group is added only if curGroupId is non-zero, so an empty
	 * result leaves the layer untouched.
	 */
	private boolean loadSameLinkData(final Layer<RdSameLinkElement> sameLinkLayer, Connection conn) throws SQLException{
		if(sameLinkLayer == null || conn == null){
			loger.error( "加载同一LINK相关数据失败: 参数为空");				
			return false;
		}
		
		loger.info( "加载RD_SAMELINK和RD_SAMELINK_PART数据开始");				
		
		// Sorting by table_name and then link_pid within a group fixes the order of the parts
		// inside each element's list.
		String strSql = "select group_id, link_pid, table_name from rd_samelink_part " +
					"order by group_id, table_name, link_pid";
		
		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = new Object[]{sameLinkLayer};
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt(){

			@Override
			public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
				Layer<RdSameLinkElement> layer = (Layer<RdSameLinkElement>)handerParams[0];
				RdSameLinkElement elem = null;				
				RdSameLinkPart part = null;
				long preGroupId = 0L, curGroupId = 0L;
				ObjectArrayList<RdSameLinkPart> list = null;
				// rows are sorted by group id; consecutive rows form one element
				if(rs.next()){
					curGroupId = rs.getLong(1);
					preGroupId = curGroupId;
					part = new RdSameLinkPart();
					part.setGroupId(curGroupId);
					part.setLinkPid(rs.getLong(2));
					part.setTableName(rs.getString(3));
					list = new ObjectArrayList<RdSameLinkPart>();
					list.add(part);
				}
				while(rs.next()){
					curGroupId = rs.getLong(1);
					// Example: rows (1,101), (1,102), (2,103). The first row seeds group 1 with
					// 101, and the next adds 102. On group 2, an element for group 1 holding
					// [101,102] is added and [103] starts; that list is added after the loop.
					if(curGroupId != preGroupId){
						elem = new RdSameLinkElement();
						elem.SetGroupId(preGroupId);
						elem.setLinkList(list);
						layer.add(elem);
						
						list = new ObjectArrayList<RdSameLinkPart>();
						preGroupId = curGroupId;
					}
					part = new RdSameLinkPart();
					part.setGroupId(curGroupId);
					part.setLinkPid(rs.getLong(2));
					part.setTableName(rs.getString(3));
					list.add(part);
				}
				if(curGroupId != 0L){
					elem = new RdSameLinkElement();
					elem.SetGroupId(curGroupId);
					elem.setLinkList(list);					
					layer.add(elem);
				}
			}}, new Object[]{});
		
		loger.info( "加载RD_SAMELINK和RD_SAMELINK_PART数据完成");	
		
		return true;
	}	
	
	/**
	 * 加载相关数据到内存层的方法
	 */		
	
	public boolean loadSameNodeData(Layer<RdSameNodeElement> sameNodeLayer){
		Connection conn = null;
		loger.info( "加载同一NODE相关数据开始");
		JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(this.getSourceName());
		try{
			loger.info( "开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接");
			conn = this.getConnection();
			loger.info( "获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接成功");				
			if(conn == null){
				return false;
			}
			if(!loadSameNodeData(sameNodeLayer, conn)){
				conn.close();				
				return false;
			}		
		}catch(SQLException se){
			loger.error( "加载同一NODE相关数据失败", se);
			return false;			
		}
		finally{
			try{
				if(conn != null)
					conn.close();				
			}catch(SQLException se){	
				
			}
		}

		loger.info( "加载同一NODE相关数据完成");				
		return true;
	}
	
	/**
	 * Has the same structure as loadSameLinkData, over rd_samenode_part and node pids. It creates
	 * one RdSameNodeElement per GROUP_ID run, with its parts sorted by table_name and node_pid.
	 */
	private boolean loadSameNodeData(final Layer<RdSameNodeElement> sameNodeLayer, Connection conn) throws SQLException{
		if(sameNodeLayer == null || conn == null){
			loger.error( "加载同一NODE相关数据失败: 参数为空");				
			return false;
		}
		
		loger.info( "加载RD_SAMENODE和RD_SAMENODE_PART数据开始");				
		
		String strSql = "select group_id, node_pid, table_name from rd_samenode_part " +
					"order by group_id, table_name, node_pid";
		
		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = new Object[]{sameNodeLayer};
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt(){

			@Override
			public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
				Layer<RdSameNodeElement> layer = (Layer<RdSameNodeElement>)handerParams[0];
				RdSameNodeElement elem = null;				
				RdSameNodePart part = null;
				long preGroupId = 0L, curGroupId = 0L;
				ObjectArrayList<RdSameNodePart> list = null;
				// rows are sorted by group id; consecutive rows form one element
				if(rs.next()){
					curGroupId = rs.getLong(1);
					preGroupId = curGroupId;
					part = new RdSameNodePart();
					part.setGroupId(curGroupId);
					part.setNodePid(rs.getLong(2));
					part.setTableName(rs.getString(3));
					list = new ObjectArrayList<RdSameNodePart>();
					list.add(part);
				}
				while(rs.next()){
					curGroupId = rs.getLong(1);
					if(curGroupId != preGroupId){
						elem = new RdSameNodeElement();
						elem.SetGroupId(preGroupId);
						elem.setNodeList(list);
						layer.add(elem);
						
						list = new ObjectArrayList<RdSameNodePart>();
						preGroupId = curGroupId;
					}
					part = new RdSameNodePart();
					part.setGroupId(curGroupId);
					part.setNodePid(rs.getLong(2));
					part.setTableName(rs.getString(3));
					list.add(part);
				}
				if(curGroupId != 0L){
					elem = new RdSameNodeElement();
					elem.SetGroupId(curGroupId);
					elem.setNodeList(list);					
					layer.add(elem);
				}
			}}, new Object[]{});
		
		loger.info( "加载RD_SAMENODE和RD_SAMENODE_PART数据完成");	
		
		return true;
	}	


	/**
	 * 加载CRFR相关数据到内存层的方法
	 */		
	
	public boolean loadRoadData(Layer<RdRoadElement> roadLayer, Layer<RdLinkElement> linkLayer){
		// Loads roads from their link membership alone. linkLayer must already be filled because
		// every link id is resolved through it.
		Connection conn = null;
		loger.info("加载CRFR相关数据开始");
		JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(this.getSourceName());
		try{
			loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接");
			conn = this.getConnection();
			loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接成功");				
			if(conn == null){
				return false;
			}
			if(!loadRdRoad(roadLayer, linkLayer, conn)){
				conn.close();				
				return false;
			}		
		}catch(SQLException se){
			loger.error("加载CRFR相关数据失败," + se);
			return false;			
		}
		finally{
			try{
				if(conn != null)
					conn.close();				
			}catch(SQLException se){	
				
			}
		}

		loger.info("加载CRFR相关数据完成");				
		return true;
	}
	
	/**
	 * Each run of one PID in RD_ROAD_LINK becomes a new RdRoadElement whose link set holds the
	 * links found in linkLayer, and every one of those links registers the road. Link ids missing
	 * from the layer are dropped, so a road's set can be smaller than its row count.
	 */
	private boolean loadRdRoad(final Layer<RdRoadElement> roadLayer, final Layer<RdLinkElement> linkLayer, 
			Connection conn) throws SQLException{
		if(roadLayer == null || linkLayer == null || conn == null){
			loger.error("加载rd_road数据失败: 参数为空");				
			return false;
		}
		
		loger.info("加载rd_road数据开始");				
		
		String strSql = " SELECT RL.PID, RL.LINK_PID"
				+ " FROM RD_ROAD_LINK RL ORDER BY RL.PID";
		
		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = new Object[]{roadLayer, linkLayer};
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt(){

			@Override
			public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
				Layer<RdRoadElement> roadLayer = (Layer<RdRoadElement>)handerParams[0];
				Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>)handerParams[1];
				ObjectOpenHashSet<RdLinkElement> linkSet = new ObjectOpenHashSet<RdLinkElement>();
				RdLinkElement link = null;			
				long preId = 0L, curId = 0L, linkPid = 0L;
				RdRoadElement road = null;
				while(rs.next()){
					curId = rs.getLong("PID");
					// Every PID run produces a new road, added before its links register it, even
					// if none of its links were found.
					if(curId != preId && preId > 0){
						road = new RdRoadElement();
						road.setId(preId);
						road.setLinks(linkSet);
						roadLayer.add(road);
						ObjectIterator<RdLinkElement> linkIter = linkSet.iterator();
						while(linkIter.hasNext())
							linkIter.next().registerRelationship(road);
						
						linkSet = new ObjectOpenHashSet<RdLinkElement>();
					}
					linkPid = rs.getLong("LINK_PID");
					link = linkLayer.getByElementId(linkPid);
					if(link != null)	
						linkSet.add(link);
					preId = curId;
				}
				road = new RdRoadElement();
				road.setId(preId);
				road.setLinks(linkSet);
				roadLayer.add(road);
				ObjectIterator<RdLinkElement> linkIter = linkSet.iterator();
				while(linkIter.hasNext())
					linkIter.next().registerRelationship(road);
			}}, new Object[]{});
		
		loger.info("加载rd_road数据完成");	
		
		return true;
	}
	
	/**
	 * 加载CRFI相关数据到内存层的方法
	 */		
	
	public boolean loadInterData(Layer<RdInterElement> interLayer, Layer<RdLinkElement> linkLayer,
			Layer<RdNodeElement> nodeLayer){
		// Node membership must load before link membership. loadRdInterNode creates the
		// intersections, and loadRdInterLink looks them up by PID to add links.
		Connection conn = null;
		loger.info("加载CRFI相关数据开始");
		JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(this.getSourceName());
		try{
			loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接");
			conn = this.getConnection();
			loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接成功");				
			if(conn == null){
				return false;
			}
			if(!loadRdInterNode(interLayer, nodeLayer, conn)){
				conn.close();				
				return false;
			}		
			if(!loadRdInterLink(interLayer, linkLayer, conn)){
				conn.close();				
				return false;
			}		
		}catch(SQLException se){
			loger.error("加载CRFI相关数据失败," + se);
			return false;			
		}
		finally{
			try{
				if(conn != null)
					conn.close();				
			}catch(SQLException se){	
				
			}
		}

		loger.info("加载CRFI相关数据完成");				
		return true;
	}
	
	/**
	 * Creates one RdInterElement per PID run in RD_INTER_NODE and gives it the set of nodes found
	 * in nodeLayer. Each of those nodes registers the intersection.
	 */
	private boolean loadRdInterNode(final Layer<RdInterElement> interLayer, final Layer<RdNodeElement> nodeLayer, 
			Connection conn) throws SQLException{
		if(interLayer == null || nodeLayer == null || conn == null){
			loger.error("加载rd_inter_node数据失败: 参数为空");				
			return false;
		}
		
		loger.info("加载rd_inter_node数据开始");				
		
		String strSql = " SELECT N.PID, N.NODE_PID"
				+ " FROM RD_INTER_NODE N ORDER BY N.PID";
		
		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = new Object[]{interLayer, nodeLayer};
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt(){

			@Override
			public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
				Layer<RdInterElement> interLayer = (Layer<RdInterElement>)handerParams[0];
				Layer<RdNodeElement> nodeLayer = (Layer<RdNodeElement>)handerParams[1];
				ObjectOpenHashSet<RdNodeElement> nodeSet = new ObjectOpenHashSet<RdNodeElement>();
				RdNodeElement node = null;			
				long preId = 0L, curId = 0L, nodePid = 0L;
				RdInterElement inter = null;
				while(rs.next()){
					curId = rs.getLong("PID");
					if(curId != preId && preId > 0){
						inter = new RdInterElement();
						inter.setId(preId);
						inter.setNodes(nodeSet);
						interLayer.add(inter);
						ObjectIterator<RdNodeElement> nodeIter = nodeSet.iterator();
						while(nodeIter.hasNext())
							nodeIter.next().registerRelationship(inter);
						
						nodeSet = new ObjectOpenHashSet<RdNodeElement>();
					}
					nodePid = rs.getLong("NODE_PID");
					node = nodeLayer.getByElementId(nodePid);
					if(node != null)	
						nodeSet.add(node);
					preId = curId;
				}
				inter = new RdInterElement();
				inter.setId(preId);
				inter.setNodes(nodeSet);
				interLayer.add(inter);
				ObjectIterator<RdNodeElement> nodeIter = nodeSet.iterator();
				while(nodeIter.hasNext())
					nodeIter.next().registerRelationship(inter);
			}}, new Object[]{});
		
		loger.info("加载rd_inter_node数据完成");	
		
		return true;
	}
	
	/**
	 * For each PID run in RD_INTER_LINK, reuses the intersection created by the node pass when
	 * there is one and creates it otherwise. It then sets the link set and has each link register
	 * the intersection.
	 */
	private boolean loadRdInterLink(final Layer<RdInterElement> interLayer, final Layer<RdLinkElement> linkLayer, 
			Connection conn) throws SQLException{
		if(interLayer == null || linkLayer == null || conn == null){
			loger.error("加载rd_inter_link数据失败: 参数为空");				
			return false;
		}
		
		loger.info("加载rd_inter_link数据开始");				
		
		String strSql = " SELECT RL.PID, RL.LINK_PID"
				+ " FROM RD_INTER_LINK RL ORDER BY RL.PID";
		
		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = new Object[]{interLayer, linkLayer};
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt(){

			@Override
			public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
				Layer<RdInterElement> interLayer = (Layer<RdInterElement>)handerParams[0];
				Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>)handerParams[1];
				ObjectOpenHashSet<RdLinkElement> linkSet = new ObjectOpenHashSet<RdLinkElement>();
				RdLinkElement link = null;			
				long preId = 0L, curId = 0L, linkPid = 0L;
				RdInterElement inter = null;
				while(rs.next()){
					curId = rs.getLong("PID");
					if(curId != preId && preId > 0){
						inter = interLayer.getByElementId(preId);
						if(inter == null){
							inter = new RdInterElement();
							inter.setId(preId);
							inter.setLinks(linkSet);
							interLayer.add(inter);
						}
						inter.setLinks(linkSet);
						interLayer.add(inter);
						ObjectIterator<RdLinkElement> linkIter = linkSet.iterator();
						while(linkIter.hasNext())
							linkIter.next().registerRelationship(inter);
						
						linkSet = new ObjectOpenHashSet<RdLinkElement>();
					}
					linkPid = rs.getLong("LINK_PID");
					link = linkLayer.getByElementId(linkPid);
					if(link != null)	
						linkSet.add(link);
					preId = curId;
				}
				inter = interLayer.getByElementId(preId);
				if(inter == null){
					inter = new RdInterElement();
					inter.setId(preId);
					inter.setLinks(linkSet);
					interLayer.add(inter);
				}
				inter.setLinks(linkSet);
				interLayer.add(inter);
				ObjectIterator<RdLinkElement> linkIter = linkSet.iterator();
				while(linkIter.hasNext())
					linkIter.next().registerRelationship(inter);
			}}, new Object[]{});
		
		loger.info("加载rd_inter_link数据完成");	
		
		return true;
	}


	/**
	 * 加载<tt>CRFO</tt>相关数据.
	 * 
	 * @param roadLayer 用于缓存CRFR要素的图层对象.
	 * @param interLayer 用于缓存CRFI要素的图层对象.
	 * @param objectLayer 用于缓存CRFO要素的图层对象.
	 * @param linkLayer 用于缓存link要素的图层对象.
	 * @return 加载成功返回<tt>true</tt>, 否则返回<tt>false</tt>.
	 */
	public boolean loadObjectData(Layer<RdRoadElement> roadLayer,
			Layer<RdInterElement> interLayer,
			Layer<RdObjectElement> objectLayer,
			Layer<RdLinkElement> linkLayer)
	{
		// Loads object membership in three passes, links first, because loadRdObjectLink is the
		// pass that creates RdObjectElement entries. The road and intersection passes look those
		// up by PID and create them only when missing. roadLayer and interLayer must already hold
		// elements from loadRoadData and loadInterData.
		Connection conn = null;
		loger.info("加载CRFO相关数据开始");

		JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(
				getSourceName());

		try
		{
			loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为："
					+ ja.getUserName() + "的数据库连接");
			conn = getConnection();
			loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为："
					+ ja.getUserName() + "的数据库连接成功");

			if (conn == null)
			{
				return false;
			}
			if (!loadRdObjectLink(objectLayer, linkLayer, conn))
			{
				conn.close();
				return false;
			}

			if (!loadRdObjectRoad(objectLayer, roadLayer, conn))
			{
				conn.close();
				return false;
			}

			if (!loadRdObjectInter(objectLayer, interLayer, conn))
			{
				conn.close();
				return false;
			}
		} catch (SQLException se)
		{
			loger.error("加载CRFO相关数据失败," + se);
			return false;
		} finally
		{
			try
			{
				if (conn != null)
				{
					conn.close();
				}
			} catch (SQLException se)
			{
			}
		}

		loger.info("加载CRFO相关数据完成");
		return true;
	}

	/**
	 * Creates an RdObjectElement for each PID run in RD_OBJECT_link and gives it the set of links
	 * found in linkLayer; each of those links registers the object. JDBC column labels are matched
	 * without regard to case, so link_PID reads the LINK_PID column.
	 */
	private boolean loadRdObjectLink(final Layer<RdObjectElement> objectLayer,
			final Layer<RdLinkElement> linkLayer, final Connection conn) throws SQLException
	{
		if (objectLayer == null || linkLayer == null || conn == null)
		{
			loger.error("加载rd_object_link数据失败: 参数为空");
			return false;
		}

		loger.info("加载rd_object_link数据开始");

		final String strSql = " SELECT N.PID, N.link_PID"
				+ " FROM RD_OBJECT_link N ORDER BY N.PID";

		QueryRunner runner = new QueryRunner();

		Object[] handlerParam =
		{ objectLayer, linkLayer };
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt()
				{
					@Override
					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException
					{
						Layer<RdObjectElement> objectLayer = (Layer<RdObjectElement>) handerParams[0];
						Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>) handerParams[1];

						ObjectOpenHashSet<RdLinkElement> linkSet = new ObjectOpenHashSet<RdLinkElement>();
						RdLinkElement link = null;

						long preId = 0;
						long curId = 0;
						long linkPid = 0;

						RdObjectElement object = null;
						while (rs.next())
						{
							curId = rs.getLong("PID");
							if (curId != preId && preId > 0)
							{
								object = new RdObjectElement();
								object.setId(preId);
								object.setLinks(linkSet);
								objectLayer.add(object);

								ObjectIterator<RdLinkElement> linkIter = linkSet.iterator();
								while (linkIter.hasNext())
								{
									linkIter.next().registerRelationship(object);
								}
								linkSet = new ObjectOpenHashSet<RdLinkElement>();
							}
							linkPid = rs.getLong("link_PID");

							link = linkLayer.getByElementId(linkPid);
							if (link != null)
							{
								linkSet.add(link);
							}

							preId = curId;
						}

						object = new RdObjectElement();
						object.setId(preId);
						object.setLinks(linkSet);
						objectLayer.add(object);

						ObjectIterator<RdLinkElement> linkIter = linkSet.iterator();
						while (linkIter.hasNext())
						{
							linkIter.next().registerRelationship(object);
						}
					}
				}, new Object[0]);

		loger.info("加载rd_object_link数据完成");
		return true;
	}

	/**
	 * Adds road membership to objects. Each PID run of RD_OBJECT_ROAD is collected into a set of
	 * RdRoadElement found in roadLayer, and each of those roads registers the object.
	 */
	private boolean loadRdObjectRoad(final Layer<RdObjectElement> objectLayer,
			final Layer<RdRoadElement> roadLayer, final Connection conn) throws SQLException
	{
		if (objectLayer == null || roadLayer == null || conn == null)
		{
			loger.error("加载rd_object_road数据失败: 参数为空");
			return false;
		}

		loger.info("加载rd_object_road数据开始");

		final String strSql = " SELECT O.PID, O.ROAD_PID"
				+ " FROM RD_OBJECT_ROAD O ORDER BY O.PID";

		QueryRunner runner = new QueryRunner();

		Object[] handlerParam =
		{ objectLayer, roadLayer };
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt()
				{
					@Override
					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException
					{
						Layer<RdObjectElement> objectLayer = (Layer<RdObjectElement>) handerParams[0];
						Layer<RdRoadElement> roadLayer = (Layer<RdRoadElement>) handerParams[1];

						ObjectOpenHashSet<RdRoadElement> roadSet = new ObjectOpenHashSet<RdRoadElement>();
						RdRoadElement rode = null;

						long preId = 0;
						long curId = 0;
						long roadPid = 0;

						RdObjectElement object = null;
						while (rs.next())
						{
							curId = rs.getLong("PID");
							if (curId != preId && preId > 0)
							{
								object = (RdObjectElement) objectLayer.getByElementId(preId);
								if (object == null)
								{
									object = new RdObjectElement();
									object.setId(preId);
									object.setRoads(roadSet);
									objectLayer.add(object);
								}

								object.setRoads(roadSet);
								objectLayer.add(object);

								ObjectIterator<RdRoadElement> roadIter = roadSet.iterator();
								while (roadIter.hasNext())
								{
									roadIter.next().registerRelationship(object);
								}
								roadSet = new ObjectOpenHashSet<RdRoadElement>();
							}
							roadPid = rs.getLong("ROAD_PID");

							rode = roadLayer.getByElementId(roadPid);
							if (rode != null)
							{
								roadSet.add(rode);
							}

							preId = curId;
						}

						object = (RdObjectElement) objectLayer.getByElementId(preId);
						if (object == null)
						{
							object = new RdObjectElement();
							object.setId(preId);
							object.setRoads(roadSet);
							objectLayer.add(object);
						}

						object.setRoads(roadSet);
						objectLayer.add(object);

						ObjectIterator<RdRoadElement> roadIter = roadSet.iterator();
						while (roadIter.hasNext())
						{
							roadIter.next().registerRelationship(object);
						}
					}
				}, new Object[0]);

		loger.info("加载rd_object_road数据完成");
		return true;
	}

	/**
	 * Has the same shape as loadRdObjectRoad for RD_OBJECT_INTER, resolving INTER_PID through
	 * interLayer and storing the set with setInters.
	 */
	private boolean loadRdObjectInter(final Layer<RdObjectElement> objectLayer,
			final Layer<RdInterElement> interLayer, final Connection conn) throws SQLException
	{
		if (objectLayer == null || interLayer == null || conn == null)
		{
			loger.error("加载rd_object_inter数据失败: 参数为空");
			return false;
		}

		loger.info("加载rd_object_inter数据开始");

		final String strSql = " SELECT O.PID, O.INTER_PID"
				+ " FROM RD_OBJECT_INTER O ORDER BY O.PID";

		QueryRunner runner = new QueryRunner();

		Object[] handlerParam =
		{ objectLayer, interLayer };
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt()
				{
					@Override
					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException
					{
						Layer<RdObjectElement> objectLayer = (Layer<RdObjectElement>) handerParams[0];
						Layer<RdInterElement> interLayer = (Layer<RdInterElement>) handerParams[1];

						ObjectOpenHashSet<RdInterElement> interSet = new ObjectOpenHashSet<RdInterElement>();
						RdInterElement inter = null;

						long preId = 0;
						long curId = 0;
						long roadPid = 0;

						RdObjectElement object = null;
						while (rs.next())
						{
							curId = rs.getLong("PID");
							if (curId != preId && preId > 0)
							{
								object = (RdObjectElement) objectLayer.getByElementId(preId);
								if (object == null)
								{
									object = new RdObjectElement();
									object.setId(preId);
									object.setInters(interSet);
									objectLayer.add(object);
								}

								object.setInters(interSet);
								objectLayer.add(object);

								ObjectIterator<RdInterElement> roadIter = interSet.iterator();
								while (roadIter.hasNext())
								{
									roadIter.next().registerRelationship(object);
								}
								interSet = new ObjectOpenHashSet<RdInterElement>();
							}
							roadPid = rs.getLong("INTER_PID");

							inter = interLayer.getByElementId(roadPid);
							if (inter != null)
							{
								interSet.add(inter);
							}

							preId = curId;
						}

						object = (RdObjectElement) objectLayer.getByElementId(preId);
						if (object == null)
						{
							object = new RdObjectElement();
							object.setId(preId);
							object.setInters(interSet);
							objectLayer.add(object);
						}

						object.setInters(interSet);
						objectLayer.add(object);

						ObjectIterator<RdInterElement> roadIter = interSet.iterator();
						while (roadIter.hasNext())
						{
							roadIter.next().registerRelationship(object);
						}

					}
				}, new Object[0]);

		loger.info("加载rd_object_inter数据完成");
		return true;
	}

	/**
	 * 加载车信(车道连通)相关数据.
	 * 
	 * @return 成功返回<tt>true</tt>, 否则返回<tt>false</tt>.
	 **/
	public boolean loadRdLaneConneData(
			Layer<RdLaneConneElement> rdLaneConneLayer,
			Layer<RdLinkElement> linkLayer, Layer<RdNodeElement> nodeLayer)
	{
		// Delegates to loadLaneConneData, which needs linkLayer and nodeLayer already filled to
		// resolve in links, nodes, out links and via links.
		Connection conn = null;
		loger.info("加载车信相关数据开始");
		JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(
				getSourceName());
		try
		{
			loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为："
					+ ja.getUserName() + "的数据库连接");
			conn = getConnection();
			loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为："
					+ ja.getUserName() + "的数据库连接成功");
			if (conn == null)
			{
				return false;
			}

			if (!loadLaneConneData(rdLaneConneLayer, linkLayer, nodeLayer, conn))
			{
				conn.close();
				return false;
			}
		} catch (SQLException se)
		{
			loger.error("加载车信相关数据失败", se);
			return false;
		} finally
		{
			try
			{
				if (conn != null)
				{
					conn.close();
				}
			} catch (SQLException se)
			{
			}
		}

		loger.info("加载车信相关数据完成");
		return true;
	}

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
    // Runs three passes. RD_LANE_CONNEXITY creates connexity elements, and RD_LANE_TOPOLOGY gives
    // each one a topology list. RD_LANE_VIA fills via link groups on topologies found by
    // TOPOLOGY_ID, so the passes must keep this order.
    loger.info("加载RD_LANE_CONNEXITY数据开始");
    String strSql = "SELECT C.PID,C.IN_LINK_PID,C.NODE_PID,C.LANE_INFO,C.CONFLICT_FLAG,C.KG_FLAG,"
        + "C.LANE_NUM,C.LEFT_EXTEND,C.RIGHT_EXTEND\r\n" + "FROM RD_LANE_CONNEXITY C ";
    QueryRunner runner = new QueryRunner();
    Object[] handlerParam = new Object[] {
        rdLaneConneLayer, linkLayer, nodeLayer
    };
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
          // A connexity reaches the layer only when both its in link and its node are found. The
          // lane info, flags and extend values are read only for rows that pass both checks.
          laneconne.setInLink(inLink = linkLayer.getByElementId(rs.getLong("IN_LINK_PID")));
          if (inLink == null) {
            continue;
          }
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
          if (curId != preId && preId > 0) { // 下一个车信, then save the
                                             // pre laneconne's topo elements;
            laneconne = rdLaneConneLayer.getByElementId(preId);
            if (laneconne != null) {
              laneconne.setRdLaneTopologys(topos);
              // On each flush the connexity's in link registers every topology of the run. Only
              // connexities with an in link were added by the first pass, so getInLink has a link
              // here.
              for (RdLaneTopology r : topos) {
                laneconne.getInLink().registerRelationship(r);
              }
            }
            topos = new LinkedList<RdLaneConneElement.RdLaneTopology>();
          }
          topo.setTopologyId(rs.getLong("TOPOLOGY_ID"));
          topo.setOutLink(outLink = linkLayer.getByElementId(rs.getLong("OUT_LINK_PID")));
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
          if (curId != preId && preId > 0) { // 下一类拓扑信息, then save the pre
                                             // topo's via-group elements;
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
            viaLinks = new LinkedList<RdLinkElement>();
            viaLinksGroup = new LinkedList<LinkedList<RdLinkElement>>();
          } else { // 当前拓扑内 下一组 LINK
            if (curGroupId != preGroupId && preGroupId > 0) {
              viaLinksGroup.add(viaLinks);
              viaLinks = new LinkedList<RdLinkElement>();
            }
          }
          // 设置当前拓扑经过的一组LINK
          resId = rs.getLong("CONNEXITY_PID");
          // resId is updated after the flush, so when a new topology arrives it still names the
          // connexity of the topology being closed. The via query joins RD_LANE_TOPOLOGY only to
          // supply this id.
          link = linkLayer.getByElementId(rs.getLong("LINK_PID"));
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
    // Delegates to the four-argument overload on one connection. The link and node layers must
    // already be loaded, because guides, details and via groups all resolve through them.
    Connection conn = null;
    loger.info("加载语音引导相关数据开始");
    JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(getSourceName());
    try {
      loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接");
      conn = getConnection();
      loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName()
          + "的数据库连接成功");
      if (conn == null) { // 获取连接失败
        return false;
      }
      if (!loadRdVoiceguideData(rdVoiceguideLayer, linkLayer, nodeLayer, conn)) {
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
    // Runs three passes like the lane connexity loader: guide elements, then detail attributes
    // grouped by VOICEGUIDE_PID, then via link groups attached to the attribute with the matching
    // DETAIL_ID.
    loger.info("加载RD_VOIECGUIDE数据开始");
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
          if (inLink == null) {
            continue;
          }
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
          if (curId != preId && preId > 0) { // 去到下一类语音引导, then save the pre
                                             // voiceguide's attr elements;
            voiceconne = rdVoiceguideLayer.getByElementId(preId);
            if (voiceconne != null) {
              voiceconne.setRdVoiceAttributes(voiceattrs);
              for (RdVoiceAttribute r : voiceattrs) {
                // Each attribute of the run is registered on the guide's in link. The first pass
                // added only guides whose in link and node were both found, so the guide has an in
                // link here.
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
            if (curGroupId != preGroupId && preGroupId > 0) {
              viaLinksGroup.add(viaLinks);
              viaLinks = new LinkedList<RdLinkElement>();
            }
          }
          // 设置当前引导经过的一组LINK
          resId = rs.getLong("VOICEGUIDE_PID");
          // resId lags one detail like the other via passes, so the flush finds the guide of the
          // detail that just ended and matches the attribute by preId.
          link = linkLayer.getByElementId(rs.getLong("LINK_PID"));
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


    // 加载详细车道图层数据
    public boolean loadLaneData(Layer<RdLaneElement> laneLayer
                               ,Layer<RdLinkElement> linkLayer) {
        // Loads lanes and their conditions on one connection. linkLayer must be filled first
        // because each lane is attached to its link.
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
        // Both passes share handlerParam; the condition handler reads only index 0, the lane
        // layer.
        Object[] handlerParam = new Object[]{laneLayer, linkLayer};
        int fetchSize = 5000;

        // 加载详细车道元素
        {
            loger.info("加载RD_LANE数据开始");

            strSql = "SELECT LANE_PID,LINK_PID,LANE_NUM,TRAVEL_FLAG,SEQ_NUM,LANE_FORMING,\r\n"
                   + "LANE_DIR,LANE_TYPE,ARROW_DIR,LANE_MARK,WIDTH,RESTRICT_HEIGHT,TRANSITION_AREA,\r\n"
                   + "FROM_MAX_SPEED,TO_MAX_SPEED,FROM_MIN_SPEED,TO_MIN_SPEED,ELEC_EYE,\r\n"
                   + "LANE_DIVIDER,CENTER_DIVIDER \r\n"
                   + "FROM RD_LANE";
    
            runner.query(conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt() {
                public void handle(ResultSet rs, Object[] handerParams) throws SQLException {
                    Layer<RdLaneElement> laneLayer = (Layer<RdLaneElement>)handerParams[0];
                    Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>)handerParams[1];

                    RdLaneElement lane = null;
                    RdLinkElement link = null;

                    while (rs.next()) {
                        lane = new RdLaneElement();
                        
                        lane.setId(rs.getLong("LANE_PID"));
                    
                        // A lane whose LINK_PID is not in linkLayer is skipped before any other
                        // field is read, so no half-filled lane reaches the layer. A found lane
                        // and its link are linked both ways.
                        link = (RdLinkElement)linkLayer.getByElementId(
                                      rs.getLong("LINK_PID"));
                        if (link == null) {
                            continue;
                        }
    
                        // 维护内部关联关系
                        lane.setLink(link);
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

            // Conditions are grouped per LANE_PID; each lane receives its own list through
            // setConditions, and rows for lanes not in the layer are dropped.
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
                        if (curId != preId && preId > 0L) {
                            lane = (RdLaneElement)laneLayer.getByElementId(preId);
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
        // Needs lanes, links and nodes already loaded, since every topology detail resolves its in
        // and out lanes, its in and out links and its node through those layers. Unlike the other
        // public loaders, it logs no completion message.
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
        Object[] handlerParam = new Object[]{laneTopoLayer, laneLayer, linkLayer, nodeLayer};
        int fetchSize = 5000;

        // 加载详细车道连通性元素
        {
            // Each RD_LANE_TOPO_DETAIL row is resolved in a fixed order: in lane, out lane, in
            // link, out link, node. The first missing reference skips the row, so only topologies
            // with all five references are added to the layer.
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

                    while (rs.next()) {
                        lanetopo = new RdLaneTopoElement();
                        
                        lanetopo.setId(rs.getLong("TOPO_ID"));
                    
                        inLane = (RdLaneElement)laneLayer.getByElementId(
                                        rs.getLong("IN_LANE_PID"));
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

            // Each via row carries both a lane and a link for one sequence step. The handler keeps
            // two parallel group lists, split at the same GROUP_ID and TOPO_ID boundaries, so
            // position i in viaLinksGroup matches position i in viaLanesGroup.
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

                        // When TOPO_ID changes, the open link and lane lists are both closed into
                        // their group lists and stored together on the topology.
                        if (curId != preId && preId > 0L) {
                            topo = (RdLaneTopoElement)laneTopoLayer.getByElementId(resId);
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

                        // resId and curId both come from TOPO_ID here, because the topology
                        // element itself owns the via groups.
                        resId = rs.getLong("TOPO_ID");
                        link = (RdLinkElement)linkLayer.getByElementId(
                                rs.getLong("VIA_LINK_PID"));
                        lane = (RdLaneElement)laneLayer.getByElementId(
                                rs.getLong("LANE_PID"));

                        // Both lists take the looked-up value on every row, so each step keeps its
                        // link and lane at the same index.
                        viaLinks.add(link);
                        viaLanes.add(lane);

                        preId = curId;
                        preGroupId = curGroupId;
                    }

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
        // Loads gates and their conditions on one connection. Link and node layers must be filled
        // first.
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
    if(gateLayer == null || linkLayer == null || nodeLayer == null|| conn == null){
      loger.error("加载大门数据失败: 参数为空");
      return false;
    }
    //////////////////////////////////////////RD_GATE//////////////////////////////////////////
    loger.info("加载RD_GATE数据开始");
    // A gate is added only when its in link, node and out link are all found in the layers. Type,
    // direction and fee are read only for rows that pass all three checks.
    String strSql = "SELECT G.PID,G.IN_LINK_PID,G.NODE_PID,G.OUT_LINK_PID,G.TYPE,G.DIR,G.FEE \r\n"
        + "FROM RD_GATE G";
    QueryRunner runner = new QueryRunner();
    Object[] handlerParam = new Object[]{gateLayer,linkLayer,nodeLayer};
    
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
        while(rs.next()){
          gate = new RdGateElement();
          gate.setId(rs.getLong("PID"));
          
          inLink = (RdLinkElement)linkLayer.getByElementId(rs.getLong("IN_LINK_PID"));
          gate.setInLink(inLink);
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
    // Conditions are grouped per gate PID. resId always equals the previous row's PID at flush
    // time, so each run goes to the gate it was read for.
    strSql = "SELECT C.PID,C.VALID_OBJ,C.TIME_DOMAIN FROM RD_GATE_CONDITION C ORDER BY C.PID";
    runner.query(conn, strSql, fetchSize,  handlerParam, new ResultSetHandlerExt(){
      @SuppressWarnings("unchecked")
      public void handle(ResultSet rs, Object[] handerParams)
          throws SQLException {
        Layer<RdGateElement> gateLayer = (Layer<RdGateElement>)handerParams[0];
        RdGateElement gate = null;
        long preId = -1,curId = -1,resId = 0;
        
        LinkedList<RdGateElement.RdGateCondition> conditions = new LinkedList<RdGateElement.RdGateCondition>();
        RdGateElement.RdGateCondition condi = null;
        // Conditions are grouped by runs of equal PID. The query orders rows by PID, so each
        // gate's rows arrive as one run.
        while(rs.next()){
          
          curId = rs.getLong("PID");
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
    // Opens one connection and delegates to loadWarningInfoData. It returns false on a null
    // connection, a failed load or an SQLException.
    Connection conn = null;
    loger.info("加载危险信息数据开始");
    JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(getSourceName());
    try
    {
      loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接");
      conn =  getConnection();
      loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName() + "的数据库连接成功");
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
    // Each warning row needs its link and node in the layers. The warning is added only when both
    // are found, and its type code, distances, time domain, vehicle and description are stored as
    // read.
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
  
  public boolean loadDirectRoute(Layer<RdDirectRouteElement> directRouteLayer
      , Layer<RdLinkElement> linkLayer, Layer<RdNodeElement> nodeLayer) {
    // Uses the same wrapper as the other loaders. Direct routes resolve an in link, a node and an
    // out link, so links and nodes must load first.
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
    // As in the branch loader, a direct route is registered with its links and node only after all
    // three are found. A skipped row therefore leaves nothing behind on any element.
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
    // Via rows, sorted by PID, group and sequence, are split into link groups per route the same
    // way the branch via pass does. Each via link then registers the route.
    strSql = "SELECT BV.PID, BV.LINK_PID, BV.GROUP_ID, BV.SEQ_NUM FROM RD_DIRECTROUTE_VIA BV ORDER BY BV.PID, BV.GROUP_ID, BV.SEQ_NUM";
    runner.query(conn, strSql, fetchSize,  handlerParam, new ResultSetHandlerExt(){
      @SuppressWarnings("unchecked")
      public void handle(ResultSet rs, Object[] handerParams)
          throws SQLException {
        Layer<RdDirectRouteElement> drLayer = (Layer<RdDirectRouteElement>)handerParams[0];
        Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>)handerParams[1];
        
        long preDrId = 0, curDrId = 0;
        int preGroupId = -1, curGroupId = -1;
        RdLinkElement link = null;
        RdDirectRouteElement dr = null;
        LinkedList<RdLinkElement> viaLinks = new LinkedList<RdLinkElement>();
        LinkedList<LinkedList<RdLinkElement>> viaLinkGroups = new LinkedList<LinkedList<RdLinkElement>>();
        while(rs.next()){
          curDrId = rs.getLong("PID");
          curGroupId = rs.getInt("GROUP_ID");
          if(curDrId != preDrId && preDrId > 0){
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
            viaLinks = new LinkedList<RdLinkElement>();
            viaLinkGroups = new LinkedList<LinkedList<RdLinkElement>>();
          } else if (curGroupId != preGroupId && preGroupId > 0){
            viaLinkGroups.add(viaLinks);
            viaLinks = new LinkedList<RdLinkElement>();
          }
          // A link missing from the layer is left out. Every element of every group is later
          // asked to register the route.
          link = (RdLinkElement)linkLayer.getByElementId(rs.getLong("LINK_PID"));
          
          if (link != null) {
            viaLinks.add(link);
          }
          
          preDrId = curDrId;
          preGroupId = curGroupId;
        }

        // The loop flushes only when the PID changes, so the last route's groups are closed,
        // stored and registered here.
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
