/*
 * Flags pairs of real-image branches that can follow each other within a short distance but do not
 * sit in the same cross. runCheck passes each branch that has real images to checkRealimage. That
 * method asks getRoadChain for real-image branches reached by a depth-first path search from the
 * branch's out-link. It compares the cross sets of the two branch nodes and calls Errorputout when
 * they differ or either is null. Errorputout adds error items to dbOutput, and runCheck commits
 * them once after the loop.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.check.gdb.rule.helper.RealimageFilter;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement;
import com.qualatra.navicop.common.model.gdb.road.RdCrossElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class CheckBranchRealimageGlm05099 extends GdbBussiRule {

	@Override
	public boolean runCheck() {
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(分歧-实景图图距检查)执行开始");

		RoadTheme roadTheme = gdbModel.getRoadTheme();
		if (roadTheme == null) {
			logger.error("获取道路专题层失败");
			return false;
		}

		Layer<RdBranchElement> branchLayer = roadTheme.getBranchLayer();
		if(branchLayer == null) {
			logger.error("获取道路分歧层失败");
			return false;
		}

		Layer<RdCrossElement> crossLayer = roadTheme.getCrossLayer();
		if(crossLayer == null) {
			logger.info("获取道路路口层失败");
			return false;
		}
		
		ObjectIterator<RdBranchElement> branchIter = branchLayer.iterator();

		while(branchIter.hasNext()) {

			RdBranchElement branch = branchIter.next();	
			
			// Only branches that have at least one real image start a search.
			LinkedList<RdBranchElement.RdBranchRealImage> rdBranchRealImages=branch.getRealImageList();
			if(rdBranchRealImages==null||rdBranchRealImages.size()==0)
				continue;
	
			checkRealimage(branch);
		}
		
		if(wantStop()) {
			logger.error("检查任务" + taskName + "---" + ruleId + "检查规则(分歧-实景图图距检查)被终止");
			return false;		
		}		
		
		if (!dbOutput.commit()) {
			logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
			return false;
		}

		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(分歧-实景图图距检查)执行完成");
		return true;
	}


	/**
	 * Writes one item for each pairing of a real image on branch with a real image on branch1, so
	 * 2 images against 3 images yields 6 items. Each item carries both branch ids and both real
	 * codes.
	 */
	public void Errorputout(RdBranchElement branch,RdBranchElement branch1){		
		LinkedList<RdBranchElement.RdBranchRealImage> rdBranchRealImages=branch.getRealImageList();
		String ruleDesc = "请判断是否改连续分歧实景图";
		Iterator <RdBranchElement.RdBranchRealImage> itertemp=rdBranchRealImages.iterator();		
		while(itertemp.hasNext()) {
			RdBranchElement.RdBranchRealImage itertemp1=itertemp.next();
			LinkedList<RdBranchElement.RdBranchRealImage> rdBranchRealImages1=branch1.getRealImageList();
			Iterator <RdBranchElement.RdBranchRealImage> itertemp2=rdBranchRealImages1.iterator();
			while(itertemp2.hasNext()) {			
				RdBranchElement.RdBranchRealImage itertemp3=itertemp2.next();
				ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
				item.addPartObject("RD_BRANCH", branch.getId());
				item.addPartObject("REAL_CODE", itertemp1.getRealCode());
				item.addPartObject("RD_BRANCH", branch1.getId());
				item.addPartObject("REAL_CODE", itertemp3.getRealCode());

				if(!dbOutput.AddException(item)) {
					logger.error(ruleId + "结果输出失败, in CheckBranchRealimageGlm01538: " + dbOutput.getErrorMessage());
				}
			}
		}
	}
	
    /**
     * Always returns true; its findings go to dbOutput through Errorputout.
     */
    public boolean checkRealimage(RdBranchElement branch) {

		HashSet<RdBranchElement> nodeList= getRoadChain(branch.getOutLink(),branch.getoutNode());
		Iterator<RdBranchElement> iterlist=nodeList.iterator();
		while(iterlist.hasNext()){
			RdBranchElement nodetemp=iterlist.next();
            
			ObjectOpenHashSet<RdCrossElement> cross = branch.getNode().getCross();
			ObjectOpenHashSet<RdCrossElement> cross2 = nodetemp.getNode().getCross();
			// Two branch nodes count as the same place only when both cross sets exist and are
			// equal; a missing set on either side is reported.
			if(cross == null||cross2 == null)
			{
				Errorputout(branch, nodetemp);				
			}
			else if(cross.equals(cross2)){
				continue;
			}
			else {
				Errorputout(branch, nodetemp);
			}
		}		
        return true;
    }
    
	/**
	 * Static and stateless: it searches from rdLink at rdNode and returns the deduplicated
	 * real-image branches found at the chains' ends.
	 */
	public static HashSet<RdBranchElement> getRoadChain(RdLinkElement rdLink,RdNodeElement rdNode) {
		RealimageFilter roadChainFliter = new RealimageFilter();
		// The filter is seeded with the start link's length before the searcher uses it.
		roadChainFliter.setInitLength(rdLink.getLength());
		
		PathSearcher searcher = new PathSearcher();
		searcher.registerFilter(roadChainFliter);

		ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();

		// The search fills chainList with the chains it finds from rdLink at rdNode.
		searcher.deepthFirstSearch(rdLink, rdNode, chainList);

		HashSet<RdBranchElement> branchSet = new HashSet<RdBranchElement>();
		ObjectIterator iterator = chainList.iterator();
		while (iterator.hasNext()) {		
			RoadChain chain = (RoadChain) iterator.next();
			
			if (chain.size()==0 || chain == null) {
				continue;
			}	

			RdNodeElement lastNode = chain.getEnode();
			RdLinkElement lastLink = chain.getLastLink();
			
			// Chains whose length is over 200 are ignored, so 250 is skipped and 200 is kept.
			if(chain.getChainLen() > 200) {
				continue;				
			} else if (chain.size()<=1 && !lastNode.equals(rdNode)) {
				if(rdNode.getRelatedElementCount(RdBranchElement.class) == 0) {
					continue;
				}
				
				
				ObjectOpenHashSet<RdBranchElement> branchList=rdNode.getBranch();		

				ObjectIterator<RdBranchElement> IterBranchtemp = branchList.iterator();
				while(IterBranchtemp.hasNext()) {
					RdBranchElement branch=IterBranchtemp.next();
					LinkedList<RdBranchElement.RdBranchRealImage> rdBranchRealImages=branch.getRealImageList();
					if(rdBranchRealImages==null||rdBranchRealImages.size()==0)
						continue;					
					// A branch counts only when its in-link is the chain's last link and its node
					// is the node searched. So the chain must lead into that branch, not just pass
					// its node.
					if(branch.getInLink()==lastLink && branch.getNode() == rdNode) {
						branchSet.add(branch);
					}
				}
			} else {
				// For longer chains, or a single link ending at rdNode, branches are looked up on
				// the chain's end node; the HashSet keeps each branch once when several chains
				// reach it.
				if(lastNode.getRelatedElementCount(RdBranchElement.class) == 0) {
					continue;
				}

				ObjectOpenHashSet<RdBranchElement> branchList=lastNode.getBranch();	

				ObjectIterator<RdBranchElement> IterBranchtemp = branchList.iterator();
				while(IterBranchtemp.hasNext()) {
					RdBranchElement branch=IterBranchtemp.next();
					LinkedList<RdBranchElement.RdBranchRealImage> rdBranchRealImages=branch.getRealImageList();
					if(rdBranchRealImages==null||rdBranchRealImages.size()==0)
						continue;
					if(branch.getInLink()==lastLink && branch.getNode() == lastNode) {
						branchSet.add(branch);
					}
				}
			}
		}
		return branchSet;
	}
}
