/*
 * Checks the via links recorded on lane connectivity topologies against the routes through each
 * road cross. For each lane connectivity element it walks its topologies and requires exactly one
 * cross at the lane's node. A one-node cross, or an in-link that joins the out-link at that node,
 * must carry no via links; otherwise a single via group must match the passable route. Chains from
 * getGoThroughChain are kept only if they run from the in-link to the out-link and
 * isBreakWithThroughOut2 does not report them blocked. The survivors decide between a no-path
 * error, a match with the sole chain, or a match with one of the shortest chains; each error goes
 * to dbOutput, which is committed once at the end.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdCrossElement;
import com.qualatra.navicop.common.model.gdb.road.RdLaneConneElement;
import com.qualatra.navicop.common.model.gdb.road.RdLaneConneElement.RdLaneTopology;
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
 * 车信检查经过线：
 * 一、当进入Link到退出Link直连时，无经过线。
 * 二、有多个可通行路径时，检查经过线是否在最短路径上。
 * 检查专题：道路
 * 检查数据表：RD_LANE_CONNEXITY
 * 检查分类：C
 *
 */
public class LaneViaLinksRule19006 extends GdbBussiRule{

	/**
	 * Returns false when the road theme is missing, a stop is requested or the final commit fails,
	 * and true otherwise, even when error items were written. A failed AddException is only
	 * logged.
	 */
	@Override
	public boolean runCheck() {

		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(车信-C-经过线错误)执行开始");

		RoadTheme roadTheme = gdbModel.getRoadTheme();
		if(roadTheme == null) {
			logger.error("获取道路专题层失败");
			return false;
		}

		Layer<RdLaneConneElement> laneLayer = roadTheme.getRdLaneConneLayer();
		roadTheme.getCrossLayer();

		// Node ids already logged as having bad cross data, so each such node is logged once even
		// when several lanes or topologies share it.
		Set<Long> logNodeId = new HashSet<>();

		ObjectIterator<RdLaneConneElement> laneIter = laneLayer.iterator();
		while(laneIter.hasNext()) {

			// Checked before each lane, so a stop returns before dbOutput.commit() is reached.
			if(wantStop()){
				logger.error("检查任务" + taskName + "---" + ruleId + "检查规则被终止");
				return false;
			}

			RdLaneConneElement lane = laneIter.next();
			if(lane.getId() == 18591) logger.info("");

			RdNodeElement node = lane.getNode();

			LinkedList<RdLaneTopology> topologys = lane.getRdLaneTopologys();
			// A lane without a topology list is skipped after a log line and yields no error item.
			if(topologys == null) {
				logger.error("车信信息不完整,检查跳过");
				continue;
			}
			// Crosses related to the lane's node; only a set of exactly one is used below.
			ObjectOpenHashSet<RdCrossElement> crosses = node.getRelateElements(RdCrossElement.class);

			Iterator<RdLaneTopology> topoIter = topologys.iterator();
			while(topoIter.hasNext()) {
				RdLaneTopology topo = topoIter.next();

				// Topologies with relation type 2 are not checked by this rule.
				if(topo.getRelationType() == 2) continue;

				LinkedList<LinkedList<RdLinkElement>> viaLinksGroup = topo.getViaLinksGroup();

				// This test sits inside the topology loop, so it is logged only for lanes that
				// have a topology with a relation type other than 2.
				if(crosses == null || crosses.size() != 1) {
					if(!logNodeId.contains(node.getId())){
						logger.error(node.getId() + "路口数据错误，检查跳过");
						logNodeId.add(node.getId());
					}
					continue;
				}

				// The set holds exactly one cross here, so element 0 is that cross.
				RdCrossElement cross = crosses.toArray(new RdCrossElement[0])[0];
				// Only a null via group passes on a one-node cross; an empty group list is still
				// reported.
				if(cross.getNodeCount() == 1) {
					if(viaLinksGroup != null) {
						String ruleDesc = "1个Node点组成的路口车信不能含有经过线";
						ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
						item.addPartObject("RD_LANE_CONNEXITY", lane.getId());
						item.addPartObject("RD_LANE_TOPOLOGY", topo.getTopologyId());
						if(!dbOutput.AddException(item)){
	                    	logger.error(ruleId+"结果输出失败, in LaneViaLinksRule19006: "+ dbOutput.getErrorMessage());
	                    }
					}
					continue;
				}


				RdLinkElement inlink = lane.getInLink();
				RdLinkElement outlink = topo.getOutLink();
				// When the shared node of the two links is the lane's own node, the in-link leads
				// straight into the out-link, and any via group is an error.
				RdNodeElement jnode = inlink.getJointPoint(outlink);
				if(jnode != null && jnode.equals(lane.getNode())) {
					if(viaLinksGroup != null) {
						String ruleDesc = "多个Node点组成的路口车信进入Link到退出Link直连不能含有经过线";
						ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
						item.addPartObject("RD_LANE_CONNEXITY", lane.getId());
						item.addPartObject("RD_LANE_TOPOLOGY", topo.getTopologyId());
						if(!dbOutput.AddException(item)){
	                    	logger.error(ruleId+"结果输出失败, in LaneViaLinksRule19006: "+ dbOutput.getErrorMessage());
	                    }
					}
					continue;
				}

				if(viaLinksGroup == null) {
					String ruleDesc = "路口车信缺少经过线信息";
					ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
					item.addPartObject("RD_LANE_CONNEXITY", lane.getId());
					item.addPartObject("RD_LANE_TOPOLOGY", topo.getTopologyId());
					if(!dbOutput.AddException(item)){
                    	logger.error(ruleId+"结果输出失败, in LaneViaLinksRule19006: "+ dbOutput.getErrorMessage());
                    }
					continue;
				}
				// Several via groups are skipped with a log line rather than reported.
				if(viaLinksGroup.size() > 1){
					logger.error("车信有多组经过线，检查跳过");
					continue;
				}
				LinkedList<RdLinkElement> vialinks = viaLinksGroup.get(0);

				// Keeps only chains whose first link is the in-link and whose last is the
				// out-link, removing the others through the iterator while looping.
				ObjectArrayList<RoadChain> chains = cross.getGoThroughChain(null);
				ObjectListIterator<RoadChain> chainIter = chains.iterator();
				while(chainIter.hasNext()) {
					RoadChain roadChain = chainIter.next();
					if(!roadChain.get(0).equals(inlink) || !roadChain.get(roadChain.size() - 1).equals(outlink))
						chainIter.remove();
				}
				// 剔除被经过线交限阻断的路径
				ObjectListIterator<RoadChain> cIter = chains.iterator();
				while(cIter.hasNext()){
					RoadChain roadChain = cIter.next();
					if(isBreakWithThroughOut2(roadChain)){
						cIter.remove();
					}
				}
				// Reported when no chain survives both the end-link filter and the blocking
				// filter.
				if(chains == null || chains.size() == 0) {
					String ruleDesc = "多个Node点组成的路口车信进入Link到退出Link没有可通行路径";
					ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
					item.addPartObject("RD_LANE_CONNEXITY", lane.getId());
					item.addPartObject("RD_LANE_TOPOLOGY", topo.getTopologyId());
					if(!dbOutput.AddException(item)){
                    	logger.error(ruleId+"结果输出失败, in LaneViaLinksRule19006: "+ dbOutput.getErrorMessage());
                    }
				} else if(chains.size() == 1){
					// With only one chain left, its first and last links are cut off so that only
					// the middle links are compared with the recorded via links. getGoThroughChain
					// builds new chains on each call, so only this call's copy is edited.
					RoadChain roadchain = chains.get(0);
					roadchain.removeFirst();
					roadchain.removeLast();
					// Example: the chain [in, a, b, out] is trimmed to [a, b], which must equal
					// the via list [a, b] in the same order; [b, a] is an error.
					if(!roadchain.getLinks().equals(vialinks)) {
						String ruleDesc = "多个Node点组成的路口车信经过线记录唯一通行路径且顺序依次记录进入Link到退出Link";
						ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
						item.addPartObject("RD_LANE_CONNEXITY", lane.getId());
						item.addPartObject("RD_LANE_TOPOLOGY", topo.getTopologyId());
						if(!dbOutput.AddException(item)){
	                    	logger.error(ruleId+"结果输出失败, in LaneViaLinksRule19006: "+ dbOutput.getErrorMessage());
	                    }
					}
				} else {
					ObjectListIterator<RoadChain> chainIterator = chains.iterator();
					// len starts at a ceiling of 1000 and ends as the smallest chain size; with
					// sizes 4, 5 and 4 it becomes 4, and the next loop drops the size-5 chain, so
					// ties of equal length all stay.
					int len = 1000;
					while(chainIterator.hasNext()) {
						RoadChain chain = chainIterator.next();
						if(chain.size() < len)
							len = chain.size();
					}
					ObjectListIterator<RoadChain> chainI = chains.iterator();
					while(chainI.hasNext()) {
						RoadChain chain = chainI.next();
						if(chain.size() > len)
							chainI.remove();
					}


					// Chains of the shortest length still include the in- and out-link, so the via
					// list gets both ends added to compare like with like. This is done on a copy,
					// so the topology's own via list is left as it is.
					LinkedList<RdLinkElement> fullLinks = new LinkedList<>(vialinks);
					fullLinks.add(0, inlink);
					fullLinks.add(outlink);
					ObjectListIterator<RoadChain> chainIt = chains.iterator();
					// Set when any remaining shortest chain equals in-link, via links and out-link
					// in order; the loop runs on after a match without changing the result.
					boolean isValid = false;
					while(chainIt.hasNext()) {
						if(chainIt.next().getLinks().equals(fullLinks)) {
							isValid = true;
						}
					}
					if(!isValid) {
						String ruleDesc = "多个Node点组成的路口车信经过线记录最短路径且顺序依次记录进入Link到退出Link";
						// Unlike the other error items, this one is built with an extra argument
						// of 2.
						ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc, 2);
						item.addPartObject("RD_LANE_CONNEXITY", lane.getId());
						item.addPartObject("RD_LANE_TOPOLOGY", topo.getTopologyId());
						if(!dbOutput.AddException(item)){
	                    	logger.error(ruleId+"结果输出失败, in LaneViaLinksRule19006: "+ dbOutput.getErrorMessage());
	                    }
					}
				}
			}// end 车道拓扑
		} //end 车道

