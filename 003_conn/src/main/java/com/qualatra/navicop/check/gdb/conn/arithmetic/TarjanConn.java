/*
 * Finds the strongly connected components of a directed link graph with Tarjan's single
 * depth-first search, then merges and annotates them. ccSearch clears all search state and runs
 * FindScc from each unvisited node the graph returns. It then calls combineScc to merge components
 * and analyseSccCause to add entry and exit marks and cause descriptions. While searching, FindScc
 * stores every closed direction or rejected path in limitMap under an "in&out" key, and the later
 * steps read that map to decide whether a neighbour really connects. When link-to-link traffic
 * constraints apply, redirectNode can swap a neighbour for a cloned proxy kept in the original
 * node's tag and record its link in virtualNodeSet, which combineDuplicateLinkScc later
 * reconciles.
 */
package com.qualatra.navicop.check.gdb.conn.arithmetic;

import com.qualatra.navicop.check.gdb.conn.filter.L2LTrafficLimitOpt;
import com.qualatra.navicop.check.gdb.conn.graph.DirNode;
import com.qualatra.navicop.check.gdb.conn.graph.GraphNode;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * 
 * @ClassName: TarjanConn
 * @Description: 
               该算法仅用于连通性检查的gdb数据级。   
                Tarjan算法：Targin算法能一次深度遍历就找到有向图中所有的强连通分量(简称SCC)， 
                在算法执行过程中，当强连通分量的根结点出现时，则表示找到了一个SCC；
                 但是，以传统方法实现会难以判断一个结点是否为根结点。
   该算法会判别强连通分量，但不会搜索结果按照连通分量分组
   传递进来的图数据结构应该是仅包含DirNode,每个DirNode的sxNodeList、nxNodeList分别为邻接链表表示的顺出度，逆出度。   
   理论上该算法还可以加以改造，可以搜索分量内环,当前未实现
   XXX:每个DirNode仅访问一次
 *
 */

@SuppressWarnings("all")
public  final class TarjanConn extends Conn {	
	
