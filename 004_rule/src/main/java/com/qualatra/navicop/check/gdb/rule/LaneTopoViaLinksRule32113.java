/*
 * Checks the via links recorded on each lane connectivity element against the intersection shape
 * around its node. If the in link and out link meet at that node, any via group is an error.
 * Otherwise, when the node belongs to exactly one cross with several nodes and the out link is one
 * of its joint links, the via group is compared with the cross's go-through chains from in link to
 * out link. A single matching chain must equal the via links exactly. Several chains must include
 * one of the shortest. No chain at all is also reported. Each in/out link pair is reported at most
 * once, through checkedsets.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdCrossElement;
import com.qualatra.navicop.common.model.gdb.road.RdLaneTopoElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement.RdLinkLimit;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * 规则说明：1个Node点组成的车道连通关系不能含有经过线。
 * 逻辑说明：1、取得车道连通关系，并取得连通关系的进入link与退出link
 *         2、进入link与退出link在该Node点直接相连时，不能有经过线
 *         3、多个Node组成的路口上，连通关系须有经过线，且记录唯一通行路径或最短路径
 */
public class LaneTopoViaLinksRule32113 extends GdbBussiRule{

	/**
	 * Keys have the form "inId,outId" and stay in the set across runCheck calls on the same
	 * instance, so a pair shared by several lane topos, or already flagged under another branch,
	 * yields one error.
	 */
	private ObjectOpenHashSet<String> checkedsets = new ObjectOpenHashSet<String>();
	
