/*
 * Looks at chains of links that have a related lane of type 4096 and reports those that fork or
 * that the chain check rejects for the bounds 40 and 0. The inner filter selects the links, and
 * the road theme groups them into detail lane chains. runCheck checks each chain in turn for
 * multiple road chains, then for length, then for interior branch nodes. output queues each error
 * in dbOutput, and one commit after the loop writes them.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.common.graph.DetailLaneRoadChain;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.mapcontext.SequenceLayer;
import com.qualatra.navicop.common.model.gdb.road.RdLaneElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

public class DetailLaneGlm32012 extends GdbBussiRule {

    public DetailLaneGlm32012() {

    }

    /**
     * False means the road theme was missing or the commit failed. Errors that output could not
     * add are logged and otherwise ignored.
     */
    @Override
    public boolean runCheck() {

        logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(详细车道-车道长度检查)执行开始");

        RoadTheme roadTheme = gdbModel.getRoadTheme();

        if(roadTheme == null) {

            logger.error("获取道路专题层失败");
            return false;

        }

        roadTheme.getRdLaneLayer();

        // 按车道类型筛选Link
        DetailLane32012Filter laneFliter =
                this.new DetailLane32012Filter();

        SequenceLayer<DetailLaneRoadChain> laneChain = roadTheme.getDetailLaneChain(laneFliter);
        ObjectListIterator<DetailLaneRoadChain> laneChainIter = laneChain.iterator();

        while (laneChainIter.hasNext()) {

            DetailLaneRoadChain laneChainTmp = laneChainIter.next();
            // Several road chains in one detail lane chain produce one fork error, and the length
            // and node tests are skipped.
            if(laneChainTmp.getChainsSize() > 1) {

                output("中央转向车道属性Link串出现分叉", laneChainTmp.getFirstLink());
                continue;

            }

            else {

                RoadChain chain = laneChainTmp.getRoadChains().get(0);
                // Rejected chains are reported with the under-40-metre message and are not checked
                // for forks, so each chain gives at most one error.
                if(!chain.isValidRoadChain(40.0, 0.0)) {

                    output("中央转向车道长度小于40米，请修改！", laneChainTmp.getFirstLink());
                    continue;

                }
                else {

                    // The chain's start and end nodes are excluded, since they may join other
                    // roads. Any other node with more than two joint links, such as three, is
                    // reported as a fork.
                    ObjectOpenHashSet<RdNodeElement> nodes = new ObjectOpenHashSet<RdNodeElement>();
                    nodes.add(chain.getSnode());
                    nodes.add(chain.getEnode());
                    boolean isEnd = true;
                    for(RdLinkElement linktmp : chain.getLinks()) {

                        if(!nodes.contains(linktmp.getStartNode())
                                && linktmp.getStartNode().getJointLinks().size() > 2 ) {

                            // Stopping at the first branch keeps the result to one fork error per
                            // chain.
                            output("中央转向车道属性Link串出现分叉", laneChainTmp.getFirstLink());
                            break;

                        }

                        if(isEnd && (!nodes.contains(linktmp.getEndNode())
                                && linktmp.getEndNode().getJointLinks().size() > 2) ) {

                            output("中央转向车道属性Link串出现分叉", laneChainTmp.getFirstLink());
                            break;
                        }
                    }
                }
            }

        }


        // All queued items are written by this single commit after the scan.
        if(!dbOutput.commit()){
            logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
            return false;
        }

        logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(详细车道-车道长度检查)结束");
        return true;

    }

    /**
     * 输出检查结果
     * @param ruleDesc
     * @param link
     * @return
     */
    private boolean output(String ruleDesc, RdLinkElement link) {

        ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
        item.addPartObject("RD_LINK", link.getId());

        if(!dbOutput.AddException(item)) {
            logger.error(ruleId + "结果输出失败, in CrfIAntipoleDisRule28003: "
                    + dbOutput.getErrorMessage());
            return false;
        }

        return true;

    }

    public class DetailLane32012Filter extends SearchFilter {

        @Override
        public boolean isValidLink(RdLinkElement link) {

            ObjectOpenHashSet<RdLaneElement> lanes =
                    link.getRelateElements(com.qualatra.navicop.common.model.gdb.road.RdLaneElement.class);

            // A null or empty set of related lanes means the link is not selected.
            if(lanes == null || lanes.size() == 0)
                return false;

            ObjectIterator<RdLaneElement> laneIter = lanes.iterator();


            boolean isValid = false;
            // One related lane of type 4096 is enough; the loop stops there, so the order of the
            // set does not matter.
            while(laneIter.hasNext()) {

                RdLaneElement lane = laneIter.next();
                if(lane.getLaneType() == 4096) {

                    isValid = true;
                    break;

                }

            }

            return isValid;

        }


    }

}