	//深度优先遍历，以找到该图包含的SCC
	private void FindScc(DirNode node){
		// A null node returns without marking anything or recording a limit.
		if( node == null ){
			return;
		}
		
		String sxlimitDesc="";
		String nxlimitDesc="";
		String desc="";    
		DirNode gNode=null;
		// A node with bValid false was closed in both directions on an earlier visit. It is not
		// searched again. Instead, its stored closures under "linkPid&0" and "-linkPid&0" are read
		// back, and when a predecessor exists a predecessor-to-node limit is recorded.
		if( false == node.bValid ){//XXX:注意对无向链的处理，这里不当作双向连通处理
			sxlimitDesc=getLimtDesc(node.wrapedLink.linkPid, 0);
			nxlimitDesc=getLimtDesc(-1*node.wrapedLink.linkPid, 0);
			// Merging descriptions: forward "A" with reverse "A" gives "A", forward "A" with
			// reverse "B" gives "A,B", and an empty forward with reverse "B" gives "B".
			if( node.preNode != null && (false == sxlimitDesc.isEmpty() || false == nxlimitDesc.isEmpty()) ){
				desc="";
				if( false == sxlimitDesc.isEmpty() ){
					desc=sxlimitDesc;
				}
				if( false == nxlimitDesc.isEmpty() && false == nxlimitDesc.equals(desc) ){
					if( desc.isEmpty() ){
						desc=nxlimitDesc;
					}else{
						desc+= ","+nxlimitDesc;
					}
				}
				addLimtRecord(node.preNode.wrapedLink.linkPid, node.wrapedLink.linkPid, desc);
			}
			return;
		}
        //方法入口即标记访问		
		node.state=1;
		//除外框点外，根据过滤条件添加限制关系记录
		boolean sxValid=false;
		boolean nxValid=false;
		// An outer node opens both directions, ignoring direct and any filter.
		if( graph.isOuterNode(node) ){//外框点上下出限均不考虑
			sxValid = true;
			nxValid = true;
		}else{//非外框点需考虑方向
			// With no filter, direct values 0, 1 and 2 open the forward side and 0, 1 and 3 open
			// the reverse side. So 2 is forward only, 3 is reverse only, and any other value opens
			// neither.
			if( connFilter == null ){
		 	    if( node.wrapedLink.direct == 0 
					|| node.wrapedLink.direct == 1
					|| node.wrapedLink.direct == 2 ){//单顺出
			         sxValid = true;
				}
				if( node.wrapedLink.direct == 0
					|| node.wrapedLink.direct == 1
					|| node.wrapedLink.direct == 3 ){//单逆出
					nxValid = true;
				}
			}else{
			     if( node.wrapedLink.direct == 0 
					 || node.wrapedLink.direct == 1
					 || node.wrapedLink.direct == 2 ){//考虑过滤条件
					// The forward check passes 1 as direction. On rejection, the filter's
					// description is stored under "linkPid&0", which is the dead-end key that
					// combineScc, sccEntryDesc and sccExitDesc test. The same description is also
					// stored once for each forward neighbour pair.
					if( connFilter.isValidLink(node.wrapedLink.linkPid, 1, this) ){
						sxValid = true;
					}else{
						sxlimitDesc=connFilter.getFilterDesc();
						if( false == sxlimitDesc.isEmpty() ){
					        addLimtRecord(node.wrapedLink.linkPid, 0, sxlimitDesc);
							//冗余存储？
						    for( int n : node.sxNodeList){
							    gNode=(DirNode)graph.getNodeById(n);
							    if(gNode==null){//防御性编程
							       continue;
							    }
						        addLimtRecord(node.wrapedLink.linkPid, gNode.wrapedLink.linkPid, sxlimitDesc);
						    }
						}
					}
				}
				 
				if( node.wrapedLink.direct == 0
					|| node.wrapedLink.direct == 1
					|| node.wrapedLink.direct == 3){
					 // The reverse check passes -1. Its closure key uses the negated linkPid with
					 // 0, matching the "-1*inLink" lookups in the later passes, while the
					 // per-neighbour records keep the positive linkPid.
					 if( connFilter.isValidLink(node.wrapedLink.linkPid, -1, this) ){
						nxValid=true;
					 }else{
						nxlimitDesc=connFilter.getFilterDesc();
						if( false == nxlimitDesc.isEmpty() ){
					        addLimtRecord(-1*node.wrapedLink.linkPid, 0, nxlimitDesc);
							 //冗余存储？
					        for( int n : node.nxNodeList){
							    gNode=(DirNode)graph.getNodeById(n);
							    if(gNode==null){//防御性编程
							       continue;
							    }
						        addLimtRecord(node.wrapedLink.linkPid, gNode.wrapedLink.linkPid, nxlimitDesc);
						    }
						}
					 }
				 }
			}
		}		
		
		//若该节点不互通,其后代转为本几点的后代，其所有前驱均为该点的前驱。故无需标记访问
		if( !sxValid && !nxValid){
			node.bValid=false;
			node.state=2;
			// Descriptions are merged the same way as for an already-invalid node, then recorded
			// against the predecessor link.
			if( node.preNode != null && (false == sxlimitDesc.isEmpty() || false == nxlimitDesc.isEmpty()) ){
				desc="";
				if( false == sxlimitDesc.isEmpty() ){
					desc=sxlimitDesc;
				}
				if( false == nxlimitDesc.isEmpty() && false == nxlimitDesc.equals(desc) ){
					if( desc.isEmpty() ){
						desc=nxlimitDesc;
					}else{
						desc+= ","+nxlimitDesc;
					}
				}
				addLimtRecord(node.preNode.wrapedLink.linkPid, node.wrapedLink.linkPid, desc);
			}
			return;
		}			
		
		// dfn and low both start at the current counter, which then increments. After clear,
		// pushed nodes therefore get 0, 1, 2 and so on in visit order.
		node.setDfnCode(searchTimePoint);//设置新节点遍历次序
		node.setLowCode(searchTimePoint);//设置新节点遍历次序
		nodeStack.push(node);
		++searchTimePoint;
		   
        //递归扩展关联节点
		if( sxValid ){
		    for (int n : node.sxNodeList) {
			// Stopping mid-loop leaves this node on nodeStack with no component. Each parent
			// returns at its next wantStop check, and ccSearch then clears the state.
			if( wantStop() ){
				logger.info("响应用户请求,搜索终止");
				return;
			}
			gNode=(DirNode)graph.getNodeById(n);
		     if( gNode == null ){//防御性编程
			      continue;
		     }
		     //检测路径特征
		     if ( false == graph.isOuterNode(gNode) && false == graph.isOuterNode(node) //外框点上下出限均不考虑	            
					&& null != connFilter 
					&& false == connFilter.isValidPath(node, gNode, this) ) {//判断路径是否能通过，不符合的直接过滤掉
				 desc = connFilter.getFilterDesc();
				 if( false == desc.isEmpty() ){
					 //存储上下游限制关系，供后续进行联通分析
					 addLimtRecord(node.wrapedLink.linkPid, gNode.wrapedLink.linkPid, desc); 
				 }
				 continue;
			 }         		     
			 //检测是否遍历2个代理点
			 gNode = redirectNode(node, gNode);
			 if( gNode == null ){
				 continue;
			 }			 
		     // Tree edge: after recursion, the child's low is taken only if the child is still
		     // valid. A child that closed both directions has no meaningful low.
		     if( gNode.state == 0 ){//尚未访问, 递归搜索下一层节点
			    gNode.preNode=node; 
		     	FindScc(gNode);
			    if( gNode.state != 0 && gNode.bValid ){
			    	node.setLowCode(Math.min(node.getLowCode(), gNode.getLowCode()));
			    }	
			    continue;
		     }
		     // State 1 means the node is on the stack in the current search, so this is a back
		     // edge and the neighbour's dfn is used. Neighbours in state 2 already belong to a
		     // finished component and leave low unchanged.
		     if( gNode.state == 1 ){// gNode 已被访问，更新node->lowCode
		     	node.setLowCode(Math.min(node.getLowCode(), gNode.getDfnCode()));
		     }
		    }
		}
	    if (nxValid) {//逆出处理
			// The reverse loop mirrors the forward loop over nxNodeList, with the same filter,
			// redirect and low-update rules.
			for (int n : node.nxNodeList) {
				if( wantStop() ){
					logger.info("响应用户请求,搜索终止");
					return;
				}
				gNode=(DirNode)graph.getNodeById(n);
			    if( gNode == null ){//防御性编程
				      continue;
			    }
			     //检测路径特征
			     if ( false == graph.isOuterNode(gNode) && false == graph.isOuterNode(node) //外框点上下出限均不考虑	            
						&& null != connFilter 
						&& false == connFilter.isValidPath(node, gNode, this) ) {//判断路径是否能通过，不符合的直接过滤掉
					 desc = connFilter.getFilterDesc();
					 if( false == desc.isEmpty() ){
						 //存储上下游限制关系，供后续进行联通分析
						 addLimtRecord(node.wrapedLink.linkPid, gNode.wrapedLink.linkPid, desc); 
					 }
					 continue;
				 }
				 
		    	//检测是否遍历2个代理点
				 gNode = redirectNode(node, gNode);
				 if( gNode == null ){
					 continue;
				 }
				 if( gNode.state == 0 ){//尚未访问, 递归搜索下一层节点
					gNode.preNode=node; 
			     	FindScc(gNode);
				    if( gNode.state != 0 && gNode.bValid ){
				    	node.setLowCode(Math.min(node.getLowCode(), gNode.getLowCode()));
				    }	
				    continue;
			     }
				 if( gNode.state == 1 ){// gNode 已被访问，更新node->lowCode
					     	node.setLowCode(Math.min(node.getLowCode(), gNode.getDfnCode()));
				 }
			    
			}
	    }		

		 //以此入口点生成scc
		 if( node.getLowCode() == node.getDfnCode() ){
			IntOpenHashSet sccSet = new IntOpenHashSet();
			String sccDesc = "";
			DirNode dn=null;
			do {
				dn = nodeStack.pop();
				sccSet.add(dn.wrapedLink.linkPid);
				dn.state=2;
			}while( dn != node );
			ccList.add(new Scc(sccSet,sccDesc));
		}
			
	}
	
	
	/**
	 * 
	* @Title: setL2LTrafficLimitOpt 
	* @Description: 设置link间交通限制服务
	* @param @param L2LTrafficHelper
	* @return void 
	* @throws
	 */
	public void setL2LTrafficLimitOpt(L2LTrafficLimitOpt L2LTrafficHelper){
		// Passing null disables proxy handling, because redirectNode and parseSearchPath then
		// return the neighbour unchanged.
		this.L2LTrafficHelper = L2LTrafficHelper;
	}
	
