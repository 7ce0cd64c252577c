/*
 * Loads road-network data for a connectivity check into RoadGraph objects and into a set of
 * restriction filters, using SQL texts read from SystemConfig. init must run first. It reads the
 * DB_CLASS parameter to pick how links at data borders are joined, checks m_mesh_type when that
 * mode needs it, and rebuilds the NI_CROSS_INNERLINK table. The directed and undirected graph
 * loaders then build nodes from links, add link-to-link topology, attach border links to a virtual
 * node with pid 0, and, for the undirected graph, lower ferry road levels. Each filter getter
 * loads its data once, caches it behind a ready flag, and returns null on failure. A shared stop
 * flag lets stop() cut long result-set scans short.
 */
package com.qualatra.navicop.check.gdb.conn.io;

import com.qualatra.navicop.check.gdb.conn.filter.AmbulanceLinkFilter;
import com.qualatra.navicop.check.gdb.conn.filter.BusLanesFilter;
import com.qualatra.navicop.check.gdb.conn.filter.ClosedLinkFilter;
import com.qualatra.navicop.check.gdb.conn.filter.CrossTrafficLimitFilter;
import com.qualatra.navicop.check.gdb.conn.filter.FcLevelFilter;
import com.qualatra.navicop.check.gdb.conn.filter.ForbidPassFilter;
import com.qualatra.navicop.check.gdb.conn.filter.GateRoadBlockFilter;
import com.qualatra.navicop.check.gdb.conn.filter.Link2LinkTrafficLimitFilter;
import com.qualatra.navicop.check.gdb.conn.filter.PointBlockFilter;
import com.qualatra.navicop.check.gdb.conn.filter.RoadRankFilter;
import com.qualatra.navicop.check.gdb.conn.filter.RouteAdoptFilter;
import com.qualatra.navicop.check.gdb.conn.filter.TenLinkFilter;
import com.qualatra.navicop.check.gdb.conn.filter.TimeLimitedDirPassFilter;
import com.qualatra.navicop.check.gdb.conn.filter.WalkingLinkFilter;
import com.qualatra.navicop.check.gdb.conn.graph.DirNode;
import com.qualatra.navicop.check.gdb.conn.graph.GraphNode;
import com.qualatra.navicop.check.gdb.conn.graph.RoadGraph;
import com.qualatra.navicop.check.gdb.conn.graph.RoadLink;
import com.qualatra.navicop.check.gdb.conn.util.SystemConfig;
import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.dao.QueryRunner;
import com.qualatra.navicop.common.dao.ResultSetHandlerExt;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * getConnection and loger are not declared in this class, so they come from the
 * ObjectRelationalMapping superclass. Each loader takes its own connection and closes it in a
 * finally block, except the two link-to-link limit helpers, which share one.
 */
public class DataLoadWorker extends ObjectRelationalMapping{
		
	/**
	 * @description:判断是否停止
	 * @return
	 */
	public boolean wantStop()
	{
		return isToStop;
	}
	
	/**
	 * @description:发出停止信号
	 */
	public void stop()
	{
		isToStop= true;
	}
	
	/**
	 * @description:检查m_mesh_type数据存在性
	 * @return
	 */
	public boolean checkMeshTypeData()
	{
		logger.info("毛边接边情况下，检查m_mesh_type配置表数据开始...");
		Connection conn = getConnection();
		if(conn==null){
			logger.error("获取数据库连接对象失败");
			return false;
		}		
		String strSql = " select count(1) NUM from m_mesh_type ";	
		int nCount = 0;
		try {
			QueryRunner runner = new QueryRunner();			
			// The statement takes no bind parameters, and count(1) always yields exactly one row,
			// so the result is the table's row count.
			nCount = runner.queryForInt(conn, strSql, new Object[]{});
		} catch (SQLException e) {			
			logger.error("m_mesh_type表数据检验失败",e);
			return false;
		}
		finally{
			// The connection is closed before the count is judged, and any error on close is
			// ignored so that it cannot hide the query result.
			try {conn.close();} catch (SQLException e) {}
		} 
		
		if(nCount==0){
			logger.error("检查程序终止,原因:子版本数据中考虑毛边link接边时,m_mesh_type表数据不能为空,请确认!");
			return false;
		}
		logger.info("毛边接边情况下，检查m_mesh_type配置表数据完成");
		return true;
	}

	
	/**
	 * @description:加载有向图数据
	 * @param graph:有向图数据存储对象
	 * @return true/false
	 */
	public boolean loadDirLinkGraph(RoadGraph graph){
		logger.info("开始获取有向图数据");
		if(graph==null){
			logger.error("graph对象未设置");
			return false;
		}
		
		if(!loadDirLinkObject(graph)){
			logger.error("获取有向图LINK数据失败");
			return false;
		}
		
		if(!loadDirLinkConnectivity(graph)){
			logger.error("获取有向图LINK拓扑失败");
			return false;
		}
		
		logger.info("获取有向图数据完成");
		return true;
		
	}
	
	/**
	 * @description:加载有向图的LINK对象
	 * @param graph:有向图数据存储对象
	 * @return true/false
	 */
	private boolean loadDirLinkObject(RoadGraph graph)
	{
		logger.info("开始加载有向图的LINK对象");
		if(graph==null){
			logger.error("graph对象未设置");
			return false;
		}		
		ArrayList<RoadLink> linkList = new ArrayList<RoadLink>();
		// The old node count is captured before the graph is cleared. It decides both the source
		// of the links and, further down, whether a garbage collection is requested.
		int nNodeCount = graph.getNodeCount();
		if(nNodeCount>0){
			if(!getLinkObjectFromGraph(graph,linkList)){
				return false;
			}
		}
		else{
			if(!getLinkObjectFromDb(linkList))	{
				return false;
			}
		}
		
		DirNode node = null;
		// The RoadLink objects are already held in linkList at this point, so clearing the old
		// nodes does not lose the link data.
		graph.clear();//释放原来占用的内存
		for (RoadLink link : linkList) {
			// Each new DirNode wraps the same RoadLink instance. Field values set on a link, such
			// as a road level lowered during ferry processing, therefore carry over when the same
			// graph is rebuilt.
			node = new DirNode(link);
			graph.AddNode(node);
		}
		linkList.clear();
		// The threshold is strict: a graph that held 600000 nodes before the clear triggers
		// System.gc, while one that held exactly 500000 does not.
		if(nNodeCount>500000){
			logger.debug("释放graph节点个数:"+nNodeCount);
			System.gc();
		}
		logger.info("载有向图的LINK对象加载完成,共加载"+graph.getNodeCount()+"条LINK");
		return true;
	}