	public boolean runCheck() {		
		logger.info("检查任务"+taskName+"---"+ruleId+"检查规则(详细车道-连通关系经过线错误)执行开始");		
		/*
		 * 1. 取得道路专题层
		 */
		RoadTheme roadTheme = (RoadTheme)gdbModel.getRoadTheme();			
		if(roadTheme == null){
			logger.error("获取道路专题层失败");
			return false;
		}						
		/*
		 * 2. 取得所需图层
		 */
		Layer<RdLaneTopoElement> lanetopoLayer = (Layer<RdLaneTopoElement>)roadTheme.getRdLaneTopoLayer();
		roadTheme.getCrossLayer();
		/*
		 * 3. 遍历道路 数据进行条件判断 
		 */
		Set<Long> logNodeId = new HashSet<Long>();
		ObjectIterator<RdLaneTopoElement> lanetopoIter =lanetopoLayer.iterator();
		while(lanetopoIter.hasNext()){			
			if(wantStop()){
				logger.error("检查任务"+taskName+"---"+ruleId+"检查规则被终止");
				return false;
			}										
			RdLaneTopoElement lanetopo = lanetopoIter.next();
			if( lanetopo.getId() == 287802822 ||lanetopo.getId() == 287799482){
				logger.info("");
			}
			/*
			 * 4. 筛选条件:车道-A-经过线Link	
			 */
			RdNodeElement node = lanetopo.getNode();
			RdLinkElement inlink = lanetopo.getInLink();
			RdLinkElement outlink = lanetopo.getOutLink();
			LinkedList<LinkedList<RdLinkElement>> viaLinksGroup =lanetopo.getViaLinksGroup();
			ObjectOpenHashSet<RdCrossElement> crosses = node.getRelateElements(RdCrossElement.class);
			// The node where in link and out link touch, or null when they do not; it decides
			// between the single-node case and the cross case.
			RdNodeElement jointnode = inlink.getJointPoint(outlink);
			/*
			 * 5. 进入link与退出link在该Node点直接相连，并且经过线不为空
			 */
			if(jointnode!=null&&jointnode.equals(node)){
				// A null via group is accepted here, while any non-null group, even an empty one,
				// is reported.
				if(viaLinksGroup==null||checkedsets.contains(inlink.getId()+","+outlink.getId()))continue;
				String ruleDesc = "1个Node点组成的车道连通关系不能含有经过线";
				ErrorItem item = new ErrorItem(taskName,ruleId,ruleDesc);
				item.addPartObject("RD_LINK", inlink.getId());
				item.addPartObject("RD_LINK", outlink.getId());
				checkedsets.add(inlink.getId()+","+outlink.getId());
				//记录结果
				if (!dbOutput.AddException(item)) {
					logger.error(ruleId + "结果输出失败, in LaneTopoViaLinksRule32113: "
							+ dbOutput.getErrorMessage());
				}
			}else if(crosses!=null&&crosses.size()==1){
				// The size check above guarantees this is the only cross at the node.
				RdCrossElement cross = (RdCrossElement)crosses.toArray()[0];
				// Skipped unless the cross has more than one node, the in and out links share no
				// node, and the out link is among the cross's joint links.
				if(cross.getNodeCount()<=1||jointnode!=null||!cross.getJointLinks2().contains(outlink)) {
					continue;
				}
				
			/*
			 * 6. 连通关系经过线为空	
			 */
			if(viaLinksGroup==null){
				if(checkedsets.contains(inlink.getId()+","+outlink.getId()))continue;
				String ruleDesc = "在路口上联通关系缺少经过线信息";
				ErrorItem item = new ErrorItem(taskName,ruleId,ruleDesc);
				item.addPartObject("RD_LINK", inlink.getId());
				item.addPartObject("RD_LINK", outlink.getId());
				checkedsets.add(inlink.getId()+","+outlink.getId());
				//记录结果
				if (!dbOutput.AddException(item)) {
					logger.error(ruleId + "结果输出失败, in LaneTopoViaLinksRule32113: "
							+ dbOutput.getErrorMessage());
				}
				continue;
			/*
			 * 7. 连通关系经过线不为空	
			 */
			}else if(viaLinksGroup!=null&&viaLinksGroup.size()>1){
				logger.error("联通关系上多组经过线，检查跳过");
				continue;
			}
				// From here on the group holds at most one list, and its first list is taken as
				// the recorded via links.
				LinkedList<RdLinkElement> vialinks = viaLinksGroup.get(0);
				ObjectOpenHashSet<RdLinkElement> crosslinks = cross.getInnerLinkSet();
				// An in link that lies inside the cross is not checked.
				if(crosslinks.contains(inlink))continue;
				// Only chains that start at the in link and end at the out link are kept; all
				// others are removed from the list in place.
				ObjectArrayList<RoadChain> chains = cross.getGoThroughChain(null);
				    ObjectListIterator<RoadChain> chainIter=chains.iterator();
				    while(chainIter.hasNext()){
				    	RoadChain roadChain=chainIter.next();
				    	if(!(roadChain.get(0).equals(inlink)&&roadChain.get(roadChain.size()-1).equals(outlink))){
				    		chainIter.remove();
				    	}
				    }
				/*
				 * 8. 多个Node点组成的车路连通关系，连通关系不能对应多个路径	
				 */
				if(chains!=null&&chains.size()!=0){
				    if (chains.size()==1){
						ObjectListIterator<RoadChain> it=chains.iterator();
						while(it.hasNext()) {
							RoadChain roadchain = it.next();
							// Stripping both end links leaves only the inner links, which are
							// compared with the via links. E.g. chain [in, a, b, out] becomes [a,
							// b] and must equal via [a, b].
							roadchain.removeFirst();roadchain.removeLast();
							if(!roadchain.getLinks().equals(vialinks)){
								if(checkedsets.contains(inlink.getId()+","+outlink.getId()))continue;
								String ruleDesc = "多个Node点组成的路口，连通关系经过线记录唯一通行路径且顺序依次记录进入Link到退出Link";
								ErrorItem item = new ErrorItem(taskName,ruleId,ruleDesc);
								item.addPartObject("RD_LINK", inlink.getId());
								item.addPartObject("RD_LINK", outlink.getId());
								checkedsets.add(inlink.getId()+","+outlink.getId());
								//记录结果
								if (!dbOutput.AddException(item)) {
									logger.error(ruleId + "结果输出失败, in LaneTopoViaLinksRule32113: "
											+ dbOutput.getErrorMessage());
								}
								
								continue;
							}
						}
						continue;
					}
					else  {
						//只保留最短的路径
						ObjectListIterator<RoadChain> chainIterator = chains.iterator();
						// Finds the smallest chain size (the start value of 1000 only needs to
						// exceed any real size), then drops longer chains. E.g. sizes 4, 3, 3 give
						// len 3 and leave the two chains of size 3.
						int len = 1000;
						while(chainIterator.hasNext()){
							RoadChain chain = chainIterator.next();
							if(chain.size() < len )
								len = chain.size();
						}
						chainIterator = chains.iterator();
						while(chainIterator.hasNext()){
							RoadChain chain = chainIterator.next();
							if(chain.size() > len)
								chainIterator.remove();
						}
						
						
						// The chains here still hold both end links, so vialinks gets the in link
						// at the front and the out link at the end before comparing. E.g. via [a]
						// becomes [in, a, out].
						vialinks.add(0, inlink);
						vialinks.add(outlink);
						ObjectListIterator<RoadChain> chainIt=chains.iterator();
						boolean isValid = false;
						while(chainIt.hasNext()) {
							RoadChain chain = chainIt.next();
							// The via links pass if they equal any one of the remaining shortest
							// chains.
							if(chain.getLinks().equals(vialinks)){
								isValid = true;
							}
						}
						if(!isValid){
							if(checkedsets.contains(inlink.getId()+","+outlink.getId()))continue;
							String ruleDesc = "多个Node点组成的连通关系经过线记录最短路径且顺序依次记录进入Link到退出Link";
							ErrorItem item = new ErrorItem(taskName,ruleId,ruleDesc);
							item.addPartObject("RD_LINK", inlink.getId());
							item.addPartObject("RD_LINK", outlink.getId());
							checkedsets.add(inlink.getId()+","+outlink.getId());
							//记录结果
							if (!dbOutput.AddException(item)) {
								logger.error(ruleId + "结果输出失败, in LaneTopoViaLinksRule32113: "
										+ dbOutput.getErrorMessage());
							}
						}
					}
				}else{
					// No chain leads from the in link to the out link through the cross.
					if(checkedsets.contains(inlink.getId()+","+outlink.getId()))continue;
					String ruleDesc = "多个Node点组成路口上的联通关系的进入Link到退出Link没有可通行路径";
					ErrorItem item = new ErrorItem(taskName,ruleId,ruleDesc);
					item.addPartObject("RD_LINK", inlink.getId());
					item.addPartObject("RD_LINK", outlink.getId());
					checkedsets.add(inlink.getId()+","+outlink.getId());
					//记录结果
					if (!dbOutput.AddException(item)) {
						logger.error(ruleId + "结果输出失败, in LaneTopoViaLinksRule32113: "
								+ dbOutput.getErrorMessage());
					}
				}
			
		}else{
			// Reached when the node has no cross set, or not exactly one cross.
			if(!logNodeId.contains(node.getId())) {
				logger.error(node.getId() + "路口数据错误，检查跳过");
				logNodeId.add(node.getId());
			}
		}
			}
		/*
		 * 7. 输出结果 
		 */
		if (!dbOutput.commit()) {
			logger.error(ruleId + "结果输出失败, "
					+ dbOutput.getErrorMessage());
		    return false;
		}
		logger.info("检查任务"+taskName+"---"+ruleId+"检查规则(车信-C-经过线错误)结束");
		return true;
	}
	