	public L2LTrafficLimitOpt getL2LTrafficLimitOpt(){
		return this.L2LTrafficHelper;
	}

	
	/**
	 * 
	* @Title: redirectNode 
	* @Description: 考查到达路径中是否有触发link间交通限制，若有，使用代理节点，以使得搜索离开代理点后，沿原始节点进行搜索 
	* @param @param inNode
	* @param @param outNode
	* @param @return   参数说明 
	* @return DirNode 返回类型 
	* @throws
	 */
	protected DirNode redirectNode(DirNode inNode, DirNode outNode){
		// Checks run in order: no helper gives outNode. A start node (no preNode) whose link is
		// L2L but neither exact first nor exact last is marked type 1. Then an outNode that is not
		// L2L, or is exact first or exact last, is returned as is. Only what remains reaches
		// parseSearchPath.
		if( inNode == null || outNode == null){
			return null;
		}
		
		L2LTrafficLimitOpt L2LOpt = getL2LTrafficLimitOpt();
		if( L2LOpt == null ){//未提供L2L信息服务
		    return outNode;	
		}
		
		//记录起点为L2L点非触发点的节点信息，TODO：是否可删除此部分
		if( inNode.preNode == null && true == L2LOpt.isL2LTrafficLimitLink(inNode.wrapedLink.linkPid) 
			&& false == this.isExactFirstLink(L2LOpt, inNode.wrapedLink.linkPid)
			&& false == this.isExactLastLink(L2LOpt, inNode.wrapedLink.linkPid) ){
			inNode.type=1;//XXX:此处需重新设定，目前仅限L2L节点点击分析功能，当前搜索点非L2L限制点
		}
		
		if( false == L2LOpt.isL2LTrafficLimitLink(outNode.wrapedLink.linkPid) ){//后续路径无涉及L2L信息，无需做代理点处理
			return outNode;
		}
		
		if( true == this.isExactFirstLink(L2LOpt, outNode.wrapedLink.linkPid) 
		    || true == this.isExactLastLink(L2LOpt, outNode.wrapedLink.linkPid) ){//出口点为exact first or exact last,不做处理，仍然搜索出口节点
			return outNode;
		}
		
		return this.parseSearchPath(inNode, outNode);

	}
	
	
	/**
	 * 
	* @Title: parseSearchPath 
	* @Description: 判断当前路劲是否需要借助代理点来搜索 
	* @param @param inNode
	* @param @param outNode
	* @param @return   参数说明 
	* @return DirNode 返回类型 
	* @throws
	 */
	protected DirNode parseSearchPath(DirNode inNode, DirNode outNode){
		L2LTrafficLimitOpt L2LOpt = getL2LTrafficLimitOpt();
		if( L2LOpt == null ){//未提供L2L信息服务
		    return outNode;	
		}
		//判断路径是否由L2L构成,XXX:借助两个L2L语义构造，不可直接用结构数据，会有关联,每个约束均为consraint的一部分，即同一份约束，存储两份
		Object2IntOpenHashMap<IntArrayList> aMap = L2LOpt.getLocateL2LConstraint(inNode.wrapedLink.linkPid, outNode.wrapedLink.linkPid);
		if( aMap == null || aMap.size() == 0 ){
			return this.getProxyNode(outNode);
		}
		
		ObjectIterator<Object2IntMap.Entry<IntArrayList>> iter = aMap.object2IntEntrySet().fastIterator();//客观看法：每条约束至少为两条链的序列
		Object2IntMap.Entry<IntArrayList> entry = null;
		int firstSegSize = 0, middleSegSize = 0;
		int pos = 0;
		IntArrayList L2LChain = null;
		DirNode preNode=null;
		boolean match = false;
		while(iter.hasNext()){
			entry = iter.next();
			L2LChain = entry.getKey();
			pos = entry.getIntValue();
			// Position 0 only counts toward firstSegSize. Any other position walks back from
			// inNode.preNode comparing chain entries pos-1 down to 0. Example: chain [10,20,30]
			// with pos 2 matches if inNode.preNode has link 20 and its preNode has link 10.
			if( pos == 0 ){//前向搜索，link应尚未访问
				++firstSegSize;
				continue;
			}
			preNode = (DirNode) inNode.preNode;//反向搜索
			match=true;
			for(int i=pos-1;i>=0;--i){
			   if( preNode == null ){
				   match=false;
				   break;
			   }	  
			   if( L2LChain.getInt(i) != preNode.wrapedLink.linkPid ){
				   match=false;
				   break;
			   }				    
			   preNode = (DirNode) preNode.preNode;
			}
			if( match == true ){
				++middleSegSize;
			}
		}
		// With no first or middle match, a proxy is used. With only first-position entries,
		// processFirstL2LSegment is used. Any matched middle entry sends the edge to
		// processMiddleL2LSegment, even if first entries exist.
		if(firstSegSize == 0 && middleSegSize == 0){
			return this.getProxyNode(outNode);
		}else if(firstSegSize > 0 && middleSegSize == 0){
			return this.processFirstL2LSegment(inNode, outNode);
		}
		return this.processMiddleL2LSegment(inNode, outNode);
	}
	
	
	/**
	 * 
	* @Title: processFirstL2LSegment 
	* @Description: 2，1分量虚拟点处理 ，参考：processMiddleL2LSegment
	* @param @param inNode
	* @param @param outNode
	* @param @return   参数说明 
	* @return DirNode 返回类型 
	* @throws
	 */
	protected DirNode processFirstL2LSegment(DirNode inNode, DirNode outNode){
		if(outNode == null || inNode == null){
			return null;
		}
		// An unvisited target is returned itself. A visited one is reused if its own predecessor,
		// or any clone's predecessor in its tag list, has inNode's link. Otherwise a new type-2
		// clone is added to the list and its link is recorded in virtualNodeSet.
		if( outNode.state == 0 ){//尚未访问
			return outNode;
		}
		
		if( outNode.preNode != null && outNode.preNode.wrapedLink.linkPid == inNode.wrapedLink.linkPid){//前驱无差别
			return outNode;
		}
		
		ObjectArrayList<DirNode> list = null;
		if( outNode.tag != null ){
			list = (ObjectArrayList<DirNode>) outNode.tag;
		    for(DirNode node : list){
		    	if( node.preNode != null && node.preNode.wrapedLink.linkPid == inNode.wrapedLink.linkPid){//前驱无差别
		    		return node;
				}
		    }
			
		}else{
			list = new ObjectArrayList<DirNode>();
			outNode.tag=list;
		}
		
		DirNode vNode=outNode.originClone();
		vNode.type=2;
		virtualNodeSet.add(vNode.wrapedLink.linkPid);//记录后续需关重点
		list.add(vNode);
		return vNode;
	}
	
	
	/**
	 * 
	* @Title: processMiddleL2LSegment 
	* @Description: 2,3....分量虚拟点处理
	* 功能点：
	* 		3、若该节点已被访问,则构造虚拟节点后返回。其中虚拟点存储在原始点的tag内，为ObjectArrayList<DirNode>；
	* @param @param inNode
	* @param @param outNode
	* @param @return   参数说明 
	* @return DirNode 返回类型 
	* @throws
	 */
	protected DirNode processMiddleL2LSegment(DirNode inNode, DirNode outNode){
		if(outNode == null || inNode == null){
			return null;
		}

		// Unlike processFirstL2LSegment, a visited target always gets a new type-2 clone here,
		// with no reuse lookup, so repeated calls grow the tag list.
		if( outNode.state == 0 ){//尚未访问
			return outNode;
		}
		
		ObjectArrayList<DirNode> list = null;
		if( outNode.tag != null ){
		    list = (ObjectArrayList<DirNode>) outNode.tag;
		}else{
			list = new ObjectArrayList<DirNode>();
			outNode.tag=list;
		}
		
		DirNode vNode=outNode.originClone();
		vNode.type=2;//2、表示第一个虚拟点
		virtualNodeSet.add(vNode.wrapedLink.linkPid);//记录后续需关重点
		list.add(vNode);
		return vNode;
	}	
	
