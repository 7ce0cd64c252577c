/*
 * Reports links in a road network that lack a type-3 link limit, where the network is grouped
 * around rank-8 roads and meets rank-9 roads at a node whose links are all of kind 8 or 9.
 * runCheck gets the groups from ExtractJiont8RankLinks and passes each one to checksingleRoadNet.
 * It commits dbOutput once, after all groups are done. checksingleRoadNet chooses the links to
 * report through shouldHasThroughOut, which in turn relies on hasThroughOutLimit.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.check.gdb.rule.helper.ExtractJiont8RankLinks;
import com.qualatra.navicop.check.gdb.rule.helper.Jiont8RankLinks;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement.RdLinkLimit;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 8级路挂接9级路禁止穿行检查
 */
public class ThroughLimitCheck01286 extends GdbBussiRule {

	@Override
	public boolean runCheck() {
		logger.info("检查任务" + taskName + "---" + ruleId+ "检查规则(线-A- 9级路挂接8级路禁止穿行检查)执行开始");		

		RoadTheme roadTheme = this.gdbModel.getRoadTheme();
		if (roadTheme == null) {
			logger.error("获取道路专题层失败");
			return false;
		}
				
		Layer<RdLinkElement> linkLayer=  roadTheme.getLinkLayer();
		roadTheme.getRdGateLayer();	
		// Each Jiont8RankLinks holds its contained links and the joint nodes it shares with rank-9
		// roads, and checksingleRoadNet reads both sets.
		ObjectOpenHashSet<Jiont8RankLinks> jElements = ExtractJiont8RankLinks.extactContainLinks(linkLayer);
		ObjectIterator<Jiont8RankLinks> jIter =  jElements.iterator();	
		while(jIter.hasNext()){
			Jiont8RankLinks jElement = jIter.next();
			try{
			    checksingleRoadNet(jElement);
			}catch(Exception e){
			    // When a group fails, its message and the id of each of its links are logged and
			    // the group is skipped, so the remaining groups and the final commit still run.
			    logger.info(e.getMessage());
			    ObjectIterator<RdLinkElement>linksIter = jElement.getContainLinks().iterator();
			    while(linksIter.hasNext()){
				RdLinkElement linkinfo = linksIter.next();
				logger.info(linkinfo.getId());
			    }
			}
		}
		
		// AddException only buffers errors, so nothing is stored until this commit. If the commit
		// fails, the rule returns false.
		if (!this.dbOutput.commit()) {
			logger.error(ruleId + "结果输出失败, " + this.dbOutput.getErrorMessage());
			return false;
		}
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(线-A- 9级路挂接8级路禁止穿行检查)结束");	
		
		return true;
	}
	
	//对单个路网进行检测
	public void checksingleRoadNet(Jiont8RankLinks jElement){
	    
	    // isvalid is reset for each joint node, so each node is judged by its own links alone.
	    boolean isvalid = true;
	    ObjectOpenHashSet<RdNodeElement> jointNodesWithNine = jElement.getJointNodesWithNine();
	    //如果连接点为0，则返回,表示该路网不与9级路挂接
	    if(jointNodesWithNine.size()==0)
		return;
	    
	    ObjectIterator<RdNodeElement> nodeIter = jointNodesWithNine.iterator();
	    //如果该路网有与8级路的节点，那么要保证所挂接到9级路的非8级路都有穿行限制
	    while(nodeIter.hasNext()){
		RdNodeElement node = nodeIter.next();
		isvalid = true;
		ObjectOpenHashSet<RdLinkElement> jlinks = node.getJointLinks();
		ObjectIterator<RdLinkElement> linkIter = jlinks.iterator();
		// A node qualifies only if every link joined to it has kind 8 or 9. For example, a node
		// with links of kinds 8, 9 and 7 does not qualify.
		while(linkIter.hasNext()){
		    RdLinkElement jlink = linkIter.next();
		    // The break leaves only the inner link loop. The outer node loop goes on with the
		    // next node.
		    if(jlink.getKind() != 8&&jlink.getKind() != 9){
			isvalid = false;
			break;
		    }
		}
		
		// The first qualifying node reached triggers the report, and the return below ends the
		// method, so each group is reported at most once. The reported set does not depend on
		// which qualifying node is reached first, because it is built from the whole group.
		if(isvalid){
		    // The links tested are all the contained links of the group, not only the links joined
		    // at this node.
		    ObjectOpenHashSet<RdLinkElement> errorlinks = shouldHasThroughOut(jElement.getContainLinks());		    
		    ObjectIterator<RdLinkElement> eIter = errorlinks.iterator();
		    while(eIter.hasNext()){
			RdLinkElement elink = eIter.next();
			String ruleDesc = "8级挂接9级未赋禁止穿行，请确认！";	
			ErrorItem item = new ErrorItem(this.taskName, this.ruleId, ruleDesc);
			item.addPartObject("RD_LINK", elink.getId());	
			// A failed AddException is only logged, and the loop goes on with the next link.
			if(!this.dbOutput.AddException(item)){
				logger.error(ruleId + "结果输出失败, in ThroughLimitCheck01286: " + this.dbOutput.getErrorMessage());
			}
		    }
		return;
		}
	    }
	}
	
