/*
 * Finds connected groups of form-52 links and, when a group touches outside links at more than one
 * node, reports each of its links that lacks a type-2 or type-3 limit. runCheck walks the link
 * layer and grows a group from each unvisited form-52 link through depSearchInarealinknet, then
 * marks the group visited. checksingleRoadNet decides whether the group is reported, and
 * shouldHasThroughOut picks the links. Output is committed once, at the end.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.check.gdb.rule.helper.InarearoadFilter;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement.RdLinkLimit;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Iterator;
import java.util.LinkedList;

public class ThroughLimitCheck01291 extends GdbBussiRule {

	@Override
	public boolean runCheck() {
		logger.info("检查任务" + taskName + "---" + ruleId+ "检查规则(Glm01291穿行限制)执行开始");		

		RoadTheme roadTheme = this.gdbModel.getRoadTheme();
		if (roadTheme == null) {
			logger.error("获取道路专题层失败");
			return false;
		}
				
		Layer<RdLinkElement> linkLayer=  roadTheme.getLinkLayer();
		ObjectIterator<RdLinkElement>linkIter = linkLayer.iterator();
		// visitedLinks stops a link that already belongs to a processed group from seeding the
		// same group again.
		ObjectOpenHashSet<RdLinkElement> visitedLinks = new ObjectOpenHashSet<RdLinkElement>();
		// InareaLinks is reused for every group: it is seeded with one link, grown in place, and
		// cleared at the end of each iteration.
		ObjectOpenHashSet<RdLinkElement> InareaLinks = new ObjectOpenHashSet<RdLinkElement>();
		while(linkIter.hasNext()){
		    
		    RdLinkElement link = linkIter.next();
		    if(!link.hasForm(52)||visitedLinks.contains(link))
			continue;
		    else{
			InareaLinks.add(link);
			// After this call the set holds the seed link plus every link the breadth-first search
			// reached through the filter.
			depSearchInarealinknet(InareaLinks);
			visitedLinks.addAll(InareaLinks);
			// The result is either the whole group or an empty set, so a group is reported in full
			// or not at all.
			ObjectOpenHashSet<RdLinkElement> SingleNodeNetlinks = checksingleRoadNet(InareaLinks);
			//获得应该被制作穿行限制而没有被制作的link
			ObjectOpenHashSet<RdLinkElement> errorlinks = shouldHasThroughOut(SingleNodeNetlinks);		    
			ObjectIterator<RdLinkElement> eIter = errorlinks.iterator();
			while(eIter.hasNext()){
				RdLinkElement elink = eIter.next();
				String ruleDesc = "区域内道路应该赋穿行限制";	
				ErrorItem item = new ErrorItem(this.taskName, this.ruleId, ruleDesc);
				item.addPartObject("RD_LINK", elink.getId());	
				// A failed AddException is only logged, and reporting continues with the next
				// link.
				if(!this.dbOutput.AddException(item)){
					logger.error(ruleId + "结果输出失败, in LinkInarearoadThroughLimite: " + this.dbOutput.getErrorMessage());
				}
			}
			// Clearing is required because the same set seeds the next group; without it, links
			// from earlier groups would be searched and reported again.
			InareaLinks.clear();
		    }
		}
		
		
		if (!this.dbOutput.commit()) {
			logger.error(ruleId + "结果输出失败, " + this.dbOutput.getErrorMessage());
			return false;
		}
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(GLM01291)结束");	
		
		return true;
	}
	

//////////////////////////////////各种方法的实现区域/////////////////////////////////////////
	//对单个路网进行检测
	public ObjectOpenHashSet<RdLinkElement> checksingleRoadNet(ObjectOpenHashSet<RdLinkElement>roadnetlinks){
	    
	    // roadNetNodes collects the distinct nodes where some joined link lacks form 52. Because
	    // it is a set, a node reached from two links counts once.
	    ObjectOpenHashSet<RdNodeElement> roadNetNodes = new ObjectOpenHashSet<RdNodeElement>();
	    // roadNetlinks is never filled, so reaching the final return gives an empty set.
	    ObjectOpenHashSet<RdLinkElement> roadNetlinks = new ObjectOpenHashSet<RdLinkElement>();
	    ObjectIterator<RdLinkElement> linkIter= roadnetlinks.iterator();
	    while(linkIter.hasNext()){
		RdLinkElement netlink = linkIter.next();
		RdNodeElement snode = netlink.getStartNode();
		ObjectOpenHashSet<RdLinkElement> slinks = snode.getJointLinks();
		ObjectIterator<RdLinkElement> slinkIter = slinks.iterator();
		while(slinkIter.hasNext()){
		    RdLinkElement jiontlink = slinkIter.next();
		    
		    //如果存在连接点挂接了非区域内link
		    if(!jiontlink.hasForm(52)){
		    	roadNetNodes.add(snode);
		    }
		    
		    //任意一个限制如果该节点出现两边都出现非区域内link,那么就可以停止对该link的检测
		    if(roadNetNodes.size()>1)
		    	return roadnetlinks;
		}
		
		// For example, if link A starts at a node touching a non-form-52 link and link B ends at a
		// different such node, adding B's end node makes the size 2 and the full group is
		// returned. A group with zero or one such node falls through to the empty result.
		if(roadNetNodes.size()>1)
		    return roadnetlinks;
		
		// The end node goes through the same test as the start node, and the same early return
		// applies.
		RdNodeElement enode = netlink.getEndNode();
		ObjectOpenHashSet<RdLinkElement> elinks = enode.getJointLinks();
		ObjectIterator<RdLinkElement> elinkIter = elinks.iterator();
		while(elinkIter.hasNext()){
		    RdLinkElement jiontlink = elinkIter.next();
		    
		    //如果存在连接点挂接了非区域内link
		    if(!jiontlink.hasForm(52)){
		    	roadNetNodes.add(enode);
		    }
		    
		    //任意一个限制如果该节点出现两边都出现非区域内link,那么就可以停止对该link的检测
		    if(roadNetNodes.size()>1)
		    	return roadnetlinks;
		}
	    }
	    return roadNetlinks;
	}	
	
	public void depSearchInarealinknet(ObjectOpenHashSet<RdLinkElement>link){
	    
	    // What the search reaches is decided by the InarearoadFilter registered on the
	    // PathSearcher. The breadth-first search starts from every link in the set passed in.
	    InarearoadFilter inareaFilter = new InarearoadFilter();
	    PathSearcher ps = new PathSearcher();
	    ps.registerFilter(inareaFilter);
	    ObjectOpenHashSet<RdLinkElement> resultSet = new ObjectOpenHashSet<RdLinkElement>();
	    ps.breadthFirstSearch(link, resultSet);
	    // The results are merged into the caller's set, which is how runCheck sees the grown
	    // group.
	    link.addAll(resultSet);
	}
	
	//判断一条link是否拥有穿行限制
		public boolean hasThroughOutLimit(RdLinkElement link){
			
		    LinkedList<RdLinkLimit> linkLimits = link.getLinkLimits();
		    if (linkLimits==null)	//没有限制不满足
			return false;
		    
		    Iterator<RdLinkLimit> lmIter = linkLimits.iterator();
		    while (lmIter.hasNext()) {
			RdLinkLimit lm = lmIter.next();
			int limittype = lm.getType();
			// Here both limit type 2 and limit type 3 count as a through limit.
			if (limittype==3||limittype==2) {
			    return true;
			}
		    }
		    
		    return false;
		}
		
		//找到所有未被赋予穿行限制的link
		public ObjectOpenHashSet<RdLinkElement> shouldHasThroughOut(ObjectOpenHashSet<RdLinkElement>containLinks){
		    
		    	// Returns the links with no type-2 or type-3 limit, including links whose limit
		    	// list is null.
		    	ObjectOpenHashSet<RdLinkElement> errorLinks = new ObjectOpenHashSet<RdLinkElement>();
		    	ObjectIterator<RdLinkElement> linkIter = containLinks.iterator();
		    	while (linkIter.hasNext()) {
		    		RdLinkElement link = linkIter.next();
		    		if (!hasThroughOutLimit(link))
		    			errorLinks.add(link);
		    	}
		    	return errorLinks;
		}
		
		//找到所有被赋予穿行限制的link
		public ObjectOpenHashSet<RdLinkElement>shouldNotHasThroughOut(ObjectOpenHashSet<RdLinkElement>containLinks){
		    
		    	// This is the mirror of shouldHasThroughOut: it keeps the links that carry a
		    	// type-2 or type-3 limit.
		    	ObjectOpenHashSet<RdLinkElement> errorLinks = new ObjectOpenHashSet<RdLinkElement>();
		    	ObjectIterator<RdLinkElement> linkIter = containLinks.iterator();
		    	while (linkIter.hasNext()) {
		    		RdLinkElement link = linkIter.next();
		    		if (hasThroughOutLimit(link))
		    			errorLinks.add(link);
		    	}
		    	return errorLinks;
		}

}