	/**
	 * 
	* @Title: getProxyNode 
	* @Description: 若该节点已被访问,则构造虚拟节点后返回。其中虚拟点存储在原始点的tag内，为ObjectArrayList<DirNode>；
	* @param @param aNode
	* @param @return   参数说明 
	* @return DirNode 返回类型 
	* @throws
	 */
	protected DirNode getProxyNode(DirNode aNode){
		// An unvisited node becomes type 1 and is returned itself, and a node already of type 1 is
		// returned as is. Otherwise the first type-1 clone in its tag list is returned, and a new
		// one is created only when the list has none.
		if( aNode == null ){
			return null;
		}
		if( aNode.state == 0 ){
			aNode.type=1;//1: 后续L2L搜索辅助项，无需迁移
			return aNode;
		}
		
		if( aNode.type == 1 ){
			return aNode;
		}
		
	    ObjectArrayList<DirNode> list = null;
	    DirNode pNode=null; 
		if( aNode.tag == null ){//p0:起点为L2L链触发点，且无L2L约束链为其首个linkPid
			pNode = aNode.originClone();
			virtualNodeSet.add(aNode.wrapedLink.linkPid);//记录后续需重点关注的节点
			pNode.type=1;//1: 后续L2L搜索辅助项，无需迁移
			
		    list = new ObjectArrayList<DirNode>();
			list.add(pNode);
			aNode.tag=list;
			return pNode;
		}
		
	    list = (ObjectArrayList<DirNode>) aNode.tag;
	    for(DirNode node : list){
	    	if( node.type == 1 ){
				return node;
			}
	    }
	    pNode = aNode.originClone();
	    virtualNodeSet.add(aNode.wrapedLink.linkPid);//记录后续需重点关注的节点
		pNode.type=1;//1: 后续L2L搜索辅助项，无需迁移
		list.add(pNode);
		return pNode;
	}	
	
	
	/**
	 * 
	* @Title: isExactFirstLink 
	* @Description: 是否为exact first 
	* @param @param L2LOpt
	* @param @param linkPid
	* @param @return   参数说明 
	* @return boolean true表示为exactFirstLink.false表示非
	* @throws
	 */
	protected boolean isExactFirstLink(L2LTrafficLimitOpt L2LOpt, int linkPid){
		// True only when every constraint holding this link gives position 0. A null or empty map
		// yields false.
		Object2IntOpenHashMap<IntArrayList> sMap=L2LOpt.getConstraint(linkPid);
		if( sMap == null || sMap.size() == 0  ){//exact first 是其他L2L子串close
			return false;
		}
		
		ObjectIterator<Object2IntMap.Entry<IntArrayList>> iter = sMap.object2IntEntrySet().fastIterator();//客观看法：每条约束至少为两条链的序列
		Object2IntMap.Entry<IntArrayList> entry = null;
		while(iter.hasNext()){//检查所有关系中，linkPid是否其首项
			entry = iter.next();
			if( entry.getIntValue() != 0 ){
				return false;
			}
		}
		return true;
	}	

	
	/**
	 *  
	* @Title: isExactLastLink 
	* @Description: 是否为exact last 
	* @param @param L2LOpt
	* @param @param linkPid
	* @param @return   参数说明 
	* @return boolean true表示为exactLastLink.false表示非
	* @throws
	 */
	protected boolean isExactLastLink(L2LTrafficLimitOpt L2LOpt, int linkPid){
		// True only when every chain ends with this link. A link can be both exact first and exact
		// last, for example when all its chains start and end with it.
		Object2IntOpenHashMap<IntArrayList> eMap=L2LOpt.getConstraint(linkPid);
		if( eMap == null || eMap.size() == 0  ){
			return false;
		}
		
		ObjectIterator<Object2IntMap.Entry<IntArrayList>> iter = eMap.object2IntEntrySet().fastIterator();//客观看法：每条约束至少为两条链的序列
		Object2IntMap.Entry<IntArrayList> entry = null;
		IntArrayList iList = null;
		while(iter.hasNext()){//检查所有关系中，linkPid是否其尾项
			entry = iter.next();
			iList = entry.getKey();
			if( iList.getInt(iList.size()-1) != linkPid ){
				return false;
			}
		}
		return true;
	}		
	
	
	/*
	 * 执行连通性检查分析
	 */
	@Override
	public void ccSearch() {
		// Clearing first resets the dfn counter, stack, limits and virtual links. A stop request
		// clears again and skips merging and analysis.
		clear();
		GraphNode node = graph.getFirstUnvisitedNode();
		while( node != null ){
			if( wantStop() ){
				clear();
				return;
			}
			FindScc((DirNode) node);
			node = graph.getNextUnvisitedNode();
		}
		//最后一步：融合互相关联的scc
        combineScc();	
        analyseSccCause();
	}
	
	
	/**
	 * Resets this class's search state before delegating to the base clear.
	 */
	@Override
	public void clear(){
		//清空限制信息
		limitMap.clear();
		//清空堆栈
		searchTimePoint=0;
		nodeStack.clear();
		virtualNodeSet.clear();
		super.clear();
	}
	