	//判断一条link是否存在禁止穿行
	public boolean hasThroughOutLimit(RdLinkElement link){
		
	    // A null limit list counts as having no limit. An empty list also returns false, because
	    // the loop finds nothing.
	    LinkedList<RdLinkLimit> linkLimits = link.getLinkLimits();
	    if (linkLimits==null)	//没有限制不满足
		return false;
	    
	    Iterator<RdLinkLimit> lmIter = linkLimits.iterator();
	    while (lmIter.hasNext()) {
		RdLinkLimit lm = lmIter.next();
		// Only limit type 3 counts here; links whose limits are all of other types are treated as
		// unlimited.
		if (lm.getType()==3) {
		    return true;
		}
	    }
	    
	    return false;
	}
	
	//找到所有未被赋予穿行限制的link
	public ObjectOpenHashSet<RdLinkElement> shouldHasThroughOut(ObjectOpenHashSet<RdLinkElement>containLinks){
	    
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
	    
	    	// This is the mirror of shouldHasThroughOut: it keeps the links that do carry a type-3
	    	// limit.
	    	ObjectOpenHashSet<RdLinkElement> errorLinks = new ObjectOpenHashSet<RdLinkElement>();
	    	ObjectIterator<RdLinkElement> linkIter = containLinks.iterator();
	    	while (linkIter.hasNext()) {
	    		RdLinkElement link = linkIter.next();
	    		if (hasThroughOutLimit(link))
	    			errorLinks.add(link);
	    	}
	    	return errorLinks;
	}
	
	//找到所有需要自动赋值的link
	public ObjectOpenHashSet<RdLinkElement> shouldAutoAssign(ObjectOpenHashSet<RdLinkElement> containLinks){
		ObjectOpenHashSet<RdLinkElement> errorLinks = new ObjectOpenHashSet<RdLinkElement>();
		ObjectIterator<RdLinkElement> linkIter = containLinks.iterator();
		while (linkIter.hasNext()) {
			RdLinkElement link = linkIter.next();
	           // Links without any type-3 limit are skipped first, so getLinkLimits is known to be
	           // non-null in the else branch below.
	           if (!hasThroughOutLimit(link))//不满足禁止穿行赋值过程
	        	   continue;
	           
	           else{
	        	   LinkedList<RdLinkLimit> linkLimits = link.getLinkLimits();
	        	   Iterator<RdLinkLimit> lmIter = linkLimits.iterator();
	        	   while(lmIter.hasNext()){
	        		   RdLinkLimit lm = lmIter.next();
	        		   // A link is kept if any of its type-3 limits has a process flag other than
	        		   // 2. Because the result is a set, a link matched by several such limits
	        		   // appears only once.
	        		   if(lm.getType()== 3 &&lm.getProcessFlag()!= 2)
	        			   errorLinks.add(link);	        		   
	        	   }
	           }
		}
		return errorLinks;
	}

}
