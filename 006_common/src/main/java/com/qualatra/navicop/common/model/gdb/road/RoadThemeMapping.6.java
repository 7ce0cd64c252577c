package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.dao.DataSourceMgr;
import com.qualatra.navicop.common.dao.JdbcAdapter;
import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.dao.QueryRunner;
import com.qualatra.navicop.common.dao.ResultSetHandlerExt;
import com.qualatra.navicop.common.mapcontext.Layer;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Loads road-theme tables into in-memory layers. Each public load method opens its own connection,
 * fills the given layers and returns false on a null connection, null argument or SQLException
 * instead of throwing.
 */
public final class RoadThemeMapping extends ObjectRelationalMapping {

	/**
	 * 加载相关数据到内存层的方法
	 */		
	
	public boolean loadSameLinkData(Layer<RdSameLinkElement> sameLinkLayer){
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
			// The private overload checks its own arguments, so a null layer reaches this branch
			// and returns false. The connection is still closed again by the finally block.
			if(!loadSameLinkData(sameLinkLayer, conn)){
				conn.close();				
				return false;
			}		
		}catch(SQLException se){
			loger.error( "加载同一LINK相关数据失败", se);
			return false;			
		}
		finally{
			// Close failures are swallowed so that a successful load is not turned into a failure
			// by cleanup.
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
	 * Builds one RdSameLinkElement per group_id from rd_samelink_part. Returns false only for null
	 * arguments. Query failures propagate as SQLException to the public method.
	 */
	private boolean loadSameLinkData(final Layer<RdSameLinkElement> sameLinkLayer, Connection conn) throws SQLException{
		if(sameLinkLayer == null || conn == null){
			loger.error( "加载同一LINK相关数据失败: 参数为空");				
			return false;
		}
		
		loger.info( "加载RD_SAMELINK和RD_SAMELINK_PART数据开始");				
		
		// The grouping in the handler relies on this ORDER BY group_id. Without it a group split
		// across non-adjacent rows would produce several elements with the same id.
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
				// A group_id of 0 is used as the "no rows seen" marker. A real group 0 read as the
				// last group is never added.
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
					// On a group change the finished list is handed to the element and a new list
					// is started, so each element owns its own list.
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
				// This flushes the last group. For an empty result curGroupId stays 0 and nothing
				// is added, and list is never dereferenced while null.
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
	 * Same grouping as loadSameLinkData, applied to rd_samenode_part with node_pid. The same rules
	 * apply: the ORDER BY group_id is required, and group 0 is the empty-result marker.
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
			// Run this after linkLayer is filled. Links are looked up by pid, and pids not found
			// in linkLayer are silently dropped from the road.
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
	 * Builds one RdRoadElement per RD_ROAD_LINK.PID and registers each road back on its member
	 * links. Rows must be ordered by PID; for example, PIDs 7,7,9 give road 7 with two links and
	 * road 9 with one.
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
					// preId > 0 skips the flush for the first row. This assumes PIDs are positive;
					// a PID of 0 or less never triggers a flush and merges into the next road.
					if(curId != preId && preId > 0){
						road = new RdRoadElement();
						road.setId(preId);
						road.setLinks(linkSet);
						roadLayer.add(road);
						ObjectIterator<RdLinkElement> linkIter = linkSet.iterator();
						while(linkIter.hasNext())
							linkIter.next().registerRelationship(road);
						
						// A new set is needed because the previous one is now referenced by the
						// road just added.
						linkSet = new ObjectOpenHashSet<RdLinkElement>();
					}
					linkPid = rs.getLong("LINK_PID");
					link = linkLayer.getByElementId(linkPid);
					if(link != null)	
						linkSet.add(link);
					preId = curId;
				}
				// This final flush runs even when the result set is empty. In that case a road
				// with id 0 and an empty link set is added.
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
			// Nodes are loaded before links. loadRdInterLink looks up the elements created here
			// and attaches links to them instead of creating duplicates.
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
	 * Builds one RdInterElement per RD_INTER_NODE.PID and registers each intersection on its
	 * member nodes. The ordering, positive-PID and empty-result rules are the same as in
	 * loadRdRoad.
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
				// As in loadRdRoad, an empty result still adds an element with id 0 and no nodes.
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
	 * Attaches RD_INTER_LINK links to intersections already created from RD_INTER_NODE, creating a
	 * new one only when the PID is absent. Each link is also registered back on the intersection.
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
						// Reuses the element from loadRdInterNode so one intersection holds both
						// its nodes and its links.
						inter = interLayer.getByElementId(preId);
						if(inter == null){
							inter = new RdInterElement();
							inter.setId(preId);
							inter.setLinks(linkSet);
							interLayer.add(inter);
						}
						// This runs for both found and new elements. The add on the next line is
						// therefore also reached for an element that is already in the layer.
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
				// Flushes the last PID. With an empty result preId is 0, so an element with id 0
				// is looked up or created.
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
	
}