	@Override
	public void reset(){
		// Drops the L2L helper so a later search runs without proxies, then delegates to the base
		// reset.
		this.setL2LTrafficLimitOpt(null);
		super.reset();
	}
	
	/*------成员函数------*/
	/**
	 * 
	* @Title: buildLimitRecord 
	* @Description: 构造对应的限制关系数据 
	* @param @param inLink
	* @param @param outLink
	* @param @return   参数说明 
	* @return String 返回类型 
	* @throws
	 */
	private String buildLimitRecord(int inLink, int outLink){
		// Example: inLink -15 and outLink 0 give "-15&0". An out value of 0 marks a whole
		// direction closed, and a negative in value marks the reverse direction.
		return inLink + "&" + outLink;
	}
	
	/**
	 * 
	* @Title: addLimtRecord 
	* @Description: 添加对应的限制关系,用于后续进行scc连通关联分析
	* @param @param inLink
	* @param @param outLink
	* @param @param limitDesc   参数说明 
	* @return void 返回类型 
	* @throws
	 */
	private void addLimtRecord(int inLink, int outLink, String limitDesc){
		// put overwrites, so for a repeated pair the last description wins.
		limitMap.put(buildLimitRecord(inLink, outLink), limitDesc);
	}
	
	/**
	 * 
	* @Title: getLimtDesc 
	* @Description: 获得对应的限制描述 
	* @param @param inLink
	* @param @param outLink
	* @param @return   参数说明 
	* @return String 返回类型 
	* @throws
	 */
	private String getLimtDesc(int inLink, int outLink){
		// A missing key yields "", so callers test isEmpty rather than null.
		String limitDesc= limitMap.get(buildLimitRecord(inLink, outLink));
		if(limitDesc == null){
			return "";
		}
		return limitDesc;
	}	
	