	/**
	 * @description:从数据库加载LINK对象
	 * @param aLinkList:存放link的列表
	 * @return true/false
	 */
	private boolean getLinkObjectFromDb(final ArrayList<RoadLink> aLinkList)
	{
		logger.info("开始从数据库加载LINK对象");
		String strSql = SystemConfig.getInstance().getValue("linkdata_sql", "");
		try {
			// The configured text is turned into ISO-8859-1 bytes and those bytes are decoded as
			// UTF-8. If the charset lookup throws, the string is left as read.
			strSql=new String(strSql.getBytes( "ISO-8859-1"),"utf-8");
			loger.info(strSql);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// An empty query, including the default returned when the key is absent, stops the load
		// before any connection is taken.
		if(strSql.isEmpty()==true){
			logger.error("从数据库加载LINK对象SQL语句为空");
			return false;
		}
		
		Connection conn = getConnection();
		if(conn==null){
			logger.error("获取数据库连接对象失败");
			return false;
		}
		try {
		        Object[] handerParams = new Object[] { aLinkList };
		        final int fetchSize = 5000;		        
				QueryRunner runner = new QueryRunner();				
		        // The first array reaches the handler as handerParams, and the trailing empty
		        // array supplies the statement's bind values, which here are none. 5000 is passed
		        // on as the fetch size.
		        runner.query(conn,strSql,fetchSize,handerParams
		        ,new ResultSetHandlerExt() { // 自定义结果集分析方法
		        	@SuppressWarnings("unchecked")
					@Override
		            public void handle(ResultSet aReSet, Object[] handerParams) throws SQLException {
		                // 将RoadLink存放在参数传入的列表里面
		                ArrayList<RoadLink> aLinkList = (ArrayList<RoadLink>) handerParams[0];       
		                RoadLink link = null;
		                // The list is emptied first, so the method's result holds only rows from
		                // this query.
		                aLinkList.clear();
		                while (aReSet.next()) {
		                	// Returning here leaves a partial list. The wantStop check after the
		                	// query turns that into a false result.
		                	if(wantStop()){
		                		logger.info("响应用户请求,加载数据终止");
		                		return;
		                	}
		                	// Columns are read by position: pid, then seven attributes in this
		                	// order. Each attribute is narrowed to a byte, so a stored 300 would
		                	// arrive as 44.
		                	link = new RoadLink(aReSet.getInt(1));
		                	link.linkRoadLevel = (byte)aReSet.getInt(2);
		                	link.devState = (byte)aReSet.getInt(3);
		                	link.linkFcLevel = (byte)aReSet.getInt(4);
		                	link.poiLinkedRoad = (byte) aReSet.getInt(5);
		                	link.regionRoad = (byte) aReSet.getInt(6);
		                	link.route_adopt = (byte) aReSet.getInt(7);
		                	link.direct = (byte) aReSet.getInt(8);
		                	aLinkList.add(link);                	
		                }                
		            }
		        }
		        ,new Object[]{});			
			} 
	        catch (SQLException se) {
	        	logger.error("从数据库加载LINK对象读取失败",se);
	        	return false;
			}
			finally{
				try {conn.close();} catch (SQLException se) {}
			} 
		// The handler cannot report a stop through its return value, so the flag is checked again
		// here.
		if(wantStop()){
			return false;
		}
		logger.info("从数据库加载LINK对象完成");
		return true;
	}
		
	/**
	 * @description:从现存的图对象中获取LINK对象
	 * @param graph:图对象
	 * @param aLinkList:存放link的列表
	 * @return true/false
	 */
	private boolean getLinkObjectFromGraph(RoadGraph graph,ArrayList<RoadLink> aLinkList)
	{
		logger.info("开始从现存的RoadGraph对象中获取LINK对象");
		if(graph==null){
			return false;
		}
		int nCount = graph.getNodeCount();
		aLinkList.clear();
		GraphNode node = null;
		for(int i=0;i<nCount;i++){
			node = graph.getNodeByIndex(i);
			if(graph.isOuterNode(node)) continue;
			aLinkList.add(node.wrapedLink);
		}
		logger.info("从现存的RoadGraph对象中获取LINK对象完成");
		return true;
	}
	
	/**
	 * @description:加载有向图的LINK拓扑关系数据
	 * @param graph:有向图数据存储对象
	 * @return true/false
	 */
	private boolean loadDirLinkConnectivity(final RoadGraph graph){
		logger.info("开始加载有向图的LINK拓扑关系数据");
		if(graph==null){
			logger.error("graph对象未设置");
			return false;
		}
		String strSql = SystemConfig.getInstance().getValue("link_link_conn_sql", "");
		try {
			strSql=new String(strSql.getBytes( "ISO-8859-1"),"utf-8");
			loger.info(strSql);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(strSql.isEmpty()==true){
			logger.error("有向图的LINK拓扑关系查询SQL为空");
			return false;
		}
		
		Connection conn = getConnection();
		if(conn==null){
			logger.error("获取数据库连接对象失败");
			return false;
		}
		try {

		        Object[] handerParams = new Object[] { graph };
		        final int fetchSize = 5000;		        
				QueryRunner runner = new QueryRunner();				
		        runner.query(conn,strSql,fetchSize,handerParams
		        ,new ResultSetHandlerExt() { // 自定义结果集分析方法
					@Override
		            public void handle(ResultSet aReSet, Object[] handerParams) throws SQLException {
		                RoadGraph graph = (RoadGraph) handerParams[0];       
		                int inLink = 0,outLink = 0,linkDir = 0;
		                DirNode node = null;
		                int nCount = 0;
		                while (aReSet.next()) {
		                	if(wantStop()){
		                		logger.info("响应用户请求,加载数据终止");
		                		return;
		                	}
		                	inLink = aReSet.getInt(1);
		                	linkDir = aReSet.getInt(2);
		                	outLink = aReSet.getInt(3);		                	
		                	// A row is dropped unless both its in link and its out link were
		                	// loaded as nodes. This keeps every child id resolvable through
		                	// getNodeById.
		                	node = (DirNode) graph.getNodeById(inLink);
		                	if(node == null || null == graph.getNodeById(outLink)){
		                		continue;
		                	}
		                	// The direction value from column 2 is stored with the child exactly
		                	// as read. Duplicate rows call AddChildNode again, and whatever that
		                	// does with repeats applies.
		                	node.AddChildNode(linkDir, outLink);
		                	nCount++;
		                }		                
		                logger.info("加载有向图的LINK拓扑关系数据完成,共加载拓扑关系记录:"+nCount);
		            }
		        }
		        ,new Object[]{});		        
			} 
	        catch (SQLException se) {
	        	logger.error("加载有向图的LINK拓扑关系数据读取失败",se);
	        	return false;
			}
			finally{
				try {conn.close();} catch (SQLException se) {}
			}
		
		// If a stop was requested during the scan, the border step is skipped and the whole load
		// fails.
		if(wantStop()){
			return false;
		}		
		//增加有向图接边拓扑关系数据
		if(!loadDirAdjoinLinkConnectivity(graph)){
			return false;
		}
		return true;
	}
	
	/**
	 * @description:加载有向图接边LINK拓扑关系数据
	 * @param graph:有向图数据存储对象
	 * @return true/false
	 */
	private boolean loadDirAdjoinLinkConnectivity(final RoadGraph graph){
		
		// With NONADJOIN the step counts as a success, so the graph keeps only the base topology.
		if(adjoinTopoCode == AdjoinTopo.NONADJOIN){
			logger.info("不考虑有向图接边LINK拓扑.");
			return true;
		}
		
		logger.info("开始加载有向图的接边LINK拓扑关系数据");
		if(graph==null){
			logger.error("graph对象未设置");
			return false;
		}
		String strName = "";
		if(adjoinTopoCode == AdjoinTopo.MAOBIAN){
			strName = "adlink_adlink_conn_sql0";
			logger.info("考虑有向图接边LINK拓扑,采用DMS提取的毛边和行政区划边界点接边方式.");
		}else if(adjoinTopoCode == AdjoinTopo.ALLLAND){
			strName = "adlink_adlink_conn_sql1";
			logger.info("考虑有向图接边LINK拓扑,采用行政区划边界点接边方式.");
		}else if(adjoinTopoCode == AdjoinTopo.MESHPOINT){
			strName = "adlink_adlink_conn_sql2";
			logger.info("考虑有向图接边LINK拓扑,采用图廓点和行政区划边界点接边方式.");
		}
		String strSql = SystemConfig.getInstance().getValue(strName, "");
		try {
			strSql=new String(strSql.getBytes( "ISO-8859-1"),"utf-8");
			loger.info(strSql);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(strSql.isEmpty()==true){
			logger.error("有向图的接边LINK拓扑关系查询SQL为空");
			return false;
		}
		Connection conn = getConnection();
		if(conn==null){
			logger.error("获取数据库连接对象失败");
			return false;
		}
		try {
		        Object[] handerParams = new Object[] { graph };
		        final int fetchSize = 5000;		        
				QueryRunner runner = new QueryRunner();				
		        runner.query(conn,strSql,fetchSize,handerParams
		        ,new ResultSetHandlerExt() { // 自定义结果集分析方法
					@Override
		            public void handle(ResultSet aReSet, Object[] handerParams) throws SQLException {
		                RoadGraph graph = (RoadGraph) handerParams[0];       
		                int nCount = 0;
		                int virLinkPid = 0;//虚拟出边对象
		                // The virtual node wraps a RoadLink with pid 0 and is registered before
		                // any row is read, so it exists even when the query returns nothing.
		                // Border links are tied together only through this shared node.
		                DirNode outerNode = new DirNode(new RoadLink(virLinkPid));		                
		                graph.addVirtualOuterNode(outerNode);//添加虚拟出边
		                int  aLink = 0;
		                String  exDir = "";
		                int  eNodeMark = 0;
		                
		                DirNode node = null;
		                String  eDir = "E";String xDir = "X";String bDir = "B";
		                // Rows carry a link id, a direction letter matched without regard to case,
		                // and a mark where 1 selects the first branch and any other value selects
		                // the second.
		                while (aReSet.next()) {
		                	aLink = aReSet.getInt(1);
		                	exDir = aReSet.getString(2);
		                	eNodeMark = aReSet.getInt(3);
		                	node = (DirNode)graph.getNodeById(aLink);
		                	if(node == null){
		                		continue;
		                	}
		                	// Trace for row (123, "b", 0): the mark is not 1, so the second branch
		                	// runs, and "b" matches B. Node 123 gains child (-1, 0), and the
		                	// virtual node gains child (1, 123). A row with letter X never adds an
		                	// edge from the link itself.
		                	if(eNodeMark==1){ //接边拓扑link是出发点
		                		if(exDir.equalsIgnoreCase(eDir)){
		                			node.AddChildNode(1, virLinkPid); //顺方向接边，实际接到虚拟出边			                			
		                		}
		                		else if(exDir.equalsIgnoreCase(xDir)){
		                			outerNode.AddChildNode(1, aLink);
		                		}
		                		else if(exDir.equalsIgnoreCase(bDir)){
		                			node.AddChildNode(1, virLinkPid);  //正方向，接到虚拟出边		                		
		                			outerNode.AddChildNode(1, aLink);  //反方向，接到真正出边
		                		}
		                	}
		                	else{ //接边拓扑link是终点
		                		if(exDir.equalsIgnoreCase(eDir)){
		                			node.AddChildNode(-1, virLinkPid);	
		                		}
		                		else if(exDir.equalsIgnoreCase(xDir)){
		                			outerNode.AddChildNode(1, aLink);		                		
		                		}
		                		else if(exDir.equalsIgnoreCase(bDir)){
		                			node.AddChildNode(-1, virLinkPid);	
		                			outerNode.AddChildNode(1, aLink);
		                		}
		                	}
		                	// Rows whose letter matches none of E, X or B add no edge but are
		                	// still counted in the logged total.
		                	nCount++;
		                }		                
		                logger.info("加载有向图的接边LINK拓扑关系数据完成,共加载接边link记录:"+nCount);
		            }
		        }
		        ,new Object[]{});		        
			} 
	        catch (SQLException se) {
	        	logger.error("加载有向图的接边LINK拓扑关系数据读取失败",se);
	        	return false;
			}
			finally{
				try {conn.close();} catch (SQLException se) {}
			}
		
		return true;
	}
	
	/**
	 * @description:加载无向图LINK数据
	 * @param graph:无向图数据存储对象
	 * @return true/false
	 */
	public boolean loadNonDirLinkGraph(RoadGraph graph){
		logger.info("开始加载无向图数据");
		if(graph==null){
			logger.error("无向图graph对象未设置");
			return false;
		}
		
		if(!loadNonDirLinkObject(graph)){
			logger.error("加载无向图LINK对象失败");
			return false;
		}
		
		if(!loadNonDirLinkConnectivity(graph)){
			logger.error("加载无向图LINK拓扑数据失败");
			return false;
		}
		if(!ferryLinkKindProcess(graph)){
			logger.error("调整轮渡link的kind值失败");
			return false;
		}		
		logger.info("加载无向图数据完成");
		return true;
	}
	
	/**
	 * @description:加载无向图LINK拓扑数据
	 * @param graph:无向图数据存储对象
	 * @return true/false
	 */
	private boolean loadNonDirLinkConnectivity(final RoadGraph graph){
		logger.info("开始加载无向图LINK拓扑");
		if(graph==null){
			logger.error("无向图graph对象未设置");
			return false;
		}
		
		String strSql = SystemConfig.getInstance().getValue("non_dir_link_conn", "");
		try {
			strSql=new String(strSql.getBytes( "ISO-8859-1"),"utf-8");
			loger.info(strSql);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(strSql.isEmpty()==true){
			logger.error("加载无向图LINK拓扑SQL语句为空");
			return false;
		}
		
		Connection conn = getConnection();
		if(conn==null){
			logger.error("获取数据库连接对象失败");
			return false;
		}
		try {

		        Object[] handerParams = new Object[] { graph };
		        final int fetchSize = 5000;		        
				QueryRunner runner = new QueryRunner();				
		        runner.query(conn,strSql,fetchSize,handerParams
		        ,new ResultSetHandlerExt() { // 自定义结果集分析方法
					@Override
		            public void handle(ResultSet aReSet, Object[] handerParams) throws SQLException {
		                RoadGraph graph = (RoadGraph) handerParams[0];       
		                int inLink = 0,outLink = 0;
		                GraphNode node1 = null,node2 = null;
		                int nCount = 0;
		                while (aReSet.next()) {
		                	if(wantStop()){
		                		logger.info("响应用户请求,加载数据终止");
		                		return;
		                	}
		                	inLink = aReSet.getInt(1);
		                	outLink = aReSet.getInt(2);		                	
		                	node1 = (GraphNode) graph.getNodeById(inLink);
		                	node2 = (GraphNode) graph.getNodeById(outLink);
		                	if(node1 == null ||  node2 == null){
		                		continue;
		                	}
		                	// One row yields two adjacency entries, which is why the counter grows
		                	// by 2 per accepted row.
		                	node1.sxNodeList.add(outLink);
		                	node2.sxNodeList.add(inLink);
		                	nCount+=2;
		                }		                
		                logger.info("加载无向图LINK拓扑完成,共加载拓扑关系记录:"+nCount);
		            }
		        }
		        ,new Object[]{});		        
			} 
	        catch (SQLException se) {
	        	logger.error("加载无向图LINK拓扑数据读取失败",se);
	        	return false;
			}
			finally{
				try {conn.close();} catch (SQLException se) {}
			}
		
		if(wantStop()){
			return false;
		}
		
		//无向图加载接边link拓扑关系
		if(!loadNonDirAdjoinLinkConnectivity(graph)){
			return false;
		}
		return true;
	}
	
	/**
	 * @description:加载无向图接边LINK拓扑关系
	 * @param graph:无向图数据存储对象
	 * @return true/false
	 */
	private boolean loadNonDirAdjoinLinkConnectivity(final RoadGraph graph){
		if(adjoinTopoCode == AdjoinTopo.NONADJOIN){
			logger.info(" 不考虑无向图接边LINK拓扑.");
			return true;
		}
		logger.info("开始加载无向图接边LINK拓扑");
		if(graph==null){
			logger.error("无向图graph对象未设置");
			return false;
		}
		String strName = "";
		if(adjoinTopoCode == AdjoinTopo.MAOBIAN){
			strName = "non_dir_adlink_conn0";
			logger.info(" 考虑无向图接边LINK拓扑,采用DMS提取的毛边和行政区划边界点接边方式.");
		}else if(adjoinTopoCode == AdjoinTopo.ALLLAND){
			strName = "non_dir_adlink_conn1";
			logger.info(" 考虑无向图接边LINK拓扑,采用行政区划边界点接边方式.");
		}else if(adjoinTopoCode == AdjoinTopo.MESHPOINT){
			strName = "non_dir_adlink_conn2";
			logger.info(" 考虑无向图接边LINK拓扑,采用图廓点和行政区划边界点接边方式.");
		}
		
		String strSql = SystemConfig.getInstance().getValue(strName,"");
		try {
			strSql=new String(strSql.getBytes( "ISO-8859-1"),"utf-8");
			loger.info(strSql);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(strSql.isEmpty()){
			logger.error("加载无向图接边LINK拓扑SQL语句为空");
			return false;
		}
		
		Connection conn = getConnection();
		if(conn==null){
			logger.error("获取数据库连接对象失败");
			return false;
		}
		try {

		        Object[] handerParams = new Object[] { graph };
		        final int fetchSize = 5000;		        
				QueryRunner runner = new QueryRunner();				
		        runner.query(conn,strSql,fetchSize,handerParams
		        ,new ResultSetHandlerExt() { // 自定义结果集分析方法
					@Override
		            public void handle(ResultSet aReSet, Object[] handerParams) throws SQLException {
		                RoadGraph graph = (RoadGraph) handerParams[0];   
		                int virLinkPid = 0;
		                // The pid-0 virtual node is registered before reading, just as in the
		                // directed case. Each returned link and this node become neighbours of
		                // each other.
		                GraphNode  outerNode = new GraphNode( new RoadLink(virLinkPid));		                
		                graph.addVirtualOuterNode(outerNode);//考虑连接线,添加虚拟出发点
		                int nCount = 0;
		                int aLink = 0;
		                GraphNode node1 = null;
		                
		                while (aReSet.next()) {
		                	aLink = aReSet.getInt(1);
		                	node1 = (GraphNode) graph.getNodeById(aLink);
		                	if(node1 == null ){
		                		continue;
		                	}
		                	// The link lists pid 0 as a neighbour, and the virtual node lists the
		                	// link, which keeps the two-way adjacency rule of the undirected
		                	// graph.
		                	node1.sxNodeList.add(virLinkPid);//接到虚拟出发点
		                	outerNode.sxNodeList.add(aLink);
		                	nCount++;
		                }
		                logger.info("加载无向图接边LINK拓扑完成,共加载接边link记录:"+nCount);
		            }
		        }
		        ,new Object[]{});		        
			} 
	        catch (SQLException se) {
	        	logger.error("加载无向图接边LINK拓扑数据读取失败",se);
	        	return false;
			}
			finally{
				try {conn.close();} catch (SQLException se) {}
			}
		
		return true;
	}
	
	/**
	 * @description:调整轮渡link的kind值
	 * @param graph:无向图数据存储对象
	 * @return true/false
	 */
	private boolean ferryLinkKindProcess(final RoadGraph graph){
		logger.info("处理轮渡link的道路等级开始...");
		if(graph==null){
			return false;
		}
		final IntOpenHashSet  ferryLinkSet = new IntOpenHashSet();
		int nCount = graph.getNodeCount();
		GraphNode node = null;
		// The set is built from the levels as they stand before any change. A ferry whose level is
		// lowered later still counts as a ferry for the rest of the walk.
		for(int i=0;i<nCount;i++){
			node = graph.getNodeByIndex(i);
			if(node==null) continue;
			if(node.wrapedLink.linkRoadLevel==13){
				ferryLinkSet.add(node.wrapedLink.linkPid);
			}
		}
		//判断有没有link从联通道出去的,如果有kind要调整为跟联通道kind一致
		String strSql = SystemConfig.getInstance().getValue("ferry_adjoin_sql", "");
		try {
			strSql=new String(strSql.getBytes( "ISO-8859-1"),"utf-8");
			loger.info(strSql);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(strSql.isEmpty()==true){
			logger.error("处理轮渡link的道路等级SQL语句为空");
			return false;
		}
		
		Connection conn = getConnection();
		if(conn==null){
			logger.error("获取数据库连接对象失败");
			return false;
		}
		try {
		        // The graph and the ferry set reach the handler through the parameter array in
		        // this order, and the handler casts by position.
		        Object[] handerParams = new Object[] { graph,ferryLinkSet };
		        final int fetchSize = 5000;		        
				QueryRunner runner = new QueryRunner();				
		        runner.query(conn,strSql,fetchSize,handerParams
		        ,new ResultSetHandlerExt() { // 自定义结果集分析方法
					@Override
		            public void handle(ResultSet aReSet, Object[] handerParams) throws SQLException {
		                RoadGraph graph = (RoadGraph) handerParams[0];   
		                IntOpenHashSet ferryLinkSet = (IntOpenHashSet) handerParams[1];  
		                int aLink = 0;
		                GraphNode node = null;
		                while (aReSet.next()) {
		                	aLink = aReSet.getInt(1);
		                	node = (GraphNode)graph.getNodeById(aLink);
		                	if(node == null) continue;
		                	// Rows whose link is not in the graph are skipped. Every other row
		                	// starts a separate spread from that link's current level.
		                	changeFerryLinkKind(graph, ferryLinkSet, node);
		                }
		            }
		        }
		        ,new Object[]{});		        
			} 
	        catch (SQLException se) {
	        	logger.error("处理轮渡link的道路等级数据读取失败",se);
	        	return false;
			}
			finally{
				try {conn.close();} catch (SQLException se) {}
			}
		logger.info("处理轮渡link的道路等级完成");
		return true;
	}
	
	/**
	 * @description:与联通道link的道路等级一致
	 * @param graph:无向图对象
	 * @param ferryLinkSet:轮渡link集合
	 * @param parentNode:父节点
	 */
	private void   changeFerryLinkKind(RoadGraph graph,IntOpenHashSet ferryLinkSet,GraphNode parentNode){
		if(parentNode==null) return;
		GraphNode node = null;
		byte kind = parentNode.wrapedLink.linkRoadLevel;
		for (Integer i: parentNode.sxNodeList) {
			node = (GraphNode)graph.getNodeById(i);
			// Because the test is strictly greater-than, each change lowers a level. A node
			// already at or below the parent's level is never revisited, which ends the recursion.
			if(node!=null && ferryLinkSet.contains(node.wrapedLink.linkPid) &&
					node.wrapedLink.linkRoadLevel>kind)
			{
				node.wrapedLink.linkRoadLevel = kind;
				//递归修正
				changeFerryLinkKind(graph, ferryLinkSet, node);
			}
		}
	}
	
	/**
	 * @description:加载无向图LINK对象
	 * @param graph:无向图数据存储对象
	 * @return true/false
	 */
	private boolean loadNonDirLinkObject(RoadGraph graph)
	{
		logger.info("开始加载无向图LINK对象");
		if(graph==null){
			return false;
		}		
		ArrayList<RoadLink> linkList = new ArrayList<RoadLink>();
		int nNodeCount = graph.getNodeCount();
		if(nNodeCount>0){
			if(!getLinkObjectFromGraph(graph,linkList)){
				logger.info("开始加载无向图LINK对象失败");
				return false;
			}
		}
		else{
			if(!getLinkObjectFromDb(linkList))	{
				logger.info("开始加载无向图LINK对象失败");
				return false;
			}
		}
		
		GraphNode node = null;
		graph.clear();//释放原来占用的内存
		for (RoadLink link : linkList) {
			node = new GraphNode(link);
			graph.AddNode(node);
		}
		linkList.clear();
		if(nNodeCount>500000){
			logger.debug("释放graph节点个数:"+nNodeCount);
			System.gc();
		}
		logger.info("加载无向图LINK对象完成,共加载LINK条数:"+graph.getNodeCount());
		return true;
	}

	/**
	 * @description:传统交通数据加载,不做任何处理
	 * @return  true
	 */
	public boolean tmcLinkLoad()
	{
		return true;
	}
	
	
	/**
	 * @description:获取大门
	 * @return  大门对象
	 */
	public GateRoadBlockFilter getGateRoadBlockFilter()
	{
		if(grbFilter==null) grbFilter = new GateRoadBlockFilter();
		if(grbFilter.isReady()){
			return grbFilter;
		}
		logger.info("开始加载大门数据");
		String strSql = SystemConfig.getInstance().getValue("gatedata_sql", "");
		try {
			strSql=new String(strSql.getBytes( "ISO-8859-1"),"utf-8");
			loger.info(strSql);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(strSql.isEmpty()){
			logger.debug("加载大门数据SQL为空");
			return null;
		}		
		Connection conn = getConnection();
		if(conn==null){
			logger.error("获取数据库连接对象失败");
			return null;
		}
		try {
		        Object[] handerParams = new Object[] { grbFilter };
		        final int fetchSize = 5000;		        
				QueryRunner runner = new QueryRunner();				
		        runner.query(conn,strSql,fetchSize,handerParams
		        ,new ResultSetHandlerExt() { // 自定义结果集分析方法
					@Override
		            public void handle(ResultSet aReSet, Object[] handerParams) throws SQLException {
		                GateRoadBlockFilter grbFilter = (GateRoadBlockFilter)handerParams[0];   
		                // The filter is emptied before refilling, so a retry after an earlier
		                // partial load does not keep stale entries.
		                grbFilter.clear();
		                GateRoadBlockFilter.RdGateDetail rdGate = null; 
		                int  gateDir = 0; int inLink = 0; int outLink = 0;
		                while (aReSet.next()) {
		                	rdGate = new GateRoadBlockFilter.RdGateDetail();
		                	inLink = aReSet.getInt("IN_LINK_PID");
		                	outLink = aReSet.getInt("OUT_LINK_PID");
		                	
		                	rdGate.inLink = inLink; rdGate.outLink = outLink;
		                	gateDir = aReSet.getInt("DIR");
		                	// DIR 0, 1 and 2 map to UNKNOWN, SIGLE and DOUBLE. Any other value
		                	// leaves gateDirection as the RdGateDetail constructor set it.
		                	switch(gateDir){
						    	case 0: rdGate.gateDirection = GateRoadBlockFilter.RdGateDetail.GateDir.UNKNOWN;
						    			break;
						    	case 1: rdGate.gateDirection = GateRoadBlockFilter.RdGateDetail.GateDir.SIGLE;
						    			break;
						    	case 2: rdGate.gateDirection = GateRoadBlockFilter.RdGateDetail.GateDir.DOUBLE;
						    			break;
						    	default:break;
					    	}		                	
		                	grbFilter.addItem(rdGate);
		                }
		            }
		        }
		        ,new Object[]{});		        
			} 
	        catch (SQLException se) {
	        	logger.error("加载大门数据读取失败",se);
	        	return null;
			}
			finally{
				try {conn.close();} catch (SQLException se) {}
			}	
		// The filter is marked ready only after the query finished without an exception, which is
		// what makes later calls skip the database.
		grbFilter.setReady(true);
		logger.info("加载大门数据完成,数据条目:"+grbFilter.getCount());
		return grbFilter;
	}
	
	/**
	 * @description:获取点阻碍物
	 * @return  点阻碍物对象
	 */
	public  PointBlockFilter getPointBlockFilter()
	{
		if(pbFilter==null) pbFilter = new PointBlockFilter();
		if(pbFilter.isReady()){
			return pbFilter;
		}
		logger.info("开始加载点阻碍物数据");
		String strSql = SystemConfig.getInstance().getValue("pointblockdata_sql", "");
		try {
			strSql=new String(strSql.getBytes( "ISO-8859-1"),"utf-8");
			loger.info(strSql);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(strSql.isEmpty()){
			logger.error("加载点阻碍物数据的SQL为空");
			return null;
		}		
		Connection conn = getConnection();
		if(conn==null){
			logger.error("获取数据库连接对象失败");
			return null;
		}
		try {
		        Object[] handerParams = new Object[] { pbFilter };
		        final int fetchSize = 5000;		        
				QueryRunner runner = new QueryRunner();				
		        runner.query(conn,strSql,fetchSize,handerParams
		        ,new ResultSetHandlerExt() { // 自定义结果集分析方法
					@Override
		            public void handle(ResultSet aReSet, Object[] handerParams) throws SQLException {
		                PointBlockFilter pbFilter = (PointBlockFilter)handerParams[0];   
		                pbFilter.clear();
		                
		                while (aReSet.next()) {
		                	pbFilter.addItem(aReSet.getInt("IN_LINK"), aReSet.getInt("OUT_LINK"));
		                }
		            }
		        }
		        ,new Object[]{});		        
			} 
	        catch (SQLException se) {
	        	logger.error("加载点阻碍物数据读取失败",se);
	        	return null;
			}
			finally{
				try {conn.close();} catch (SQLException se) {}
			}	
		pbFilter.setReady(true);
		logger.info("加载点阻碍物数据完成,数据条目:"+pbFilter.getCount());
		return pbFilter;
	}
		
	/**
	 * @description:获取施工中不开放道路
	 * @return  施工中不开放道路
	 */	
	public ClosedLinkFilter  getClosedLinkFilter()
	{
		if(closedLinkFilter==null){
			closedLinkFilter = new ClosedLinkFilter();
			closedLinkFilter.setReady(false);
		}
		if(closedLinkFilter.isReady()){
			return closedLinkFilter;
		}
		logger.info("加载施工中不开放道路数据开始");
		String strSql = SystemConfig.getInstance().getValue("closedlink_sql", "");
		try {
			strSql=new String(strSql.getBytes( "ISO-8859-1"),"utf-8");
			loger.info(strSql);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(strSql.isEmpty()){
			logger.error("加载施工中不开放道路数据的SQL为空");
			return null;
		}
		
		Connection conn = getConnection();
		if(conn==null){
			logger.error("获取数据库连接对象失败");
			return null;
		}
		
		try {

		        Object[] handerParams = new Object[] { closedLinkFilter };
		        final int fetchSize = 5000;		        
				QueryRunner runner = new QueryRunner();				
		        runner.query(conn,strSql,fetchSize,handerParams
		        ,new ResultSetHandlerExt() { // 自定义结果集分析方法
					@Override
		            public void handle(ResultSet aReSet, Object[] handerParams) throws SQLException {
		                ClosedLinkFilter closedLinkFilter = (ClosedLinkFilter)handerParams[0];   
		                closedLinkFilter.clear();
		                
		                while (aReSet.next()) {
		                	closedLinkFilter.AddLink(aReSet.getInt("LINK_PID"));
		                }
		            }
		        }
		        ,new Object[]{});		        
			} 
	        catch (SQLException se) {
	        	logger.error("施工中不开放道路数据读取失败",se);
	        	return null;
			}
			finally{
				try {conn.close();} catch (SQLException se) {}
			}	
		
		closedLinkFilter.setReady(true);
		logger.info("加载施工中不开放道路数据完成,加载数据条目:"+closedLinkFilter.getCount());
		return closedLinkFilter;
	}
	
	/**
	 * @description:获取禁止穿行数据
	 * @return  禁止穿行数据
	 */		
	public ForbidPassFilter getForbidPassFilter()
	{
		if(fpFilter==null){
			fpFilter = new ForbidPassFilter();
			fpFilter.setDirectForbid(false);
		}
		if(fpFilter.isReady()){
			return fpFilter;
		}
		logger.info("开始加载禁止穿行数据");
		String strSql = SystemConfig.getInstance().getValue("forbidpass_sql", "");
		try {
			strSql=new String(strSql.getBytes( "ISO-8859-1"),"utf-8");
			loger.info(strSql);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(strSql.isEmpty()){
			logger.error("加载禁止穿行数据SQL语句为空");
			return null;
		}
		
		Connection conn = getConnection();
		if(conn==null){
			logger.error("获取数据库连接对象失败");
			return null;
		}
		try {
		        Object[] handerParams = new Object[] { fpFilter };
		        final int fetchSize = 5000;		        
				QueryRunner runner = new QueryRunner();				
		        runner.query(conn,strSql,fetchSize,handerParams
		        ,new ResultSetHandlerExt() { // 自定义结果集分析方法
					@Override
		            public void handle(ResultSet aReSet, Object[] handerParams) throws SQLException {
		                ForbidPassFilter fpFilter = (ForbidPassFilter)handerParams[0];   
		                ForbidPassFilter.ForbidPassDetail afpInfo = null;
		                ArrayList<ForbidPassFilter.ForbidPassDetail> aInfoList = null;
		                int preLink = -1; int link = 0;
		                int  nDir = 0;
		                fpFilter.clear();
		                while (aReSet.next()) {
		                	link = aReSet.getInt("LINK_PID");
		                	// Grouping relies on rows for one link arriving next to each other.
		                	// Trace: links 5, 5, 7 give addItem(5, two details) when 7 appears,
		                	// and addItem(7, one detail) after the loop. The starting value -1
		                	// makes the first row always open a new list.
		                	if(link!=preLink)
		                	{
		                		if(aInfoList!=null)
		                			fpFilter.addItem(preLink, aInfoList);
		                		aInfoList = new ArrayList<ForbidPassFilter.ForbidPassDetail>();
		                	}
		                	nDir = aReSet.getInt("LIMIT_DIR");
		                	afpInfo = new ForbidPassFilter.ForbidPassDetail();
		                	// LIMIT_DIR 0 and 1 both map to BOTH, 2 maps to SE and 3 maps to ES.
		                	// Other values leave forbidDir as constructed.
		                	switch(nDir){
		                		case 0:
		                		case 1:afpInfo.forbidDir = ForbidPassFilter.ForbidPassDetail.dir.BOTH;
		                			   break;
		                		case 2:afpInfo.forbidDir = ForbidPassFilter.ForbidPassDetail.dir.SE;
		                			   break;
		                		case 3:afpInfo.forbidDir = ForbidPassFilter.ForbidPassDetail.dir.ES;
		                			   break;
		                		default:break;		                		
		                	}
		                	String strTime = aReSet.getString("TIME_DOMAIN");
		                	// Both a SQL null and an empty string become a null timeDomain, so
		                	// later code sees one marker for an unlimited time span.
		                	if(strTime == null || strTime.isEmpty()){
		                		//无时间段为每天全天
		                		afpInfo.timeDomain = null;
		                	}
		                	else{
		                		afpInfo.timeDomain = strTime;
		                	}		                	
		                	
		                	afpInfo.type = aReSet.getInt("TYPE");
		                	aInfoList.add(afpInfo);
		                	
		                	preLink = link;
		                }
		                
		                // The loop adds a group only when the next link differs, so the last
		                // link's list has to be added here. A null list means the query returned
		                // no rows.
		                if(aInfoList!=null){
                			fpFilter.addItem(preLink, aInfoList);
		                }
		            }
		        }
		        ,new Object[]{});		        
			} 
	        catch (SQLException se) {
	        	// Only the exception message is logged, not the stack trace.
	        	logger.error("加载禁止穿行数据读取失败:"+se.getMessage());
	        	return null;
			}
			finally{
				try {conn.close();} catch (SQLException se) {}
			}
	                     
		fpFilter.setReady(true);
		logger.info("加载禁止穿行数据完成,数据条目:"+fpFilter.getCount());
		return fpFilter;
	}
	
	/**
	 * @description:获取时间段单行数据
	 * @return  时间段单行数据过滤对象
	 */			
	public TimeLimitedDirPassFilter getTimeLimitedDirPassFilter()
	{
		if(tlPassFilter==null) tlPassFilter = new TimeLimitedDirPassFilter();
		if(tlPassFilter.isReady()){
			return tlPassFilter;
		}
		logger.info("开始加载时间段单行数据");
		String strSql = SystemConfig.getInstance().getValue("timelimitedpass_sql", "");
		try {
			strSql=new String(strSql.getBytes( "ISO-8859-1"),"utf-8");
			loger.info(strSql);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(strSql.isEmpty()){
			logger.debug("时间段单行限制数据SQL为空");
			return null;
		}
		
		Connection conn = getConnection();
		if(conn==null){
			logger.error("获取数据库连接对象失败");
			return null;
		}
		try {
		        Object[] handerParams = new Object[] { tlPassFilter };
		        final int fetchSize = 5000;		        
				QueryRunner runner = new QueryRunner();				
		        runner.query(conn,strSql,fetchSize,handerParams
		        ,new ResultSetHandlerExt() { // 自定义结果集分析方法
					@Override
		            public void handle(ResultSet aReSet, Object[] handerParams) throws SQLException {
		                TimeLimitedDirPassFilter tlPassFilter = (TimeLimitedDirPassFilter)handerParams[0];   
		                tlPassFilter.clear();		                
		                TimeLimitedDirPassFilter.LimitedInfo aTimeLimitedInfo = null;
		                int nDir = 0;
		                int preLink = -1; int link = 0;
		                ArrayList<TimeLimitedDirPassFilter.LimitedInfo> timeList = null;
		                while (aReSet.next()) {
		                	link = aReSet.getInt("LINK_PID");
		                	nDir = aReSet.getInt("LIMIT_DIR");
		                	// A new list starts whenever the link changes, so each link is added
		                	// once only if its rows are contiguous.
		                	if(link != preLink){
		                		if(timeList != null){
		                			tlPassFilter.addItem(preLink, timeList);
		                		}
		                		timeList = new ArrayList<TimeLimitedDirPassFilter.LimitedInfo>();      
		                	}		                	
		                	aTimeLimitedInfo = new TimeLimitedDirPassFilter.LimitedInfo();
		                	// The mapping is 0 to UNKNOWN, 1 to BOTH, 2 to SE and 3 to ES. Other
		                	// values leave forbidDir as constructed.
		                	switch(nDir){
			                	case 0: aTimeLimitedInfo.forbidDir = TimeLimitedDirPassFilter.LimitedInfo.limitDir.UNKNOWN;
			                			break;
			                	case 1: aTimeLimitedInfo.forbidDir = TimeLimitedDirPassFilter.LimitedInfo.limitDir.BOTH;
	                					break;
			        			case 2: aTimeLimitedInfo.forbidDir = TimeLimitedDirPassFilter.LimitedInfo.limitDir.SE;
	                					break;
			        			case 3: aTimeLimitedInfo.forbidDir = TimeLimitedDirPassFilter.LimitedInfo.limitDir.ES;
			        					break;
			        			default:break;
		                	}	                	
		                	String strTime = aReSet.getString("TIME_DOMAIN");
		                	if(strTime == null ||strTime.isEmpty()){
		                		//时间段为空的情况，为全天
		                		aTimeLimitedInfo.timeDomain = null;
		                	}
		                	else{
		                		aTimeLimitedInfo.timeDomain = strTime;
		                	}			                	

		                	
		                	timeList.add(aTimeLimitedInfo);
		                	preLink = link; 
		                }
		                if(timeList != null){
		                	tlPassFilter.addItem(preLink, timeList);
		                }
		            }
		        }
		        ,new Object[]{});		        
			} 
	        catch (SQLException se) {
	        	logger.error("时间段单行限制数据读取失败",se);
	        	return null;
			}
			finally{
				try {conn.close();} catch (SQLException se) {}
			}
		
		tlPassFilter.setReady(true);
		logger.info("加载时间段单行数据完成,数据条目:"+tlPassFilter.getCount());
		return tlPassFilter;
	}
	
	/**
	 * @description:获取路口交限数据
	 * @return  路口交限数据过滤对象
	 */			
	public CrossTrafficLimitFilter getCrossTrafficLimitFilter()
	{
		if(ctlFilter==null) ctlFilter = new CrossTrafficLimitFilter();
		if(ctlFilter.isReady()){
			return ctlFilter;
		}
		logger.info("开始加载路口交限数据!");
		String strSql = SystemConfig.getInstance().getValue("crosstrafficlimit_sql", "");
		try {
			strSql=new String(strSql.getBytes( "ISO-8859-1"),"utf-8");
			loger.info(strSql);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(strSql.isEmpty()){
			logger.debug("路径交限数据加载SQL语句为空");
			return null;
		}
		
		Connection conn = getConnection();
		if(conn==null){
			logger.error("获取数据库连接对象失败");
			return null;
		}
		try {
		        Object[] handerParams = new Object[] { ctlFilter };
		        final int fetchSize = 5000;		        
				QueryRunner runner = new QueryRunner();				
		        runner.query(conn,strSql,fetchSize,handerParams
		        ,new ResultSetHandlerExt() { // 自定义结果集分析方法
					@Override
		            public void handle(ResultSet aReSet, Object[] handerParams) throws SQLException {
		                CrossTrafficLimitFilter ctlFilter = (CrossTrafficLimitFilter)handerParams[0];   
		                ctlFilter.clear();
		                
		                ArrayList<String> timeList = null;
		                int inLink = 0;int outLink = 0;
		                int preInLink = -1; int preOutLink = -1; 
		                String strTimeDoamin = "";
		                while (aReSet.next()) {
		                	inLink = aReSet.getInt("IN_LINK_PID");
		                	outLink = aReSet.getInt("OUT_LINK_PID");
		                	strTimeDoamin = aReSet.getString("TIME_DOMAIN");
		                	
		                	// A change in either link closes the previous pair. Trace:
		                	// (1,2),(1,2),(1,3) gives addItem(1,2,list of two rows) and then
		                	// addItem(1,3,...) after the loop.
		                	if(inLink!=preInLink || outLink!=preOutLink){
		                		if(timeList!=null){
		                			ctlFilter.addItem(preInLink, preOutLink, timeList);
		                		}
		                		timeList = new ArrayList<String>();
		                	}
		                	
		                	strTimeDoamin = aReSet.getString("TIME_DOMAIN");
		                	// Empty or null time domains are not stored. A pair whose rows all
		                	// lack time is still added, with an empty list.
		                	if(strTimeDoamin!=null && !strTimeDoamin.isEmpty()){
		                		timeList.add( strTimeDoamin );
		                	}		                	
		                	
		                	preInLink = inLink; preOutLink = outLink;
		                	
		                }
		                if(timeList!=null){
		                	ctlFilter.addItem(preInLink, preOutLink, timeList);
		                }
		            }
		        }
		        ,new Object[]{});		        
			} 
	        catch (SQLException se) {
	        	logger.error("路径交限数据读取失败:"+se.getMessage());
	        	return null;
			}
			finally{
				try {conn.close();} catch (SQLException se) {}
			}	
		
		ctlFilter.setReady(true);
		logger.info("路口交限数据加载完成,数据条目:"+ctlFilter.getCount());
		return ctlFilter;
	}
	
	/**
	 * @description:获取线线交限数据
	 * @return  线线交限数据过滤对象
	 */				
	public Link2LinkTrafficLimitFilter   getLink2LinkTrafficLimitFilter()
	{
		if(l2ltlFilter==null) l2ltlFilter = new Link2LinkTrafficLimitFilter();
		if(l2ltlFilter.isReady()){
			return l2ltlFilter;
		}
		
		logger.info("开始加载线线交限数据");
		Connection conn = getConnection();
		if(conn==null){
			logger.error("获取数据库连接对象失败");
			return null;
		}
		
		try {
			// A false result from either helper, which happens only for an empty query, returns
			// null without marking the filter ready.
			if(!loadLink2LinkTrafficInfo(l2ltlFilter,conn)){
				return null;
			}
			
			if(!loadLink2LinkTrafficLimitVia(l2ltlFilter,conn)){
				return null;
			}
		} 
        catch (SQLException se) {
        	logger.error("加载线线交限数据失败",se);
        	return null;
		}
		finally{
			try {conn.close();} catch (SQLException se) {}
		}
		l2ltlFilter.setReady(true);
		logger.info("线线交限数据加载完成,数据条目:"+l2ltlFilter.getCount());
		return l2ltlFilter;
	}
	
	/**
	 * @description:加载线线交限数据基本信息
	 * @param l2ltlFilter:线线交限数据对象
	 * @param conn:数据库连接对象
	 * @return  true/false
	 */						
	private boolean  loadLink2LinkTrafficInfo(Link2LinkTrafficLimitFilter l2ltlFilter,Connection conn) throws  SQLException
	{
		String strSql = SystemConfig.getInstance().getValue("link2linktrafficlimit_sql", "");
		try {
			strSql=new String(strSql.getBytes( "ISO-8859-1"),"utf-8");
			loger.info(strSql);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(strSql.isEmpty())
		{
			logger.error("加载线线交限数据SQL为空");
			return false;
		}
        Object[] handerParams = new Object[] { l2ltlFilter };
        final int fetchSize = 5000;		        
		QueryRunner runner = new QueryRunner();				
        runner.query(conn,strSql,fetchSize,handerParams
        ,new ResultSetHandlerExt() { // 自定义结果集分析方法
			@Override
            public void handle(ResultSet aReSet, Object[] handerParams) throws SQLException {
                Link2LinkTrafficLimitFilter  l2ltlFilter = (Link2LinkTrafficLimitFilter)handerParams[0];   
                l2ltlFilter.clear();
                Link2LinkTrafficLimitFilter.Link2LinkTrafficLimitInfo aInfo = null;
                
                int inLink = 0;int outLink = 0;
                int preInLink = -1; int preOutLink = -1; 
                String strTimeDoamin = null;
                while (aReSet.next()) {
                	inLink = aReSet.getInt("IN_LINK_PID");
                	outLink = aReSet.getInt("OUT_LINK_PID");
                	// One Link2LinkTrafficLimitInfo is built per contiguous run of the same
                	// in-link and out-link pair. It is added to the filter when the pair changes
                	// and once more after the loop.
                	if(inLink!=preInLink || outLink!=preOutLink){
                		if(aInfo!=null){
                			l2ltlFilter.addItem(aInfo);
                		}
                		aInfo = new  Link2LinkTrafficLimitFilter.Link2LinkTrafficLimitInfo();
                		aInfo.inLinkPid = inLink;
                		aInfo.outLinkPid = outLink;
                	}
                	
                	strTimeDoamin = aReSet.getString("TIME_DOMAIN");
                	// Time domains accumulate on the current record. Null and empty values are
                	// skipped, so a record may end with an empty gdfTimeDomainList.
                	if(strTimeDoamin!=null && !strTimeDoamin.isEmpty()){
                		aInfo.gdfTimeDomainList.add(strTimeDoamin);
                	}                	
                	preInLink = inLink; preOutLink = outLink;                	
                }
                if(aInfo!=null){
        			l2ltlFilter.addItem(aInfo);
        		}
            }
        }
        ,new Object[]{});		                 
        return true;
	}
	
	/**
	 * @description:加载线线交限数据经过线
	 * @param l2ltlFilter:线线交限数据对象
	 * @param conn:数据库连接 对象
	 * @return  true/false
	 */						
	private boolean  loadLink2LinkTrafficLimitVia(Link2LinkTrafficLimitFilter l2ltlFilter,Connection conn) throws SQLException
	{
		logger.info("开始加载线线交限经过线数据");
		String strSql = SystemConfig.getInstance().getValue("link2linktrafficlimit_via_sql", "");
		try {
			strSql=new String(strSql.getBytes( "ISO-8859-1"),"utf-8");
			loger.info(strSql);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(strSql.isEmpty()){
			logger.error("加载线线交限经过线数据SQL为空");
			return false;
		}
		
        Object[] handerParams = new Object[] { l2ltlFilter };
        final int fetchSize = 5000;		        
		QueryRunner runner = new QueryRunner();				
        runner.query(conn,strSql,fetchSize,handerParams
        ,new ResultSetHandlerExt() { // 自定义结果集分析方法
			@Override
            public void handle(ResultSet aReSet, Object[] handerParams) throws SQLException {
                Link2LinkTrafficLimitFilter  l2ltlFilter = (Link2LinkTrafficLimitFilter)handerParams[0]; 
                Link2LinkTrafficLimitFilter.Link2LinkTrafficLimitInfo  aInfo = null;
                
                int inLink = 0;int outLink = 0;
                int preInLink = -1; int preOutLink = -1; 
                int group = 0;int preGroup = -1; int viaLinkId = 0;
                
                IntArrayList linkList = null;

                while (aReSet.next()) {
                	inLink = aReSet.getInt("IN_LINK_PID");
                	outLink = aReSet.getInt("OUT_LINK_PID");
                	group = aReSet.getInt("GROUP_ID");
                	viaLinkId = aReSet.getInt("LINK_PID");
                	
                	// A change in the pair or the group closes the open route by appending the
                	// previous out link. The route is then attached to the record found for the
                	// previous pair.
                	if(inLink!=preInLink || outLink!=preOutLink || group!=preGroup){
                		if(linkList!=null){
                			linkList.add(preOutLink);
                			if(aInfo!=null){
                				aInfo.routeLinkList.add(linkList);
                			}		                			
                		}
                		linkList = new IntArrayList();
                		linkList.add(inLink);
                	}
                	
                	// The record is looked up only after the previous route was flushed, so each
                	// route goes to its own pair's record. When getItem finds nothing, routes for
                	// that pair are dropped.
                	if(inLink!=preInLink || outLink!=preOutLink){
                		aInfo = l2ltlFilter.getItem( inLink,  outLink);
                	}
                	
                	// Via links are appended in row order, so the query's ordering within a group
                	// fixes the route order.
                	linkList.add(viaLinkId);
                	
                	preInLink = inLink; preOutLink = outLink;   preGroup=group;              	
                }
                
                // The last route is still open when the loop ends, so it is closed with its out
                // link and attached here.
                if(linkList!=null){
                	linkList.add(preOutLink);
                	if(aInfo!=null){
        				aInfo.routeLinkList.add(linkList);
        			}
                }		                
            }
        }
        ,new Object[]{});		       
        logger.info("加载线线交限经过线数据完成"); 
        return true;
	}
	
	/**
	 * @description:获取步行街,10级路
	 * @return  特殊道路对象
	 */	
	public WalkingLinkFilter getWalkingLinkFilter()
	{
		if(wklFilter == null){
			wklFilter = new WalkingLinkFilter();
		}

		if(wklFilter.isReady() == true){
			return wklFilter;
		}
		logger.info("开始加载步行街,10级路...");
		String strSql = SystemConfig.getInstance().getValue("walkinglink_sql", "");
		try {
			strSql=new String(strSql.getBytes( "ISO-8859-1"),"utf-8");
			loger.info(strSql);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(strSql.isEmpty()){
			logger.error("获取如步行街,10级路的SQL为空");
			return null;
		}
		//步行街，10级路
		Connection conn = getConnection();
		if(conn==null){
			logger.error("获取数据库连接对象失败");
			return null;
		}		
		try{
		        Object[] handerParams = new Object[] { wklFilter };
		        final int fetchSize = 5000;		        
				QueryRunner runner = new QueryRunner();				
		        runner.query(conn,strSql,fetchSize,handerParams
		        ,new ResultSetHandlerExt() { // 自定义结果集分析方法
					@Override
		            public void handle(ResultSet aReSet, Object[] handerParams) throws SQLException {
		                WalkingLinkFilter wklFilter = (WalkingLinkFilter)handerParams[0];   
		                wklFilter.clear();
		                int count = 0;
		                
		                while (aReSet.next()) {
		                	wklFilter.AddLink(aReSet.getInt("LINK_PID"));
		                	count++;
		                }		
		                logger.info("步行街,10级路数据提取完成,加载数量:"+count);
		            }
		        }
		        ,new Object[]{});
		        
			} catch (SQLException se) {
				logger.error("步行街,10级路数据读取失败",se);
	        	  return null;
			}
			finally{
				try {conn.close();} catch (SQLException se) {}
			}	
		
		wklFilter.setReady(true);
		return wklFilter;
		
	}
	
	/**
	 * @description:获取10级路
	 * @return  特殊道路对象
	 */	
	public TenLinkFilter getTenLinkFilter()
	{
		if(tlFilter == null){
			tlFilter = new TenLinkFilter();
		}

		if(tlFilter.isReady() == true){		
			return tlFilter;
		}
		logger.info("开始加载10级路...");
		String strSql = SystemConfig.getInstance().getValue("tenlink_sql", "");
		try {
			strSql=new String(strSql.getBytes( "ISO-8859-1"),"utf-8");
			loger.info(strSql);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(strSql.isEmpty()){
			logger.error("获取如10级路的SQL为空");
			return null;
		}
		//10级路
		Connection conn = getConnection();
		if(conn==null){
			logger.error("获取数据库连接对象失败");
			return null;
		}		
		try{
		        Object[] handerParams = new Object[] { tlFilter };
		        final int fetchSize = 5000;		        
				QueryRunner runner = new QueryRunner();				
		        runner.query(conn,strSql,fetchSize,handerParams
		        ,new ResultSetHandlerExt() { // 自定义结果集分析方法
					@Override
		            public void handle(ResultSet aReSet, Object[] handerParams) throws SQLException {
		                TenLinkFilter tlFilter = (TenLinkFilter)handerParams[0];   
		                tlFilter.clear();
		                int count = 0;
		                while (aReSet.next()) {
		                	tlFilter.AddLink(aReSet.getInt("LINK_PID"));
		                	count++;
		                }		
		                logger.info("10级路数据提取完成,加载数量:"+count);
		            }
		        }
		        ,new Object[]{});
		        
			} catch (SQLException se) {
				logger.error("10级路数据读取失败",se);
	        	  return null;
			}
			finally{
				try {conn.close();} catch (SQLException se) {}
			}	 
		
		tlFilter.setReady(true);
		return tlFilter;		
	}
	
	/**
	 * @description:获取车辆类型为步行者或急救车的link
	 * @return  特殊道路对象
	 */	
	public AmbulanceLinkFilter  getAmbulanceLinkFilter()
	{
		if(amlFilter == null){
			amlFilter = new AmbulanceLinkFilter();
		}
		
		if(amlFilter.isReady() == true){
			return amlFilter;
		}
		logger.info("开始车辆类型为步行者或急救车的link数据...");
		String strSql = SystemConfig.getInstance().getValue("ambulancelink_sql", "");
		try {
			strSql=new String(strSql.getBytes( "ISO-8859-1"),"utf-8");
			loger.info(strSql);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(strSql.isEmpty()){
			logger.error("获取车辆类型为步行者或急救车的link数据的SQL为空");
			return null;
		}
		
		Connection conn = getConnection();
		if(conn==null){			
			logger.error("获取数据库连接对象失败");
			return null;
		}		
		try{
		        Object[] handerParams = new Object[] { amlFilter };
		        final int fetchSize = 5000;		        
				QueryRunner runner = new QueryRunner();				
		        runner.query(conn,strSql,fetchSize,handerParams
		        ,new ResultSetHandlerExt() { // 自定义结果集分析方法
					@Override
		            public void handle(ResultSet aReSet, Object[] handerParams) throws SQLException {
		                AmbulanceLinkFilter amlFilter = (AmbulanceLinkFilter)handerParams[0];   
		                amlFilter.clear();
		                int count = 0;
		                while (aReSet.next()) {
		                	amlFilter.AddLink(aReSet.getInt("LINK_PID"));
		                	count++;
		                }		
		                logger.info("车辆类型为步行者或急救车的link数据提取完成,加载数量:"+count);
		            }
		        }
		        ,new Object[]{});		        
			} catch (SQLException se) {
				logger.error("车辆类型为步行者或急救车的link数据读取失败",se);
	        	  return null;
			}
			finally{
				try {conn.close();} catch (SQLException se) {}
			}	
		
		amlFilter.setReady(true);
		return amlFilter;		
	}
	
	/**
	 * @description:获取道路等级检查对象的过滤对象
	 * @return  道路等级检查对象
	 */	
	public FcLevelFilter getFcLevelFilter()
	{
		return fcLevelFilter;
	}
	/**
	 * @description:获取道路级别检查对象的过滤对象
	 * @return  道路级别检查对象过滤对象
	 */	
	public RoadRankFilter getRoadRankFilter()
	{
		return roadRankFilter;
	}
	/**
	 * @description:获取道路使用度检查对象的过滤对象
	 * @return  道路使用度检查对象过滤对象
	 */		
	public RouteAdoptFilter getRouteAdoptFilter()
	{
		return routeAdoptFilter;
	}

	
	/**
	 * @description:线程开始前的初始化工作
	 * @return  true/false
	 */				
	public boolean init(){
		if(!getAdjoinType()){
			return false;
		}
		if(adjoinTopoCode ==  AdjoinTopo.MAOBIAN){
			if(!checkMeshTypeData())
			{
				return false;
			}
		}
		if(!initCrossInnerLink()){
			return false;
		}
		return true;
	}
	
	
	/**
	 * @description:处于何种数据范围(全国数据/子版本)
	 * @return  true/false
	 */	
	private boolean getAdjoinType(){
		logger.info("判断数据范围(全国数据/子版本)开始");
		String strSql = "SELECT M.PARAMETER FROM M_PARAMETER M WHERE M.NAME = 'DB_CLASS'";
		Connection conn = getConnection();
		if(conn==null){			
			logger.error("获取数据库连接对象失败");
			return false;
		}
		try
		{
			QueryRunner runner = new QueryRunner();
			String  gdbVersion = runner.queryForString(conn, strSql, new Object[]{});
			
			if(gdbVersion!=null && gdbVersion.equalsIgnoreCase("GDB_SUB")){
				setAdjoinTopoMark( 0);
				logger.info("当前数据为GDB子版本");
			}
			else{
				setAdjoinTopoMark( 1);
				logger.info("当前数据为GDB母库");
			}			
		}
		catch(SQLException se){
			logger.error("判断数据范围(全国数据/子版本)失败!",se);
			return false;
		}
		finally{
			try {conn.close();} catch (SQLException se) {}
		}
		return true;
	}
	
	/**
	 * setAdjoinTopoMark relies on these ordinals, so reordering the constants changes which mode a
	 * number selects.
	 */
	enum AdjoinTopo {MAOBIAN,ALLLAND, MESHPOINT,  NONADJOIN};//有向link接边link拓扑关系建立方法:毛边和行政区划边界点/行政区划边界点/图廓点和行政区划边界点/不考虑接边link拓扑
	/**
	 * Stays at MAOBIAN until init runs getAdjoinType.
	 */
	AdjoinTopo adjoinTopoCode = AdjoinTopo.MAOBIAN;
	/**
	 * Maps an ordinal to its constant, and any number outside 0 to 3 falls back to MAOBIAN. For
	 * example, 2 gives MESHPOINT and 7 gives MAOBIAN.
	 */
	protected  void setAdjoinTopoMark( int nAdjoin ){
		if(AdjoinTopo.MAOBIAN.ordinal() == nAdjoin){
			adjoinTopoCode = AdjoinTopo.MAOBIAN;
		}else if(AdjoinTopo.ALLLAND.ordinal() == nAdjoin){
			adjoinTopoCode = AdjoinTopo.ALLLAND;
		}else if(AdjoinTopo.MESHPOINT.ordinal() == nAdjoin){
			adjoinTopoCode = AdjoinTopo.MESHPOINT;
		}else if(AdjoinTopo.NONADJOIN.ordinal() == nAdjoin){
			adjoinTopoCode = AdjoinTopo.NONADJOIN;
		}else{
			adjoinTopoCode = AdjoinTopo.MAOBIAN;
		}
	}
	
	/**
	 * Empties NI_CROSS_INNERLINK, runs the insert statement from crosslink_sql, and commits.
	 * Returns false on an empty statement, a missing connection, or any SQL error.
	 */
	private boolean  initCrossInnerLink()
	{
		logger.info("初始化路口挂接关系...");
		String strInsertSql = SystemConfig.getInstance().getValue("crosslink_sql", "");
		try {
			strInsertSql=new String(strInsertSql.getBytes( "ISO-8859-1"),"utf-8");
			loger.info(strInsertSql);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(strInsertSql.isEmpty()){
			logger.error("初始化路口挂接关系sql语句获取失败!");
			return false;
		}
		
		Connection conn = getConnection();
		if(conn==null){			
			logger.error("获取数据库连接对象失败");
			return false;
		}
		try
		{
			QueryRunner runner = new QueryRunner();
			// The table is emptied first, so repeated runs do not pile up copies of the inserted
			// rows.
			String  strSql = "truncate table NI_CROSS_INNERLINK";
			runner.update(conn, strSql);			
			runner.update(conn, strInsertSql);
			// The commit makes the changes durable before the connection is closed.
			conn.commit();
		}
		catch(SQLException se){
			logger.error("路口挂接关系初始化失败!",se);
			return false;
		}
		finally{
			try {conn.close();} catch (SQLException se) {}
		}
		logger.info("路口挂接关系初始化完成");
		return true;
	}	
	
	/**
	 * @description:线程末尾
	 */	
	public void release(){
		if(wklFilter!=null) wklFilter.clear();
		if(amlFilter!=null) amlFilter.clear();
		if(closedLinkFilter!=null) closedLinkFilter.clear();
		if(tlPassFilter!=null) tlPassFilter.clear();
		if(pbFilter!=null) pbFilter.clear();
		if(grbFilter!=null) grbFilter.clear();
		if(fpFilter!=null) fpFilter.clear();
		if(ctlFilter!=null) ctlFilter.clear();
		if(l2ltlFilter!=null) l2ltlFilter.clear();
		fcLevelFilter.clear();
		roadRankFilter.clear();
		routeAdoptFilter.clear();
	}
	
	
	/**
	 * @description:获取公交专用道对象
	 * @return  规则对象
	 */	
	public BusLanesFilter getBusLanesFilter(){
		
		if(busLanesFilter==null){
			busLanesFilter = new BusLanesFilter();
			busLanesFilter.setReady(false);
		}
		if(busLanesFilter.isReady())
		{
			return busLanesFilter;
		}
		logger.info("加载公交专用道数据开始");
		String strSql = SystemConfig.getInstance().getValue("buslanelink_sql", "");
		try {
			strSql=new String(strSql.getBytes( "ISO-8859-1"),"utf-8");
			loger.info(strSql);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(strSql.isEmpty()){
			logger.error("加载公交专用道路数据的SQL为空");
			return null;
		}
		
		Connection conn = getConnection();
		if(conn==null){
			logger.error("获取数据库连接对象失败");
			return null;
		}
		
		try {

		        Object[] handerParams = new Object[] { busLanesFilter };
		        final int fetchSize = 5000;		        
				QueryRunner runner = new QueryRunner();				
		        runner.query(conn,strSql,fetchSize,handerParams
		        ,new ResultSetHandlerExt() { // 自定义结果集分析方法
					@Override
		            public void handle(ResultSet aReSet, Object[] handerParams) throws SQLException {
		                BusLanesFilter busLanesFilter = (BusLanesFilter)handerParams[0];   
		                busLanesFilter.clear();
		                
		                while (aReSet.next()) {
		                	busLanesFilter.AddLink(aReSet.getInt("LINK_PID"));
		                }
		            }
		        }
		        ,new Object[]{});		        
			} 
	        catch (SQLException se) {
	        	logger.error("公交专用道路数据读取失败",se);
	        	return null;
			}
			finally{
				try {conn.close();} catch (SQLException se) {}
			}	
		
		busLanesFilter.setReady(true);
		logger.info("加载公交专用道路数据完成,加载数据条目:"+busLanesFilter.getCount());
		return busLanesFilter;
		
	}
	
	/**
	 * These caches stay null until their getter first runs. Each getter then creates the filter,
	 * loads it and marks it ready.
	 */
	TenLinkFilter  tlFilter = null;//10级路对象
	WalkingLinkFilter wklFilter = null;//步行街,10级路对象
	AmbulanceLinkFilter amlFilter = null;//车辆类型为步行者或急救车的link对象
	ClosedLinkFilter closedLinkFilter = null;//施工中不开放道路对象
	BusLanesFilter busLanesFilter = null;//公交车道对象
	TimeLimitedDirPassFilter tlPassFilter = null;//时间段单行限制对象	
	PointBlockFilter pbFilter = null;//点阻碍对象	
	GateRoadBlockFilter grbFilter = null;//大门对象
	ForbidPassFilter fpFilter = null;//禁止穿行对象
	CrossTrafficLimitFilter ctlFilter = null;//路口交限数据对象
	Link2LinkTrafficLimitFilter   l2ltlFilter = null;//线线交限数据对象
	
	/**
	 * Created with the object, handed out by the getters above, and cleared in release.
	 */
	FcLevelFilter fcLevelFilter = new FcLevelFilter(); //道路等级检查
	RoadRankFilter roadRankFilter = new  RoadRankFilter(); //道路级别检查
	RouteAdoptFilter routeAdoptFilter = new RouteAdoptFilter();//道路使用度检查
	
	Logger logger = Logger.getLogger(DataLoadWorker.class);
	
	/**
	 * Shared by the loaders and read through wantStop. It starts false and is set only by stop.
	 */
	boolean isToStop = false;
	
}