	/**
	 * Walks consecutive link pairs and finds the node where each pair meets. If that node is
	 * link2's start node, a type 3 limit with direction 1 or 2 on link2 returns true. If it is
	 * link2's end node, direction 1 or 3 is checked instead.
	 */
	public boolean isBraeakWithThroughOut(RoadChain chain) {
		Iterator<RdLinkElement> linkIter = chain.iterator();
		RdLinkElement link1 = null;
		RdLinkElement link2 = null;
		while(linkIter.hasNext()) {
			link2 = linkIter.next();
			if(link1!=null && link2!=null) {
				RdNodeElement node = link1.getJointPoint(link2);
				if(node.equals(link2.getStartNode())) {
					LinkedList<RdLinkLimit> linkLimits = link2.getLinkLimits();
					if(linkLimits!=null) {
						Iterator<RdLinkLimit> limitIter = linkLimits.iterator();
						while(limitIter.hasNext()) {
							RdLinkLimit linklimit = limitIter.next();
							if(linklimit.getType() == 3 && (linklimit.getLimitDir() ==1 || linklimit.getLimitDir() ==2)) {
								return true;
							}
						}
					}
				}
				if(node.equals(link2.getEndNode())) {
					LinkedList<RdLinkLimit> linkLimits = link2.getLinkLimits();
					if(linkLimits!=null) {
						Iterator<RdLinkLimit> limitIter = linkLimits.iterator();
						while(limitIter.hasNext()) {
							RdLinkLimit linklimit = limitIter.next();
							if(linklimit.getType() == 3 && (linklimit.getLimitDir() ==1 || linklimit.getLimitDir()==3)) {
								return true;
							}
						}
					}
				}
			}
			link1 = link2;
		}
		return false;
	}
	
	/**
	 * Counts how often hasThroughOutLimit changes between neighbouring links, and is true at two
	 * or more changes. E.g. flags 0, 1, 0 give 2 changes and true; 0, 1, 1 give 1 change and
	 * false.
	 */
	public boolean isBreakWithThroughOut2(RoadChain chain) {
		Iterator<RdLinkElement> linkIter = chain.iterator();
		byte changes = 0;
		RdLinkElement link1 = null;
		RdLinkElement link2 = null;
		while(linkIter.hasNext()) {
			link2 = linkIter.next();
			if(link1!=null && link2!=null) {
				
				if(hasThroughOutLimit(link1)!=hasThroughOutLimit(link2)) {
					changes ++;
				}
			}
			link1 = link2;
		}
		if(changes>=2) return true;
		return false;
	}
	
	/**
	 * Returns 1 as soon as any limit has type 3. It returns 0 for a null list, an empty list, or a
	 * list with no type 3 limit.
	 */
	public byte hasThroughOutLimit(RdLinkElement link) {
		LinkedList<RdLinkLimit> linkLimits = link.getLinkLimits();
		if(linkLimits==null) {
			return 0;
		}
		Iterator<RdLinkLimit> limitIter = linkLimits.iterator();
		while(limitIter.hasNext()) {
			RdLinkLimit linklimit = limitIter.next();
			if(linklimit.getType() == 3) {
				return 1;
			}
		}
		return 0;
	}
}