	/**
	 * 
	* @Title: combineDuplicateLinkScc 
	* @Description: 融合包含相同link的分量
	* @param    设定文件 
	* @return void 返回类型 
	* @throws
	 */
	private void combineDuplicateLinkScc(){
		// For each virtual link, if the largest component holds it, the link is removed from every
		// other component. Otherwise, when two or more other components hold it, all are merged
		// into the last one found and the rest are emptied. Example: a link in components 3 and 5
		// moves component 3's links into 5. Emptied components stay in ccList as empty sets.
		if( virtualNodeSet.size() == 0 ){
			return;
		}
		int nMainSccIndex=this.getMainSccIndex();//最大分量
		IntOpenHashSet mainSet=ccList.get(nMainSccIndex).sccSet;
		IntIterator iter=virtualNodeSet.iterator();
		IntArrayList sameList= new IntArrayList();
		int ln=0;
		boolean bInMainSet=false;
		while(iter.hasNext()){//遍历虚拟点
			ln=iter.next();
			sameList.clear();
			bInMainSet=mainSet.contains(ln);
			for(int j=0;j<ccList.size();++j){//检查各个分量
				if( j==nMainSccIndex )continue;
				if( ccList.get(j).sccSet.size() == 0 ){
					continue;
				}
				if( ccList.get(j).sccSet.contains(ln) ){
					if( bInMainSet ){//在主分量内，移除分量
						ccList.get(j).sccSet.remove(ln);
					}else{
						sameList.add(j);//记录包含在非主分量的scc下标供合并
					}
				}				
			}
			if( sameList.size() > 1 ){//大于1个非主分量包含此虚拟点，后续需合并,融合至最后一个分量
				int aimIndex=sameList.size()-1;
				for(int i=0;i<aimIndex;++i){
					ccList.get(sameList.get(aimIndex)).sccSet.addAll(ccList.get(sameList.get(i)).sccSet);
					ccList.get(sameList.get(i)).sccSet.clear();
				}
			}			
		}
	}
	

	/**
	 * 
	* @Title: combineScc 
	* @Description: 搜索后融合包含link的连通关系分量,目前，仅当连通关系分量之间存在自由连通关联节点才标定为关联,不考虑走势相悖的情况.
	* XXX:对于线链表形式存储限制关系就不做处理了，难点：其中隐含了顺出，逆出的连通，无法准确快速判定
	                          只考虑常规限制条件限制,限制关系本身目前按照双向处理，比线链表更充分.
	* @param    设定文件 
	* @return void 返回类型 
	* @throws
	 */
	private void combineScc(){
		// Outer-node components are removed, then duplicate links are merged, then neighbour-based
		// merging runs, with a stop check after each stage.
		logger.info("剔除虚拟外部节点开始");
		this.eraseOuterNodeScc();//必须剔除外框合并
		logger.info("剔除虚拟外部节点完成");
		if( wantStop() ){
			clear();
			logger.info("响应用户请求,算法终止");
			return;
		}
		
		logger.info("融合包含相同link的分量开始");
		this.combineDuplicateLinkScc();
		logger.info("融合包含相同link的分量完成");
		if( wantStop() ){
			clear();
			logger.info("响应用户请求,算法终止");
			return;
		}
		
		
		
		logger.info("开始合并分量...");
		int nMainSccIndex=this.getMainSccIndex();//最大分量
		IntOpenHashSet sccSet=null;//记录对应scc的所有link
		IntOpenHashSet tmpSet=null;//用于记录临时的融合处理
		IntIterator liter=null;
		DirNode dNode=null;
		int inLink=0;
		int aim=0;
		int aimSccIndex=-1;//首个可融合的scc index
		int nIndex=-1;

		// The map leaves out the largest component, so its links read as -1 and are never merge
		// targets. Only links of non-main components are merged with each other.
		Int2IntOpenHashMap linkSccMap=this.getLinkSccMap();
		IntOpenHashSet combineSet=new IntOpenHashSet();
		for(int i=0;i<ccList.size();++i){
			if( wantStop() ){
				clear();
				logger.info("响应用户请求,搜索算法终止");
				return;
			}
			if( i == nMainSccIndex )continue;
			combineSet.clear();
			aimSccIndex=-1;//被初始化为无效值			
			sccSet=ccList.get(i).sccSet;
			liter=sccSet.iterator();	
			while(liter.hasNext()){
				//搜索分量内外上下限对
				dNode=(DirNode)(graph.getNodeById(liter.next()));//得到i对应分量的dNode
				inLink=dNode.wrapedLink.linkPid;
			    //检查对应分量的sx方向搜索结果关系来
			    if( dNode.sxNodeList.size() > 0 && false == limitMap.containsKey(buildLimitRecord(inLink, 0)) ){//非死端
			    	for (int n : dNode.sxNodeList) {//检查对应分量内部dNode的顺出情况
						aim=linkSccMap.get(n);//n点所属aim分量(linkPid)
						if( aim >= 0 
							&& aim != i
					    	&& false == limitMap.containsKey(buildLimitRecord(inLink, n)) ){//限制对，不为断头路、原始分量所属
							combineSet.add(aim);
						}
			    	}
			    }
			    //检查对应分量的nx方向搜索结果关系来
			    if( dNode.nxNodeList.size() > 0 && false == limitMap.containsKey(buildLimitRecord(-1*inLink, 0)) ){//非死端
			    	for (int n : dNode.nxNodeList) {//检查对应分量内部dNode的逆出情况
						aim=linkSccMap.get(n);//n点所属aim分量(linkPid)
						if( aim >= 0 
							&& aim != i
					    	&& false == limitMap.containsKey(buildLimitRecord(inLink, n)) ){//限制对，不为断头路、原始分量所属
							combineSet.add(aim);
						}
			    	}			    	
			    }
			}
			
			IntIterator iiter=combineSet.iterator();
			// The first index from the set, in hash order, becomes the target. Component i and
			// every other touched component move into it, and linkSccMap is updated so later
			// iterations see the new index. Example: component 4 touching 7 and 9, with 7 yielded
			// first, ends with 7 holding the links of 4, 7 and 9, while 4 and 9 are emptied.
			if( iiter.hasNext() ){
				aimSccIndex=iiter.next();//首个融合目标
				tmpSet=ccList.get(i).sccSet;
				for(int e : tmpSet){
					 linkSccMap.put(e, aimSccIndex);
				}
				ccList.get(aimSccIndex).sccSet.addAll(tmpSet);
				ccList.get(i).sccSet.clear();
			}
			while(iiter.hasNext()){//将剩余的融合项分量的全部link并入目标分量中，本我分量自动清空
				nIndex=iiter.next();
				tmpSet=ccList.get(nIndex).sccSet;
				for(int e : tmpSet){
					 linkSccMap.put(e, aimSccIndex);
				}
				ccList.get(aimSccIndex).sccSet.addAll(ccList.get(nIndex).sccSet);
				ccList.get(nIndex).sccSet.clear();
			}
		}
		 logger.info("合并分量完成");
		 linkSccMap.clear();
	}
	
