package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.dao.DataSourceMgr;
import com.qualatra.navicop.common.dao.JdbcAdapter;
import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.dao.QueryRunner;
import com.qualatra.navicop.common.dao.ResultSetHandlerExt;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.GdbModel;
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
import java.util.LinkedList;

import javax.sql.DataSource;

public final class RoadThemeMapping extends ObjectRelationalMapping{

      /**
       * Loads every link's names into the link layer and gives gdbModel a proxy over the full name
       * list. The names come from the name database of the related KdbModel. Returns false when an
       * argument, the KdbModel, its data source or the name data is missing.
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
    		// An empty name library counts as a failure, so no link names are loaded at all and
    		// the caller gets false.
    		if (nameList == null || nameList.size() == 0) {
    			loger.error("道路名库加载失败");
    			kdbConn.close();
    			return false;
    		}
    		// The name library connection is closed as soon as the names are read. Link names are
    		// then read through conn, the connection passed in, not this one.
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
    					// Rows arrive sorted by LINK_PID, so a change of id means the previous
    					// link's rows are complete. The preLink > 0 test skips the first row, and
    					// it also means a link id of 0 or below never gets its names flushed here.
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
    				
    				// The loop only flushes a link when the next id appears, so the last link is
    				// flushed after the loop. On an empty result preLink stays 0, so the lookup
    				// runs for id 0 and an empty list is set only if an element with that id
    				// exists.
    				ft =  (RdLinkElement)layer.getByElementId(preLink); 
    				if( ft != null){
    					ft.setLinkNames(lnList);
    				}

    			}
    		},new Object[] {});	
    		loger.info("加载rd_link_name数据完成");
    		// Only the index map is cleared. The RdName objects stay reachable through the proxy
    		// and through the name lists attached to each link.
    		nameMap.clear();
    		
    	}
    		return true;
    	}
    	
    /**
     * Attaches the set of road forms to each link. Rows for links not present in the layer are
     * read and then dropped.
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
    					// This uses the same grouping pattern as the name loader: a new form set
    					// starts for each LINK_PID. Because it is a set, repeated FORM_OF_WAY
    					// values for one link collapse into one entry.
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
     * Attaches all limit records to each link, kept in row order within a link. The query must
     * stay ordered by LINK_PID, because grouping relies on contiguous rows.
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

			// conn is dereferenced in the log line above before this null check.
			if(conn == null){
				return false;
			}
			
		 	// The four steps must run in this order. The link and node steps look crosses up in
		 	// crossLayer, so a cross that loadCrossData did not add gets no inner links or nodes.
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
    

	/**
	 * Creates a cross element for each rd_cross row that is joined to a main node, and sets that
	 * node as its main node.
	 */
	private boolean loadCrossData(Layer<RdCrossElement> crossLayer,Layer<RdNodeElement> nodeLayer,Connection conn) throws SQLException{
		if(crossLayer == null || conn == null || nodeLayer == null){
			loger.error("加载路口数据失败: 参数为空");
			return false;
		}else{
		  loger.info("加载rd_cross数据开始");
		  // Takes one row per cross from its main node (IS_MAIN = 1). NODECOUNT is the window
		  // count of all nodes of that cross, not only the main ones. A cross with several main
		  // nodes would produce several rows.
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
							// The node count is read as a byte, so a count above 127 wraps around.
							ce.setNodeCount(rs.getByte("NODECOUNT"));
							nodePid = rs.getLong("NODE_PID");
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
	 * Sets each cross's inner links and registers the cross on each of those links. Crosses
	 * missing from crossLayer are skipped.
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
					// Rows are sorted by cross PID. When the PID changes, the finished link set is
					// given to the previous cross and each link registers that cross. The preId >
					// 0 test skips the first row.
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
					// A link missing from the link layer is left out, so a cross can end up with
					// an empty inner link set.
					if(link != null){
					    linkSet.add(link);
					}
					preId = curId;
				}
				
				// This flushes the last cross after the loop. On an empty result it looks up id 0.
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
	 * Sets every node of each cross, main and non-main, and registers the cross on each node. It
	 * uses the same PID-grouped flush as loadCrossLink, so the ORDER BY is required.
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
				
				// This flushes the final group, which the in-loop check never reaches.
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

}
