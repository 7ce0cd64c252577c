/*
 * Groups the branch layer's branches by their in link and node and passes each group's branches
 * that carry big-crossing schematics to checkScheMatic. runCheck first puts one Pair of in link
 * and node per branch into a hash set. Then, for each pair, it asks GdbModelHelper.getBranches for
 * the branches sharing it and keeps those whose scheMaticsCount is nonzero. Once both layers are
 * found, runCheck returns true whatever checkScheMatic returns, and it writes nothing to dbOutput.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.GdbModelHelper;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;
import com.qualatra.navicop.common.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Iterator;
import java.util.LinkedList;

public class BranchSechmaticRule extends GdbBussiRule {

	@Override
	protected boolean runCheck() {
		logger.info("检查任务" + taskName + "---" + ruleId
				+ "检查规则(大路口交叉点箭头顺序检查)执行开始");
		RoadTheme roadTheme = gdbModel.getRoadTheme();
		if (roadTheme == null) {
			logger.error("获取道路专题数据出错");
			return false;
		}
		Layer<RdBranchElement> branchLayer =roadTheme.getBranchLayer();
		if (branchLayer == null) {
			logger.error("获取分歧图层失败");
			return false;
		}
		
		Pair<RdLinkElement,RdNodeElement> pairln = null;
		// Pairs with the same link and node collapse to one entry only as far as Pair's equals and
		// hashCode allow; each remaining pair triggers one getBranches lookup.
		ObjectOpenHashSet<Pair<RdLinkElement,RdNodeElement>> inLinkNode = new ObjectOpenHashSet<Pair<RdLinkElement,RdNodeElement>>();
		ObjectIterator<RdBranchElement> branchIter = branchLayer.iterator();

		//获取所有分歧的进入线和进入点,然后放入到一个set中,防止重复
		RdBranchElement branch = null;
		while(branchIter.hasNext()) {
			branch = branchIter.next();
			pairln = new Pair<RdLinkElement, RdNodeElement>(branch.getInLink(),branch.getNode());
			inLinkNode.add(pairln);
		}
		
		
		//下面是找出同一分岐入线和进入点的所有分岐
		LinkedList<RdBranchElement> branches = new LinkedList<RdBranchElement>();	
		ObjectIterator<Pair<RdLinkElement, RdNodeElement>> pairIter = inLinkNode.iterator();
		while(pairIter.hasNext()) {
			pairln = pairIter.next();
			 branches = GdbModelHelper.getBranches(pairln.getFirst(),pairln.getSecond(),1);   //获取一个进入线和进入点的分歧(包括有大路口模式图的和没有大路口模式图的)
			 // A null or empty result skips this pair without logging.
			 if (branches == null || branches.size() == 0)
				 continue;
			 
			 // A new list per pair keeps each group's schematic branches apart from other pairs.
			 LinkedList<RdBranchElement> scheMatics = new LinkedList<RdBranchElement>();
			 Iterator<RdBranchElement> branchElementIter = branches.iterator();
			 while(branchElementIter.hasNext()) {
				 RdBranchElement allKindBranche = null;
				 allKindBranche =  branchElementIter.next();
				 if (allKindBranche.scheMaticsCount() == 0) continue; //没有大路口模式图,就不做检查
				 scheMatics.add(allKindBranche);
			 }
			 
			 //进行检查
			 if (scheMatics == null || scheMatics.size() == 0)
				 continue;
			 else {
				 checkScheMatic(scheMatics);
			 }
		}
		
		
		return true;
	}

	/**
	 * Logs and returns false for a null or empty list; otherwise returns true.
	 */
	private boolean checkScheMatic(LinkedList<RdBranchElement> scheMatics) {
		
		if (scheMatics == null || scheMatics.size() == 0) {
			logger.error("传入的分歧对象为空");
			return false;
		}
		
		Pair<RdBranchElement, Integer> pairbs = new Pair<RdBranchElement, Integer>();
		LinkedList<Pair<RdBranchElement, Integer>> scheMaticbranches = new LinkedList<Pair<RdBranchElement,Integer>>();
		Iterator<RdBranchElement> scheMaticIter =scheMatics.iterator();
		while(scheMaticIter.hasNext()) {
			RdBranchElement scheMatic = null;
			scheMatic = scheMaticIter.next();
			LinkedList<RdBranchElement.RdBranchScheMatic> rdBranchScheMatics = scheMatic.getScheMatics();
			RdBranchElement.RdBranchScheMatic rdBranchScheMatic = rdBranchScheMatics.get(0);
			
			
		}
		
		
		
		return true;
	}

}