	//获取link所属分量下标映射
	private Int2IntOpenHashMap getLinkSccMap(){
		// The main and empty components are skipped, and the default is -1, so main links and
		// unknown ids both read as -1.
		int nMainSccIndex=this.getMainSccIndex();//最大分量
		Int2IntOpenHashMap linkSccMap=new Int2IntOpenHashMap();
		IntIterator iter=null;
		for(int i=0;i<ccList.size();++i){
			if( i==nMainSccIndex || ccList.get(i).sccSet.size() == 0 )continue;
			iter=ccList.get(i).sccSet.iterator();
			while(iter.hasNext()){
			    linkSccMap.put(iter.nextInt(), i);
			}
		}
		linkSccMap.defaultReturnValue(-1);
		return linkSccMap;
	}
	
	//针对各个scc（单行链为单个scc),进行可进可出等现象标记
	private void analyseSccCause(){
		// With fewer than two components, no marks or descriptions are added.
		if( ccList.size() < 2 ){//单个分量无需分析
			return;
		}
		
		logger.info("开始分析孤岛可进/可出性...");
		this.sccEntryDesc();
		this.sccExitDesc();
		logger.info("分析孤岛可进/可出性完成");
		
		logger.info("开始孤岛成因分析...");
		//根据调查结果判断成因
		int nMainSccIndex=this.getMainSccIndex();//最大分量
		int pos=0, inLink=0, outLink=0;
		String strLimitKey=null;
		int in=0,out=0;
		Int2IntOpenHashMap linkSccMap=this.getLinkSccMap();
		logger.info("搜索限制条数:"+this.limitMap.size());
		//将link与描述关系映射调整至scc与描述的映射
		for (Map.Entry<String, String> entry : limitMap.entrySet()) {
			strLimitKey=entry.getKey();
			pos=strLimitKey.indexOf('&');
			outLink=Math.abs( Integer.parseInt( strLimitKey.substring(pos+1) ) );
			if( outLink == 0 ){//排除上下游出不限的对应类型
				continue;
			}
			inLink=Math.abs( Integer.parseInt(strLimitKey.substring(0, pos)));
			in=linkSccMap.get(inLink);
			out=linkSccMap.get(outLink);
			if( in == out ){//同属一个分量的，不记录
				continue;
			}
			//记录scc与描述关联，-1表示属于主分量
			if( in >= 0 ){
				if( ccList.get(in).sccDesc.isEmpty() ){
				    ccList.get(in).sccDesc=entry.getValue();
				}else{
					ccList.get(in).sccDesc+=";"+entry.getValue();
				}
			}
			 if( out >= 0 ){
			        if( ccList.get(out).sccDesc.isEmpty() ){
					    ccList.get(out).sccDesc=entry.getValue();
				    }else{
						ccList.get(out).sccDesc+=";"+entry.getValue();
				    }
		     }
		}		
		//释放辅助存储空间
		linkSccMap.clear();
		logger.info("搜索限制信息解析完成");

		//补充完整成因描述
		for(int i=0;i<ccList.size();++i){
			if( i==nMainSccIndex )continue;
			if( ccList.get(i).sccDesc.isEmpty() ){
				ccList.get(i).sccDesc=ccList.get(i).getInOutDesc();
			}else{
			    ccList.get(i).sccDesc=ccList.get(i).getInOutDesc()+";\r\n"+ccList.get(i).sccDesc;
			}
		}
		logger.info("孤岛成因分析完成.");		
	}
	
