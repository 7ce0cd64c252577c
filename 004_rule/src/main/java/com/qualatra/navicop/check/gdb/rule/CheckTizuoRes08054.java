/*
 * Checks the turn restrictions around each valid Tizuo road chain in the road theme and records an
 * ErrorItem in dbOutput for each rule breach it finds. runCheck walks the chains, and
 * checkTizuoChain handles one chain at a time. For each chain, checkTizuoChain finds the chain's
 * end nodes, the reference link from getInLink, an entry link at the start node and the exit links
 * at the end node. It then judges each exit by its turn angle, using hasRes to see whether a
 * matching restriction exists. Results build up in dbOutput and are committed once, after every
 * chain has been checked.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.check.gdb.rule.helper.CrossInOutFilter;
import com.qualatra.navicop.common.geometry.tool.NaviGeomHelper;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.TizuoRoadChain;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.mapcontext.SequenceLayer;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement;
import com.qualatra.navicop.common.model.gdb.road.RdCrossElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RdRestrictionElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;
import com.qualatra.navicop.common.util.Pair;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.Iterator;
import java.util.LinkedList;

public class CheckTizuoRes08054 extends GdbBussiRule {
	@Override
	public boolean runCheck() {
		logger.info("检查任务" + taskName + "---" + ruleId + "连接路属性交限检查执行开始");
		// 获取道路层
		RoadTheme roadTheme = gdbModel.getRoadTheme();
		if (roadTheme == null) {
			logger.error("获取道路专题层失败");
			return false;			
		}
		
		Layer<RdRestrictionElement> resLayer = roadTheme.getRestrictionLayer();
		if (resLayer == null) {
			logger.error("获取道路交限层失败");
			return false;	
		}
		
		Layer<RdCrossElement> crossLayer = roadTheme.getCrossLayer();
		if(crossLayer == null){
			logger.error("获取道路路口层失败");	
			return false;
		}
		
        Layer<RdBranchElement> branchLayer = roadTheme.getBranchLayer();
        if(branchLayer == null){
			logger.error("获取道路分歧层失败");	
			return false;
        }
        
        SequenceLayer<TizuoRoadChain> TizuoRoadChains = roadTheme.getTizuoTopic();
        
		// Chains that fail isValid are skipped, so checkTizuoChain only ever sees chains that
		// passed that test.
		for(ObjectIterator<TizuoRoadChain> iterator  = TizuoRoadChains.iterator();iterator .hasNext();) {			
			TizuoRoadChain  chainList = iterator.next();
			
			//是否成链
			if(!chainList.isValid()){
				continue;
			}
			RoadChain roadChain = chainList.getRoadChain();
			//测试代码
			if(roadChain.get(0).getId() == 395164 || roadChain.get(0).getId() == 407495 ||
					roadChain.get(0).getId() == 407493 || roadChain.get(0).getId() == 418116){
				logger.info("");
			}
			checkTizuoChain(roadChain );
				
		}//end foreach
		
		//本次检查提交结果
		boolean result = dbOutput.commit();
		if(!result){
			logger.error(ruleId+"结果输出失败, "+dbOutput.getErrorMessage());
			return false;
		}
		
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(线-B-道路连接路检查)结束");
		return true;

	}
	
    /**
     * Works out the chain's outer start node (sNode) and outer end node (eNode) and the reference
     * link and node from getInLink. It picks one entry link at sNode, then classifies every exit
     * at eNode by angle. Each early return records one error and stops checking this chain.
     */
    public void checkTizuoChain(RoadChain roadChain ){ 
    	
    	RdNodeElement sNode = null; //图根点为起点的Node
    	RdNodeElement eNode = null; //图根点为起点的推结束点
    
    	RdLinkElement fLink = roadChain.get(0);
    	
    	// 一、首先将此原始LINK链点、线分开。
    	// 1.1第一随机点为图根点，为sNode
    	if(roadChain.size() == 1){
    		// For a one-link chain the direction decides which end is the start. A direct of 0 or
    		// 1 is rejected outright. A direct of 2 runs start to end, and any other value runs
    		// end to start.
    		if(fLink.getDirect() == 0 || fLink.getDirect() == 1){
    			String ruleDesc = "提左Link不能为双方向";
    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
    			item.addPartObject("RD_LINK", fLink.getId());
    			if (dbOutput.AddException(item)== false) {
    				logger.error(ruleId+"结果输出失败, in CheckUturnRes08032: "+dbOutput.getErrorMessage());
    			}
    			return;
    		} else if(fLink.getDirect() == 2){
    			sNode = fLink.getStartNode();
    			eNode = fLink.getEndNode();
    		} else{
    			sNode = fLink.getEndNode();
    			eNode = fLink.getStartNode();
    		}	
    	} else{
    		// For longer chains the outer nodes are the ends not shared with the neighbouring
    		// link. For example, if link 0 meets link 1 at link 0's start node, then sNode is link
    		// 0's end node.
    		RdNodeElement jointNode1 = roadChain.get(0).getJointPoint(roadChain.get(1));
    		RdNodeElement jointNode2 = roadChain.get(roadChain.size() - 1).getJointPoint(roadChain.get(roadChain.size() - 2));
    		
    		if(roadChain.get(0).getStartNode().equals(jointNode1)){
    			sNode = roadChain.get(0).getEndNode(); 
    			
    		} else{
    			sNode = roadChain.get(0).getStartNode(); 
    			
    		}
    		
    		if(roadChain.get((roadChain.size() - 1)).getStartNode().equals(jointNode2)){
    			eNode =  roadChain.get((roadChain.size() - 1)).getEndNode(); 
    		}
    		else{
    			eNode =  roadChain.get((roadChain.size() - 1)).getStartNode();
    		}
    	}
    	
    	//找到上一条挂接点为对象点的，非提左的,且有道路连接路属性的link
    	Pair<RdLinkElement,RdNodeElement> InPair = new Pair<RdLinkElement,RdNodeElement>();
    	// A null pair, or a pair with no link, means every link in the chain carries form 50. The
    	// chain is then reported against its first link.
    	InPair = getInLink(roadChain);
    	if(InPair == null || InPair.getFirst() == null){
    		String ruleDesc = "提左Link链中无道路连接路属性的link";
    		ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
    		item.addPartObject("RD_LINK", fLink.getId());
    		if (dbOutput.AddException(item)== false) {
    			logger.error(ruleId+"结果输出失败, in CheckUturnRes08032: "+dbOutput.getErrorMessage());
    		}
    		return;
    	}
    	
    	//二、搜索与起点Link相关的进入线列表
    	ObjectOpenHashSet<RdLinkElement> InLinks = PathSearcher.getLinkOfEntryLinks(sNode,roadChain.get(0));
    	RdLinkElement inLink = null;
    	RdLinkElement outLink = null;

    	
    	//如果链入为多条
    	if(InLinks.size() != 1){
    		//如果该点未进行3D制作，则进行错误日志
    		ObjectOpenHashSet<RdBranchElement> branches = sNode.getRelateElements(RdBranchElement.class);
    		// With zero or several entry links, the start node must have branch elements.
    		// Otherwise the chain is reported and skipping the rest avoids an ambiguous entry
    		// link.
    		if(branches == null || branches.size() == 0){
    				String ruleDesc = "提左没有制作3D";
    	    		ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
    	    		item.addPartObject("RD_NODE", sNode.getId());
    	    		if (dbOutput.AddException(item)== false) {
    	    			logger.error(ruleId+"结果输出失败, in CheckUturnRes08032: "+dbOutput.getErrorMessage());
    	    		}
    	    		return;
    		}
    		
    		//如果连接了3D并拿到进入线
    		ObjectIterator<RdLinkElement> inlinkIter = InLinks.iterator();
    		boolean is3D = false;
    		
    		// Scans the entry links for one that has a branch with a type 3 attribute and whose
    		// branch in-link is that same link. The first such link becomes inLink, and both loops
    		// stop once it is set.
    		while(inlinkIter.hasNext()){
    			RdLinkElement link = inlinkIter.next();
    			ObjectOpenHashSet<RdBranchElement> branchs = link.getRelateElements(RdBranchElement.class);
    			if(branchs == null || branchs.size() == 0){
    				continue;
    			}
    			else{
    				ObjectIterator<RdBranchElement> branchIter = branchs.iterator();
    				while(branchIter.hasNext()){
    					RdBranchElement branch = branchIter.next();
    					LinkedList<RdBranchElement.RdBranchAttribute> branchAtt = branch.getAttribute();
    					if(branchAtt == null){
    						continue;
    					}
    					for(RdBranchElement.RdBranchAttribute attri: branchAtt){
    						if(attri.getBranchType() == 3){
    							is3D = true;
    							break;
    						}
    					}
    					if(is3D == true){
    						if(branch.getInLink().equals(link)){
    							inLink = link;
    							break;
    						}
    					}
    				}
    				if(inLink != null){
    					break;
    				}
    			}	
        	}
    		if(inLink == null){
    			String ruleDesc = "提左没有制作3D";
				ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
				item.addPartObject("RD_NODE", sNode.getId());
				if (dbOutput.AddException(item)== false) {
					logger.error(ruleId+"结果输出失败, in CheckUturnRes08032: "+dbOutput.getErrorMessage());
				}
				return;
    		}
    	}
    	else{
    		// Exactly one entry link exists here, so the first array element is that link.
    		inLink = (RdLinkElement)InLinks.toArray()[0];  		
    	} 
    	
    	if(inLink == null){
    		String ruleDesc = "找不到合法的进入线";
    		ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
    		item.addPartObject("RD_NODE", sNode.getId());
    		if (dbOutput.AddException(item)== false) {
    			logger.error(ruleId+"结果输出失败, in CheckUturnRes08032: "+dbOutput.getErrorMessage());
    		}
    		return;
    	}
    				
    	//三、搜索与终点Link相关的退出线列表
    	byte crossFlag = 0;	
   	    if(InPair.getFirst().getId() == 451257){
   	    	logger.info("");
   	    	
   	    }
    	// The cross elements at eNode decide where the exits come from and how strictly
    	// straight-ahead moves are checked.
    	ObjectOpenHashSet<RdCrossElement> crosses = eNode.getRelateElements(RdCrossElement.class);
    	ObjectSet<RdLinkElement> outLinks = null;	 
    	Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> outLinkNodes = new Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement>();
    	RdCrossElement cross = null;
    	
		
		//如无路口，按只有一个出线执行
    	if(crosses == null || crosses.size() == 0){
			outLinks = PathSearcher.getLinkOfExitLinks(roadChain.get(roadChain.size()-1),eNode);
			crossFlag = 1;		
			ObjectIterator<RdLinkElement> outlinkIterator  = outLinks.iterator();
			while(outlinkIterator.hasNext()){
				outLink = outlinkIterator.next();
				outLinkNodes.put(outLink, eNode);
			}
		}	
    	//如果有路口出线
    	else{
    		// With crosses present, only the first element of the hash set is used. crossFlag
    		// becomes 1 for type 0 and 2 for any other type, and exits with their joint nodes come
    		// from the cross.
    		cross = (RdCrossElement) crosses.toArray()[0];
    		if(cross.getType() == 0){
    			crossFlag = 1;
    		} else{
    			crossFlag = 2;
    		}
    		outLinkNodes = cross.getExitJointLinks();	
    	}
	
    	ObjectSet<RdLinkElement> outLinkNs = outLinkNodes.keySet(); 
    	ObjectIterator<RdLinkElement> outlinkIterator  = outLinkNs.iterator();
    	while(outlinkIterator.hasNext()){
    		outLink = outlinkIterator.next();
    		// Exits of kind 10 and exits that already belong to the chain are never judged.
    		if(outLink.getKind() == 10){
				continue;
			}
			
			//Link链中已包含该退出线
			if(roadChain.contains(outLink)){
				continue;
			}
			
			//检查路口内进入线到退出线是否可以到路径搜索
			if(cross != null && cross.getInnerLinkSet() != null){
				//路口内进入线到退出线检查
				CrossInOutFilter crossInOutFliter = new CrossInOutFilter();
				PathSearcher searcher = new PathSearcher();  		
				searcher.registerFilter(crossInOutFliter);
				ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>(); 
				searcher.deepthFirstSearch(InPair.getFirst(),InPair.getSecond(), chainList);
				
				//如果路口内没有退出到outlink的通路，则不检查
				int isValid = 0;
				if(chainList != null){
					for (ObjectIterator<RoadChain> iterator  = chainList.iterator();iterator .hasNext();) {
						if(iterator.next().contains(outLink)){
							isValid = 1;
							break;
						}
					}
				}
				if(isValid == 0){
					continue;
				}
				
			}
				
			//按直行应当制作禁止交限，否则错日志
			//直行判断
			double angle = 0;
			// The angle is measured from the chosen entry link at sNode to the exit at its joint
			// node. Restrictions, however, are looked up on InPair's link, not on inLink.
			angle = NaviGeomHelper.link2linkAngle(inLink, sNode, outLink, outLinkNodes.get(outLink));	
			// The straight band is open, -20 < angle < 20, and is enforced only when crossFlag is
			// 2, where a missing restriction is an error. An angle of exactly 20 falls into the
			// left band below instead.
			if(angle > -20 && angle < 20){
				if(crossFlag == 2){
					//如果有限制,则正确
					if(hasRes(InPair.getFirst(),outLink)){
						continue;
					}
					else{
						String ruleDesc = "提左直行方向应当制作禁止交限";
						ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
						item.addPartObject("RD_LINK", InPair.getFirst().getId());
						item.addPartObject("RD_LINK", outLink.getId());
						if (dbOutput.AddException(item)== false) {
							logger.error(ruleId+"结果输出失败, in CheckUturnRes08032: "+dbOutput.getErrorMessage());
						}
					}
					
				}	
			}
			
			
			//按左转不能制作禁止交限，否则错日志
			if(angle >= 20 && angle <= 135){
				//如果有限制,则不对
				if(hasRes(InPair.getFirst(),outLink)){
					String ruleDesc = "提左左转方向不应当制作禁止交限";
					ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
					item.addPartObject("RD_LINK", InPair.getFirst().getId());
					item.addPartObject("RD_LINK", outLink.getId());
					if (dbOutput.AddException(item)== false) {
						logger.error(ruleId+"结果输出失败, in CheckUturnRes08032: "+dbOutput.getErrorMessage());
					}
				}
			}
			else if(angle <= -20 && angle >= -135){
				//如果没有限制,则不对
				if(!hasRes(InPair.getFirst(),outLink)){
					String ruleDesc = "提左右转方向应当制作禁止交限";
					ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
					item.addPartObject("RD_LINK", InPair.getFirst().getId());
					item.addPartObject("RD_LINK", outLink.getId());
					if (dbOutput.AddException(item)== false) {
						logger.error(ruleId+"结果输出失败, in CheckUturnRes08032: "+dbOutput.getErrorMessage());
					}
				}
			}
		}
    }
    
    
    /**
	 * 判断是否有交限
	 */
	public boolean hasRes(RdLinkElement inLink, RdLinkElement outLink){
			ObjectOpenHashSet<RdRestrictionElement> res1 = inLink.getRelateElements(RdRestrictionElement.class);
			Iterator<RdRestrictionElement> resIter1 = null;
			Iterator<RdRestrictionElement.RdRouteRestriction> resIter2 = null;
			Iterator<RdRestrictionElement.RdRouteRestriction.RestrictionCondition> resIter3 = null;
			
			if(res1 == null || res1.size() == 0){
				return false;
			}
			resIter1 = res1.iterator();
			while(resIter1.hasNext()){
				RdRestrictionElement resin = resIter1.next();
				LinkedList<RdRestrictionElement.RdRouteRestriction> restrictRoutes = resin.getRestrictRoutes();
				resIter2 = restrictRoutes.iterator();
				while(resIter2.hasNext()){
					RdRestrictionElement.RdRouteRestriction resout = resIter2.next();
					
					//交限存在车辆限制且包含Truck，不算
					int hastruck = 0;
					LinkedList<RdRestrictionElement.RdRouteRestriction.RestrictionCondition> restrictCondition = resout.getConditions();
					if(restrictCondition != null){
						resIter3 = restrictCondition.iterator();
						while(resIter3.hasNext()){
							RdRestrictionElement.RdRouteRestriction.RestrictionCondition rescod = resIter3.next();
							// A single matching condition is enough to exclude the whole route,
							// because hastruck is never reset within the route.
							if(rescod.getVehicle() == 4 || rescod.getVehicle() == 4294967291L){
								hastruck = 1;
							}
						}
					}
					if(hastruck == 0 && resout.getOutLink().equals(outLink)){
						return true;
					}
					
				}
			}
			return false;
	}
	
	/**
	 * 拿到能链出的link,若不是能链出则一直往前搜索
	 */
	public Pair<RdLinkElement,RdNodeElement> getInLink(RoadChain roadChain){
		Pair<RdLinkElement,RdNodeElement> InPair = new Pair<RdLinkElement,RdNodeElement>();
		if(roadChain == null || roadChain.size() == 0){
			return null;
		}
		
		RdLinkElement Link;
		RdNodeElement eNode = null;
		
		//长度为1，只取它本身
		if(roadChain.size() == 1){
			Link = roadChain.get(0);
			if(Link.getDirect() == 2){
				eNode = Link.getEndNode();
			} else{
				eNode = Link.getStartNode();
			}
			InPair.setFirst(Link);
			InPair.setSecond(eNode);
			return InPair;
		}
		
		//如果长度大于1
	
		Iterator<RdLinkElement> linkIter = roadChain.reverseRoadChain().iterator();
		RdLinkElement tmpLink = null;
		
		while(linkIter.hasNext()){
			Link = linkIter.next() ;
			if(!Link.hasForm(50)){
				InPair.setFirst(Link);
				// When the very last link qualifies, the next link in the reversed walk is peeked
				// to find their shared node, and the opposite node of the last link is paired. For
				// example, if the last link's start node is the joint, its end node is returned.
				if(tmpLink == null){
					tmpLink = linkIter.next();
					if(Link.getStartNode() == Link.getJointPoint(tmpLink)){
						eNode = Link.getEndNode();
					}
					else{
						eNode = Link.getStartNode();
					}
				}
				else{
					// When later links were skipped, the node shared with the last skipped link
					// (tmpLink) is paired. That is where the chain continues past this link.
					eNode = Link.getJointPoint(tmpLink);
				}
			
				InPair.setSecond(eNode);
				return InPair;
			} else{
				tmpLink = Link;
			}
		}	
		
		return null;
	}
}
