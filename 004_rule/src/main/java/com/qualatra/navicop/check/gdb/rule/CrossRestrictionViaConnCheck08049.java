/*
 * Flags turn restrictions whose in-link has no through path to the out-link across the crossing at
 * the restriction's node. For each restriction, every route restriction except relationship type 2
 * is checked. The node must relate to exactly one cross, and only crosses of type 1 are examined.
 * When in-link and out-link have no joint node, the cross's through chains are filtered to those
 * starting at the in-link and ending at the out-link. If none remain, an error item is added, and
 * all results are committed once at the end.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdCrossElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RdRestrictionElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Iterator;
import java.util.LinkedList;

public class CrossRestrictionViaConnCheck08049 extends GdbBussiRule {

	@Override
	public boolean runCheck() {

		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(交限与交叉口方向矛盾检查)执行开始");

		RoadTheme roadTheme = gdbModel.getRoadTheme();
		if (roadTheme == null) {
			logger.error("获取道路专题层失败");
			return false;
		}

		Layer<RdRestrictionElement> restrictionLayer = roadTheme.getRestrictionLayer();
		
        ObjectIterator<RdRestrictionElement> restrictionIter = restrictionLayer.iterator();
        roadTheme.getCrossLayer();
        while(restrictionIter.hasNext()){
        	if (wantStop()) {
				logger.error("检查任务" + taskName + "---" + ruleId + "检查规则被终止");
				return false;
			}
        	RdRestrictionElement restriction = restrictionIter.next();
        	LinkedList<RdRestrictionElement.RdRouteRestriction> routerestriction = restriction.getRestrictRoutes();
			if(routerestriction==null){
				logger.error("交限信息不完整,检查跳过");
				continue;
			}
			Iterator<RdRestrictionElement.RdRouteRestriction> routresIter = routerestriction.iterator();
			while(routresIter.hasNext()){
				RdRestrictionElement.RdRouteRestriction routres = routresIter.next();
				// Routes with relationship type 2 are excluded from this check.
				if(routres.getRelationShipType()==2){
					// 关系类型为2的交限不检查
					continue;
				}
				
				// Node and cross depend only on the restriction, yet they are looked up again for
				// each route; the result is the same each time.
				RdNodeElement node = restriction.getNode();
				ObjectOpenHashSet<RdCrossElement> crosses = node.getRelateElements(RdCrossElement.class);
				if (crosses == null){
					continue;
				}
				// Zero or several related crosses make the route uncheckable, so it is logged and
				// skipped.
				if (crosses.size() != 1) {
					logger.info(node.getId());
					logger.error("路口数据错误，检查跳过");
					continue;
				}
				
				// With exactly one element, index 0 of the array is that cross.
				RdCrossElement cross = (RdCrossElement) crosses.toArray()[0];
				// 仅检查类型为1的路口
				if(cross.getType() == 1){
					RdLinkElement inlink = restriction.getInLink();
					RdLinkElement outlink = routres.getOutLink();
					// A joint node is a direct connection, so no chain through the cross is
					// needed.
					RdNodeElement jointNode = inlink.getJointPoint(outlink);
					if (jointNode != null){
						continue;
					}
					// The chain list is filtered in place; after the loop it holds only chains
					// running from the in-link to the out-link.
					ObjectArrayList<RoadChain> chains = cross.getGoThroughChain(null);
					ObjectListIterator<RoadChain> chainIter = chains.iterator();
					while (chainIter.hasNext()) {
						RoadChain roadChain = chainIter.next();
						if (roadChain.get(0).equals(inlink) && roadChain.get(roadChain.size() - 1).equals(outlink)) {
							continue;
						} else {
							chainIter.remove();
						}
					}
					if (chains.size() == 0) {
						String ruleDesc = "交限进入到退出线无通路";
						ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
						item.addPartObject("RD_RESTRICTION", restriction.getId());
						item.addPartObject("RD_RESTRICTION_DETAIL", routres.getDetailId());
						item.addPartObject("RD_LINK", outlink.getId());
						// An output failure is logged but does not stop the walk; only a failed
						// commit makes the rule return false.
						if (!dbOutput.AddException(item)) {
							logger.error(ruleId + "结果输出失败, in CrossRestrictionViaConnCheck08049: " + dbOutput.getErrorMessage());
						}
					}
				}
			}
        }
        if (!dbOutput.commit()) {
			logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
			return false;
		}

		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(交限与交叉口方向矛盾检查)" + "结束");

		return true;
	}

}