	//分析各个scc的可进性
	private void sccEntryDesc(){
		// For each main-component link with an open direction, each neighbour in a non-main
		// component whose pair has no limit record marks that component ENTRY.
		int nMainSccIndex=getMainSccIndex();//最大分量
		IntOpenHashSet mainSet=ccList.get(nMainSccIndex).sccSet;//获取主分量
		IntIterator liter=mainSet.iterator();
		DirNode dNode=null;
		int inLink=0;
		int linkScc=0;
		Int2IntOpenHashMap linkSccMap=this.getLinkSccMap();
		while(liter.hasNext()){
			dNode=(DirNode)(graph.getNodeById(liter.next()));//得到主分量对应的dNode
		    inLink=dNode.wrapedLink.linkPid;
			if( dNode.sxNodeList.size() > 0 && false == limitMap.containsKey(buildLimitRecord(inLink, 0)) ){//非死端
				for (int n : dNode.sxNodeList) {//检查main分量sx方向的连接信息，
					linkScc=linkSccMap.get(n);
					if( linkScc < 0 || limitMap.containsKey(buildLimitRecord(inLink, n)) ){//此句表示at exist rule or start and end close all
						continue;
					}
					ccList.get(linkScc).setInOutMark(Scc.DirMark.ENTRY);
				}		    
			}
			
			if( dNode.nxNodeList.size() > 0 && false == limitMap.containsKey(buildLimitRecord(-1*inLink, 0)) ){//非死端
				for (int n : dNode.nxNodeList) {//检查main分量nx方向的连接信息，
					linkScc=linkSccMap.get(n);
					if( linkScc < 0 || limitMap.containsKey(buildLimitRecord(inLink, n)) ){//此句表示at exist rule or start and end close all
						continue;
					}					
					ccList.get(linkScc).setInOutMark(Scc.DirMark.ENTRY);
				}		    
			}			
		}
		//release
		linkSccMap.clear();
	}
	
	//分析各个scc的可出性
	private void sccExitDesc(){
		// For each non-main component, the first link with an unlimited neighbour in the main set
		// marks it EXIT. The labelled break then ends the scan of that component.
		int nMainSccIndex=getMainSccIndex();//最大分量
		IntOpenHashSet mainSet=ccList.get(nMainSccIndex).sccSet;//获取主分量
		IntOpenHashSet sccSet=null;
		IntIterator liter=null;
		DirNode dNode=null;
		int inLink=0;
		for(int i=0;i<ccList.size();++i){
			if( i==nMainSccIndex )continue;
			sccSet=ccList.get(i).sccSet;
			liter=sccSet.iterator();			
			//找到一个可出口即结束该分量的检查
			sccLoop:
			while(liter.hasNext()){
				dNode=(DirNode)(graph.getNodeById(liter.next()));//得到i对应分量的dNode
			    inLink=dNode.wrapedLink.linkPid;
			    if( dNode.sxNodeList.size() > 0 && false == limitMap.containsKey(buildLimitRecord(inLink, 0)) ){//非死端
			    	for (int n : dNode.sxNodeList) {
					   if(  false == limitMap.containsKey(buildLimitRecord(inLink, n)) //此句表示at exist rule or start and end close all
							 && true == mainSet.contains(n) ){//相关路径在主分量内
					      ccList.get(i).setInOutMark(Scc.DirMark.EXIT);
					      break sccLoop;
					   }
			        }		    
			    }
			    
			    if( dNode.nxNodeList.size() > 0 && false == limitMap.containsKey(buildLimitRecord(-1*inLink, 0)) ){//非死端
			    	for (int n : dNode.nxNodeList) {
						   if(  false == limitMap.containsKey(buildLimitRecord(inLink, n)) //此句表示at exist rule or start and end close all
								 && true == mainSet.contains(n) ){//相关路径在主分量内
						      ccList.get(i).setInOutMark(Scc.DirMark.EXIT);
						      break sccLoop;
						   }
				    }		    
				}				
			}
		}			
	}	
	
	//----成员变量----
	L2LTrafficLimitOpt L2LTrafficHelper=null;; //交通限制属性分析工具
	/**
	 * Holds nodes that have a dfn but no component yet, and is popped only at component roots.
	 */
	Stack<DirNode> nodeStack=new Stack<DirNode>();//堆栈
	/**
	 * Link ids of nodes that got proxy clones, read by combineDuplicateLinkScc.
	 */
	IntOpenHashSet virtualNodeSet=new IntOpenHashSet();//虚拟点集合,适用于需追加复制并关注的情况						  
	/**
	 * Next dfn to assign, reset to 0 by clear.
	 */
	int searchTimePoint=0;//遍历序号
	/**
	 * Maps "in&out" keys from buildLimitRecord to limit descriptions. It is filled during the
	 * search and read by the merging and cause analysis passes.
	 */
	Object2ObjectOpenHashMap<String,String> limitMap=new Object2ObjectOpenHashMap<String, String>();//用于记录节点间上下游限制信息及原因
	Logger logger = Logger.getLogger(TarjanConn.class);
}