		// Results added through AddException are written only by this commit.
		if(!dbOutput.commit()){
        	logger.error(ruleId+"结果输出失败, "+ dbOutput.getErrorMessage());
            return false;
        }

		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(车信-C-经过线错误)结束");
		return true;
	}

	/**
	 * Walks consecutive link pairs and returns true at the first type-3 limit on the later link
	 * whose direction blocks entry: limit direction 1 or 2 when the link is entered at its start
	 * node, 1 or 3 when entered at its end node.
	 */
	public boolean isBraeakWithThroughOut(RoadChain chain){
		Iterator<RdLinkElement> linkIter = chain.iterator();
		RdLinkElement link1 = null, link2 = null;
		while(linkIter.hasNext()){
			link2 = linkIter.next();
			// On the first link link1 is still null, so the link is only stored as the previous
			// one.
			if(link1 == null || link2 == null){
				link1 = link2;
				continue;
			}
			RdNodeElement node = link1.getJointPoint(link2);
			if(node.equals(link2.getStartNode())){
				LinkedList<RdLinkLimit> linkLimits = link2.getLinkLimits();
				if(linkLimits != null){
					Iterator<RdLinkLimit> limitIter = linkLimits.iterator();
					while(limitIter.hasNext()){
						RdLinkLimit linklimit = limitIter.next();
						if(linklimit.getType()==3 && (linklimit.getLimitDir()==1 || linklimit.getLimitDir()==2))
							return true;
					}
				}
			}
			if(node.equals(link2.getEndNode())){
				LinkedList<RdLinkLimit> linkLimits = link2.getLinkLimits();
				if(linkLimits != null){
					Iterator<RdLinkLimit> limitIter = linkLimits.iterator();
					while(limitIter.hasNext()){
						RdLinkLimit linklimit = limitIter.next();
						if(linklimit.getType()==3 && (linklimit.getLimitDir()==1 || linklimit.getLimitDir()==3))
							return true;
					}
				}
			}
			link1=link2;
		}
		return false;
	}

	/**
     * 检查规则：
     * 进入Link和退出Link均无经过线交限，且中间Link存在经过线交限
     * @param chain 通行路径
     * @return 路径是否被阻断
     */
	public boolean isBreakWithThroughOut2(RoadChain chain){
		Iterator<RdLinkElement> linkIter = chain.iterator();
		// Counts links with a type-3 limit by position: first link, last link, and links in
		// between. A chain counts as blocked only when neither end link has such a limit and at
		// least one middle link does; for [in, a, b, out] with a limit on a alone it returns true,
		// and adding one on in makes it false. Limit direction is not considered.
		byte i = 0, changes = 0, inlink = 0,outlink = 0;
		RdLinkElement link2 = null;
		while(linkIter.hasNext()){
			link2 = linkIter.next();
			i++;
			if(i == 1 && hasThroughOutLimit(link2) == 1)
				inlink++;
			// For a one-link chain i equals both 1 and the chain size, so that link counts as
			// in-link and out-link, and no middle link is counted.
			if(i == chain.size() &&  hasThroughOutLimit(link2) == 1)
				outlink ++;
			if(i > 1  && i < chain.size() && hasThroughOutLimit(link2) == 1)
				changes++;
		}
		if(inlink == 0 && changes > 0 && outlink ==0)
			return true;

		return false;
	}

	/**
     * 是否有经过线交限
     * @return 1是；0否
     * @param link
     */
	public byte hasThroughOutLimit(RdLinkElement link){
		// Returns 1 at the first limit of type 3, whatever its direction; a null list or no type-3
		// limit gives 0.
		LinkedList<RdLinkLimit> linkLimits = link.getLinkLimits();
		if(linkLimits == null)
			return 0;
		Iterator<RdLinkLimit> limitIter = linkLimits.iterator();
		while(limitIter.hasNext()){
			RdLinkLimit linklimit = limitIter.next();
			if(linklimit.getType() == 3)
				return 1;
		}
		return 0;
	}
}
