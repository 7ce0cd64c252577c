/*
 * Checks U-turn road chains against the U-turn pattern codes stored on branch elements, and
 * records a node-level error wherever a code is missing or out of place. runCheck makes three
 * passes, in order, over the U-turn chain layer. The first compares GSC levels on the chain with
 * codes 80000002 and 80000004. The second uses crosses found near the chain ends to decide on
 * 80000001. The third uses crosses and link kinds to decide on 80000003. Every pass queues its
 * errors through insertError, and a single dbOutput commit at the end writes them. getUturn and
 * checkUturnChain build an HTypeUturn from the lone entry and exit links at each chain end and
 * defer to its own validity test.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.check.gdb.rule.helper.HTypeUturn;
import com.qualatra.navicop.check.gdb.rule.helper.RoadChainFilter;
import com.qualatra.navicop.check.gdb.rule.helper.UturnFliter;
import com.qualatra.navicop.common.geometry.Point;
import com.qualatra.navicop.common.geometry.tool.NaviGeomHelper;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.graph.UturnRoadChain;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.mapcontext.SequenceLayer;
import com.qualatra.navicop.common.model.gdb.combined.CombinedTheme;
import com.qualatra.navicop.common.model.gdb.combined.RdGscElement;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement;
import com.qualatra.navicop.common.model.gdb.road.RdCrossElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 道路连接路检查
 */
public class Check3dPatternCode05098 extends GdbBussiRule {

    /**
     * Runs the rule. It resolves the road and combined themes, then runs the three pattern-code
     * passes one after another. A pass that returns false is only logged and does not stop the
     * later passes. It returns false only when a required layer is missing or the final commit
     * fails.
     */
    @Override
    public boolean runCheck() {
        logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(道路连接路)执行开始");
        RoadTheme roadTheme = gdbModel.getRoadTheme();
        if (roadTheme == null) {
            logger.error("获取道路专题层失败");
            return false;
        }
        // A missing branch layer or GSC layer ends the run here, before any pass and without a
        // commit, so nothing queued earlier is written.
        Layer<RdBranchElement> branchLayer = roadTheme.getBranchLayer();
        if (branchLayer == null) {
            logger.error("获取道路分歧层失败");
            return false;
        }
        CombinedTheme cTheme = gdbModel.getCombinedTheme();
        Layer<RdGscElement> gscLayer = cTheme.getGscLayer(roadTheme);
        if (gscLayer == null) {
            logger.error("获取立交层失败");
            return false;
        }

        // All three passes iterate this U-turn chain layer. crossLayer is handed to the second and
        // third passes.
        SequenceLayer<UturnRoadChain> uturnRoadChains = roadTheme.getUturnLayer();
        Layer<RdCrossElement> crossLayer = roadTheme.getCrossLayer();

        logger.info("检查调头口与3D专用模式图的匹配关系 80000002开始");
        // The boolean result only chooses which log message is written. The run goes on to the
        // next pass either way.
        boolean uturn3DStatus = checkUturn3DRelation(uturnRoadChains);
        if (uturn3DStatus) {
            logger.info("检查调头口与3D专用模式图的匹配关系 80000002结束");
        } else {
            logger.info("检查调头口与3D专用模式图的匹配关系 80000002失败");
        }

        logger.info("检查调头口和80000001开始");
        if (checkUturnMultiDigi(crossLayer, uturnRoadChains)) {
            logger.info("检查调头口和80000001结束");
        } else {
            logger.info("检查调头口和80000001失败");
        }

        logger.info("检查调头口和80000003开始");
        if (checkUturnCrossZlevel(crossLayer, uturnRoadChains)) {
            logger.info("检查调头口和80000003结束");
        } else {
            logger.info("检查调头口和80000003失败");
        }

        // The commit must come after all three passes, because insertError only queues ErrorItems
        // on dbOutput. If the commit fails, the rule reports failure even though the checks
        // themselves ran.
        if (!dbOutput.commit()) {
            logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
            return false;
        }

        logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(道路连接路)执行结束");
        return true;
    }

    /**
     * 获取调头口
     *
     * @param filter
     * @param sNode
     * @param inLink1
     * @param outLink1
     * @param startLink1
     * @return
     */
    public HTypeUturn getUturn(SearchFilter filter, RdNodeElement sNode, RdLinkElement inLink1, RdLinkElement outLink1, RdLinkElement startLink1) {
        // UturnFliter heads the filter chain and the caller's filter is linked as its successor,
        // so the searcher applies both.
        UturnFliter uTurnFliter = new UturnFliter();
        uTurnFliter.setNext(filter);
        PathSearcher searcher = new PathSearcher();
        searcher.registerFilter(uTurnFliter);
        ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
        RdNodeElement startNode = null;
        // The search is seeded with the end of startLink1 that is not sNode, so the walk heads
        // away from the start node.
        if (startLink1.getStartNode().equals(sNode)) {
            startNode = startLink1.getEndNode();
        } else {
            startNode = startLink1.getStartNode();
        }
        searcher.deepthFirstSearch(startLink1, startNode, chainList);
        // Only a single found chain is accepted. Zero chains, or two or more, mean the U-turn
        // cannot be identified, and the method returns null.
        if (chainList.size() != 1) {
            return null;
        }
        RoadChain uTurnChain = chainList.get(0);
        // preLink is the chain's last link. eNode becomes its end away from the chain. For a
        // one-link chain that is the end other than sNode. Otherwise it is the end other than the
        // node shared with the second-to-last link, found with getJointPoint. Example: chain A-B-C
        // where C joins B at node n gives eNode = C's other end.
        RdLinkElement preLink = uTurnChain.get(uTurnChain.size() - 1);
        RdNodeElement eNode = null;
        if (uTurnChain.size() == 1) {
            if (preLink.getStartNode().equals(sNode)) {
                eNode = preLink.getEndNode();
            } else {
                eNode = preLink.getStartNode();
            }
        } else {
            RdLinkElement prePreLink = uTurnChain.get(uTurnChain.size() - 2);
            RdNodeElement firstNode = preLink.getJointPoint(prePreLink);
            if (preLink.getStartNode().equals(firstNode)) {
                eNode = preLink.getEndNode();
            } else {
                eNode = preLink.getStartNode();
            }
        }
        // Both link sets are taken at eNode relative to preLink and then pruned in place. Links of
        // kind 7 or 9 that carry form 34 are dropped, and so is preLink itself.
        ObjectOpenHashSet<RdLinkElement> eInLinks = PathSearcher.getLinkOfEntryLinks(eNode, preLink);
        ObjectOpenHashSet<RdLinkElement> eOutLinks = PathSearcher.getLinkOfExitLinks(preLink, eNode);
        ObjectIterator<RdLinkElement> inLinkIter = eInLinks.iterator();
        while (inLinkIter.hasNext()) {
            RdLinkElement inLink = inLinkIter.next();
            if (((inLink.getKind() == 7 || inLink.getKind() == 9) && inLink.hasForm(34)) || inLink.equals(preLink)) {
                inLinkIter.remove();
            }
        }
        // After pruning exactly one entry link must remain. With zero or several entry links there
        // is no single second entry link, so the method returns null.
        if (eInLinks.size() != 1) {
            return null;
        }
        ObjectIterator<RdLinkElement> outLinkIter = eOutLinks.iterator();
        while (outLinkIter.hasNext()) {
            RdLinkElement outLink = outLinkIter.next();
            if (((outLink.getKind() == 7 || outLink.getKind() == 9) && outLink.hasForm(34)) || outLink.equals(preLink)) {
                outLinkIter.remove();
            }
        }
        // The same rule applies to the exit side. Exactly one exit link must survive pruning.
        if (eOutLinks.size() != 1) {
            return null;
        }
        ArrayList<RdLinkElement> inLinksList = new ArrayList<RdLinkElement>();
        inLinksList.addAll(eInLinks);
        // Copying the one-element set into a list is how the single remaining link is pulled out
        // by index 0.
        RdLinkElement inLink2 = inLinksList.get(0);

        ArrayList<RdLinkElement> outLinksList = new ArrayList<RdLinkElement>();
        outLinksList.addAll(eOutLinks);
        RdLinkElement outLink2 = outLinksList.get(0);
        // The second entry link and the second exit link must both have a direct value other than
        // 0 or 1. If either one has 0 or 1, no U-turn is built.
        if (inLink2.getDirect() == 0 || inLink2.getDirect() == 1 || outLink2.getDirect() == 0 || outLink2.getDirect() == 1) {
            return null;
        } else {
            HTypeUturn hType = new HTypeUturn();
            hType.setSnode(sNode);
            hType.setEnode(eNode);
            hType.setInLink1(inLink1);
            hType.setOutLink1(outLink1);
            hType.setInLink2(inLink2);
            hType.setOutLink2(outLink2);
            hType.setRoadChain(uTurnChain);
            // Every collected node and link is stored on the HTypeUturn first, and the final
            // accept or reject is left to its isValid test.
            if (hType.isValid()) {
                return hType;
            } else {
                return null;
            }
        }

    }

    /**
     * 检查调头路
     *
     * @param roadChain
     * @return
     */
    public boolean checkUturnChain(RoadChain roadChain) {
        // Chains of more than five links are rejected at once.
        if (roadChain.size() > 5) {
            return false;
        }
        RdLinkElement preLink = null;
        Iterator<RdLinkElement> chainIter = roadChain.iterator();
        while (chainIter.hasNext()) {
            RdLinkElement chainLink = chainIter.next();
            if (chainLink.getId() == 4991000) {
                logger.info(chainLink.getId());
            }
            // Every link must have kind 8 or lower. A single link of kind 9 or above rejects the
            // chain.
            if (chainLink.getKind() > 8) {
                return false;
            }

            // A link with attributes must include form 50. Links for which isNullAtrr is true skip
            // this test.
            if (!chainLink.isNullAtrr()) {
                if (!chainLink.hasForm(50)) {
                    return false;
                }
            }
            // Each link is compared with the link before it. Any change in kind or in attributes
            // along the chain rejects it.
            if (preLink != null) {
                if (!preLink.isSameKind(chainLink) || !preLink.isSameAttr(chainLink)) {
                    return false;
                }
            }
            preLink = chainLink;
        }
        RdNodeElement sNode = null;
        RdNodeElement eNode = null;
        // For a one-link chain, sNode and eNode are simply that link's start and end. For longer
        // chains, each end is the outer node of the end link, meaning the node it does not share
        // with its neighbour. Example: links L0, L1, L2, where L0 meets L1 at node p. sNode is the
        // end of L0 that is not p.
        if (roadChain.size() == 1) {
            sNode = roadChain.get(0).getStartNode();
            eNode = roadChain.get(0).getEndNode();
        } else {
            RdNodeElement jointNode1 = roadChain.get(0).getJointPoint(roadChain.get(1));
            RdNodeElement jointNode2 = roadChain.get(roadChain.size() - 1).getJointPoint(roadChain.get(roadChain.size() - 2));
            if (roadChain.get(0).getStartNode().equals(jointNode1)) {
                sNode = roadChain.get(0).getEndNode();
            } else {
                sNode = roadChain.get(0).getStartNode();
            }
            if (roadChain.get(roadChain.size() - 1).getStartNode().equals(jointNode2)) {
                eNode = roadChain.get(roadChain.size() - 1).getEndNode();
            } else {
                eNode = roadChain.get(roadChain.size() - 1).getStartNode();
            }
        }
        // checkInOutLinks prunes this set in place and requires exactly one survivor. That
        // survivor becomes inLink1, taken at index 0 after copying to a list.
        ObjectOpenHashSet<RdLinkElement> InLinks = PathSearcher.getLinkOfEntryLinks(sNode, roadChain.get(0));
        if (!checkInOutLinks(InLinks)) {
            return false;
        }
        ArrayList<RdLinkElement> inLinksList = new ArrayList<RdLinkElement>();
        inLinksList.addAll(InLinks);
        RdLinkElement inLink1 = inLinksList.get(0);

        // The exits reached from inLink1 at sNode include the chain's own first link. That link is
        // removed before the single-survivor test, so outLink1 is the one other way out.
        ObjectOpenHashSet<RdLinkElement> outLinks = PathSearcher.getLinkOfExitLinks(inLink1, sNode);
        outLinks.remove(roadChain.get(0));
        if (!checkInOutLinks(outLinks)) {
            return false;
        }
        ArrayList<RdLinkElement> outLinksList = new ArrayList<RdLinkElement>();
        outLinksList.addAll(outLinks);
        RdLinkElement outLink1 = outLinksList.get(0);
        // At eNode the chain's last link is the incoming link, and exactly one pruned exit must
        // remain. That exit is outLink2.
        ObjectOpenHashSet<RdLinkElement> eoutLinks = PathSearcher.getLinkOfExitLinks(roadChain.get(roadChain.size() - 1), eNode);

        if (!checkInOutLinks(eoutLinks)) {
            return false;
        }
        ArrayList<RdLinkElement> eoutLinksList = new ArrayList<RdLinkElement>();
        eoutLinksList.addAll(eoutLinks);
        RdLinkElement outLink2 = eoutLinksList.get(0);

        // Entries into eNode toward outLink2 include the chain's last link, which is removed. The
        // remaining entry must be unique and becomes intLink2.
        ObjectOpenHashSet<RdLinkElement> eintLinks = PathSearcher.getLinkOfEntryLinks(eNode, outLink2);
        eintLinks.remove(roadChain.get(roadChain.size() - 1));
        if (!checkInOutLinks(eintLinks)) {
            return false;
        }
        ArrayList<RdLinkElement> einLinksList = new ArrayList<RdLinkElement>();
        einLinksList.addAll(eintLinks);
        RdLinkElement intLink2 = einLinksList.get(0);

        // The pairing is crossed on purpose in the calls below: outLink2 is stored as OutLink1 and
        // outLink1 as OutLink2. The result is then judged by isValid2 rather than isValid.
        HTypeUturn hTypeUturn = new HTypeUturn();
        hTypeUturn.setSnode(sNode);
        hTypeUturn.setEnode(eNode);
        hTypeUturn.setInLink1(inLink1);
        hTypeUturn.setOutLink1(outLink2);
        hTypeUturn.setInLink2(intLink2);
        hTypeUturn.setOutLink2(outLink1);
        hTypeUturn.setRoadChain(roadChain);
        if (hTypeUturn.isValid2()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 检查为调头口的进入线或退出线
     *
     * @param links
     * @return
     */
    public boolean checkInOutLinks(ObjectOpenHashSet<RdLinkElement> links) {
        // A null set fails straight away. Otherwise the pruning removes links from the caller's
        // own set, so after this call the caller sees only the surviving links.
        if (links == null) {
            return false;
        }
        ObjectIterator<RdLinkElement> inLinkIter = links.iterator();
        while (inLinkIter.hasNext()) {
            RdLinkElement inLink = inLinkIter.next();
            // A link is dropped if it has kind 7 with form 34, kind 9 with form 34, or form 35 of
            // any kind.
            if ((inLink.getKind() == 7 && inLink.hasForm(34)) || (inLink.getKind() == 9 && inLink.hasForm(34)) || inLink.hasForm(35)) {
                inLinkIter.remove();
            }
        }
        // The result is true only when exactly one link survives. Example: three links, one of
        // kind 9 with form 34 and one with form 35, leave one link, so the result is true.
        if (links.size() != 1) {
            return false;
        }
        return true;
    }

    public void insertError(RdNodeElement node, String ruleDesc) {
        if (node.getId() == 11735080) {
            logger.info("ss");
        }
        // Each error names the task, the rule and the description, and points to a single RD_NODE
        // object by node id.
        ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
        item.addPartObject("RD_NODE", node.getId());
        // A failed AddException is only logged. The caller is not told and checking continues.
        if (!dbOutput.AddException(item)) {
            logger.error(ruleId + "结果输出失败, in LinkConnectRoadRule01384: " + dbOutput.getErrorMessage());
        }
    }

    /**
     * 5098 80000002
     *
     * @param UturnRoadChains
     * @return
     */

    public boolean checkUturn3DRelation(SequenceLayer<UturnRoadChain> UturnRoadChains) {
        // Pass for codes 80000002 and 80000004. The first chain that fails isValid makes the pass
        // return false, and the chains after it are not examined.
        ObjectListIterator iterator = UturnRoadChains.iterator();
        while (iterator.hasNext()) {
            UturnRoadChain chainList = (UturnRoadChain) iterator.next();
            if (!chainList.isValid()) {
                return false;
            }
            RoadChain roadChain = chainList.getRoadChain();
            String ruleDesc = "";
            // When checkUturn returns true, the chain goes on to the GSC-level test, which writes
            // its own error text. When it returns false, an error is recorded at the chain's start
            // node.
            if (checkUturn(roadChain)) {
                checkUturnZlevel(roadChain, ruleDesc);
            } else {
                ruleDesc = "此处挂接7 级以上（含 7 级）道路,删除调头专用模式图";
                insertError(roadChain.getSnode(), ruleDesc);
            }

        }
        return true;
    }

    /**
     * 5098 80000002
     *
     * @param roadChain
     * @return
     */
    public boolean checkUturn(RoadChain roadChain) {
        // Returns false only when both of the following hold. First, some interior node of the
        // chain touches an outside link of kind 7 or lower. Second, a branch whose out link is the
        // first chain link carries 80000002 or 80000004. Otherwise it returns true.
        Iterator<RdLinkElement> chainIter = roadChain.iterator();
        // flag counts interior nodes where such an outside link was found. It is never reset, so
        // once it becomes positive the branch test runs again at every later interior end node.
        int flag = 0;
        boolean isRemain = true;
        if (roadChain.getSnode().getId() == 37089735) {
            logger.info("t3");
        }
        while (chainIter.hasNext()) {
            RdLinkElement chainLink = chainIter.next();
            RdNodeElement sNode = chainLink.getStartNode();
            // Chain end nodes are skipped. Only interior nodes are tested for an outside link of
            // kind 7 or lower.
            if (sNode != roadChain.getEnode() && sNode != roadChain.getSnode()) {
                ObjectOpenHashSet<RdLinkElement> Links = sNode.getJointLinks();
                for (Iterator iterator = Links.iterator(); iterator.hasNext(); ) {
                    RdLinkElement link = (RdLinkElement) iterator.next();
                    if (link.getKind() <= 7 && !roadChain.contains(link)) {
                        flag = flag + 1;
                        break;
                    }
                }
            }
            RdNodeElement eNode = chainLink.getEndNode();
            // When a link's end node is one of the chain's end nodes, the branch test is skipped
            // for that link. Any count already made from its start node is kept for later links.
            if (eNode == roadChain.getEnode() || eNode == roadChain.getSnode()) {
                continue;
            } else {
                ObjectOpenHashSet<RdLinkElement> Links = eNode.getJointLinks();
                for (Iterator iterator = Links.iterator(); iterator.hasNext(); ) {
                    RdLinkElement link = (RdLinkElement) iterator.next();
                    if (link.getKind() <= 7 && !roadChain.contains(link)) {
                        flag = flag + 1;
                        break;
                    }
                }
                // The branch test is reached only through an interior end node. A hit found only
                // at a start node is acted on at the next link whose end node is interior.
                if (flag > 0) {
                    RdLinkElement uturnLink = roadChain.get(0);
                    // If the first chain link has no related branches, the method returns true at
                    // once, and the rest of the chain is not scanned.
                    ObjectOpenHashSet<RdBranchElement> branchs = uturnLink.getRelateElements(RdBranchElement.class);
                    if (branchs == null) {
                        return true;
                    }
                    ObjectIterator<RdBranchElement> branchIter = branchs.iterator();
                    while (branchIter.hasNext()) {
                        RdBranchElement branch = branchIter.next();
                        // Only branches whose out link is the first chain link are examined. A
                        // branch with null attributes ends the method with true.
                        if (branch.getOutLink().equals(uturnLink)) {
                            LinkedList<RdBranchElement.RdBranchAttribute> branchAttributes = branch.getAttribute();
                            if (branchAttributes == null) {
                                return true;
                            }
                            Iterator<RdBranchElement.RdBranchAttribute> RdBranchAttributeIter = branchAttributes.iterator();
                            while (RdBranchAttributeIter.hasNext()) {
                                RdBranchElement.RdBranchAttribute rdBranchAttribute = RdBranchAttributeIter.next();
                                String patternCode = rdBranchAttribute.getPatternCode();
                                // A null pattern code is skipped. Finding either code sets
                                // isRemain to false, which makes the method return false for this
                                // branch.
                                if (patternCode != null && (patternCode.equals("80000002") || patternCode.equals("80000004"))) {
                                    isRemain = false;
                                    break;
                                }
                            }
                            if (!isRemain) {
                                return false;
                            }
                        }
                    }

                }
            }
        }
        // Reached when no qualifying branch was found, or when no interior node had an outside
        // link of kind 7 or lower.
        return true;
    }


    /**
     * 5098 80000002
     *
     * @param roadChain
     * @return
     */
    public boolean checkUturnZlevel(RoadChain roadChain, String ruleDesc) {
        // Determines a GSC level z for the chain and whether a crossing partner touches the start
        // node (ut). It then requires 80000002 when z is 1, or 80000004 when z is 0, on a branch
        // whose out link is the first chain link. The boolean result is not used by its caller.
        // Its effect comes only through insertError.
        Iterator<RdLinkElement> chainIter = roadChain.iterator();
        RdNodeElement snode = roadChain.getSnode();
        // These are the links joined at the chain's start node. A GSC partner link found in this
        // set is what sets ut.
        ObjectOpenHashSet<RdLinkElement> links = snode.getJointLinks();
        // Both z and ut start at -1, meaning not found. z becomes 1 or 0, and ut becomes 1.
        int z = -1;
        int ut = -1;
        while (chainIter.hasNext()) {
            RdLinkElement chainLink = chainIter.next();
            // A chain link that has attributes but lacks form 15 ends the check with true, and no
            // error is written.
            if (!chainLink.isNullAtrr() && !chainLink.hasForm(15)) {
                return true;
            }
            ObjectOpenHashSet<RdGscElement> zlevels = chainLink.getRelateElements(RdGscElement.class);
            if (zlevels == null || zlevels.size() == 0) {
                continue;
            }
            // Only links related to more than one GSC element are examined. A link with exactly
            // one GSC element is passed over.
            if (chainLink.getRelatedElementCount(RdGscElement.class) > 1) {
                ObjectIterator<RdGscElement> zlevelIter = zlevels.iterator();
                while (zlevelIter.hasNext()) {
                    RdGscElement zlevel = zlevelIter.next();
                    LinkedList<RdGscElement.RdGscLink> gl = zlevel.getRdGscLinks();
                    Iterator<RdGscElement.RdGscLink> glIter = gl.iterator();
                    while (glIter.hasNext()) {
                        RdGscElement.RdGscLink glink = glIter.next();
                        RdLinkElement roadlink = glink.getRdLinkElement();
                        if (roadlink == null) continue;
                        // z takes the level of the chain link's own entry. If several GSC elements
                        // list the link, the last one read wins.
                        if (roadlink.equals(chainLink) && glink.getZlevel() == 1) {
                            z = 1;
                        }
                        if (roadlink.equals(chainLink) && glink.getZlevel() == 0) {
                            z = 0;
                        }
                        // Any other link in the same GSC element that is also joined at the start
                        // node sets ut to 1.
                        if (!roadlink.equals(chainLink)) {//判断调头口 退出线是否跨层
                            for (Iterator iterator = links.iterator(); iterator.hasNext(); ) {
                                RdLinkElement link = (RdLinkElement) iterator.next();
                                if (roadlink.equals(link)) {
                                    ut = 1;
                                }
                            }
                        }
                    }
                    // Scanning stops as soon as both values are known. The two breaks leave the
                    // GSC loop first and then the chain loop.
                    if (z != -1 && ut != -1) {
                        break;
                    }
                }
                if (z != -1 && ut != -1) {
                    break;
                }
            }
        }
        // No level found means nothing to check. The z=1/ut=1 and z=0/ut=1 cases follow. Any other
        // combination, such as ut still at -1, falls through to true without an error.
        if (z == -1) {
            return true;
        } else if (z == 1 && ut == 1) {
            ruleDesc = "以该link为退出线的调头模式图添加错误，应为80000002";
            RdLinkElement uturnLink = roadChain.get(0);
            ObjectOpenHashSet<RdBranchElement> branchs = uturnLink.getRelateElements(RdBranchElement.class);
            // With no branches related to the first link, the check passes silently.
            if (branchs == null) {
                return true;
            }
            ObjectIterator<RdBranchElement> branchIter = branchs.iterator();
            while (branchIter.hasNext()) {
                RdBranchElement branch = branchIter.next();
                if (branch.getOutLink().equals(uturnLink)) {
                    LinkedList<RdBranchElement.RdBranchAttribute> branchAttributes = branch.getAttribute();
                    // A matching branch without attributes is an error. Otherwise one attribute
                    // with 80000002 on any matching branch passes. If no such code is found,
                    // including when no branch has this out link, an error follows after the loop.
                    if (branchAttributes == null) {
                        insertError(roadChain.getSnode(), ruleDesc);
                        return false;
                    }
                    Iterator<RdBranchElement.RdBranchAttribute> RdBranchAttributeIter = branchAttributes.iterator();
                    while (RdBranchAttributeIter.hasNext()) {
                        RdBranchElement.RdBranchAttribute rdBranchAttribute = RdBranchAttributeIter.next();
                        String patternCode = rdBranchAttribute.getPatternCode();
                        if (patternCode != null && patternCode.equals("80000002")) {
                            return true;
                        }
                    }
                }
            }
            insertError(roadChain.getSnode(), ruleDesc);
            return false;

        } else if (z == 0 && ut == 1) {
            ruleDesc = "以该link为退出线的调头模式图添加错误，应为80000004";
            RdLinkElement uturnLink = roadChain.get(0);
            ObjectOpenHashSet<RdBranchElement> branchs = uturnLink.getRelateElements(RdBranchElement.class);
            if (branchs == null) {
                return true;
            }
            ObjectIterator<RdBranchElement> branchIter = branchs.iterator();
            while (branchIter.hasNext()) {
                RdBranchElement branch = branchIter.next();
                if (branch.getOutLink().equals(uturnLink)) {
                    LinkedList<RdBranchElement.RdBranchAttribute> branchAttributes = branch.getAttribute();
                    // This mirrors the 80000002 case, except that an empty attribute list is also
                    // an error and the required code is 80000004.
                    if (branchAttributes == null || branchAttributes.size() == 0) {
                        insertError(roadChain.getSnode(), ruleDesc);
                        return false;
                    }
                    Iterator<RdBranchElement.RdBranchAttribute> RdBranchAttributeIter = branchAttributes.iterator();
                    while (RdBranchAttributeIter.hasNext()) {
                        RdBranchElement.RdBranchAttribute rdBranchAttribute = RdBranchAttributeIter.next();
                        String patternCode = rdBranchAttribute.getPatternCode();
                        if (patternCode != null && patternCode.equals("80000004")) {
                            return true;
                        }
                    }
                }
            }
            insertError(roadChain.getSnode(), ruleDesc);
            return false;
        }
        return true;
    }


    /**
     * 检查3D专用模式图与80000001的关系
     *
     * @param UturnRoadChains
     * @return
     */

    public boolean checkUturnMultiDigi(Layer<RdCrossElement> crossLayer, SequenceLayer<UturnRoadChain> UturnRoadChains) {

        // Pass for code 80000001. As in the first pass, an invalid chain returns false and ends
        // the scan.
        ObjectListIterator iterator = UturnRoadChains.iterator();
        while (iterator.hasNext()) {
            UturnRoadChain chainList = (UturnRoadChain) iterator.next();
            if (!chainList.isValid()) {
                return false;
            }

            RoadChain roadChain = chainList.getRoadChain();
            RdLinkElement chainLink = roadChain.get(0);
            // Only chains whose first link carries form 50 are checked.
            if (!chainLink.hasForm(50)) {
                continue;
            }

            RdNodeElement sNode = roadChain.getSnode();
            RdNodeElement eNode = roadChain.getEnode();
            // Both chain end nodes must each have exactly three related links.
            if (sNode.getRelatedElementCount(RdLinkElement.class) == 3 && eNode.getRelatedElementCount(RdLinkElement.class) == 3) {
                int zlevel = 0;
                Iterator<RdLinkElement> chainlinkIter = roadChain.iterator();
                while (chainlinkIter.hasNext()) {
                    RdLinkElement link = chainlinkIter.next();
                    ObjectOpenHashSet<RdGscElement> zlevels = link.getRelateElements(RdGscElement.class);
                    if (zlevels != null && zlevels.size() != 0) {
                        zlevel++;
                    }

                }
                //如果调头路中包含挂接的立体交叉,不用检查
                if (zlevel == 0) {
                    // The chain is checked from sNode to eNode. When its first link has direct 0
                    // or 1, it is checked again with the ends swapped, so both start points are
                    // judged.
                    check80000001(sNode, eNode, roadChain);
                    if (roadChain.get(0).getDirect() == 1 || roadChain.get(0).getDirect() == 0) {

                        check80000001(eNode, sNode, roadChain);
                    }
                }

            }

        }

        return true;
    }

    /**
     * Decides whether the cross nearest to sNode suits code 80000003. It requires a single entry
     * into sNode and a single exit from eNode, ignoring links with form 35. It then gathers nearby
     * nodes on each side, picks the closest shared cross, and tests the link counts at that
     * cross's nodes.
     */
    public boolean hasValidCross2(RdNodeElement sNode, RdNodeElement eNode) {
        ObjectOpenHashSet<RdLinkElement> inlinks = PathSearcher.getNodeOfEntryLinks(sNode);
        ObjectIterator<RdLinkElement> inlinksIter = inlinks.iterator();
        RdLinkElement inlink;
        RdLinkElement slink = null;
        while (inlinksIter.hasNext()) {
            inlink = inlinksIter.next();
            if (inlink.hasForm(35)) {

                inlinksIter.remove();
            }
        }
        // The entry side must resolve to exactly one link once form-35 links are removed. Zero
        // entries, or two or more, give false.
        if (inlinks.size() != 1) {
            return false;
        }
        slink = (RdLinkElement) inlinks.toArray()[0];
        HashSet<RdNodeElement> nodeset1;
        // The entry side uses LinkConnectRoadRule01355.getRoadChain with scope 60. The exit side
        // uses getRoadChainByReverse with scope 120.
        nodeset1 = LinkConnectRoadRule01355.getRoadChain(null, slink, sNode, 60);
        ObjectOpenHashSet<RdLinkElement> outlinks = PathSearcher.getNodeOfExitLinks(eNode);
        ObjectIterator<RdLinkElement> outlinksIter = outlinks.iterator();
        RdLinkElement outlink;
        RdLinkElement eslink = null;
        while (outlinksIter.hasNext()) {
            outlink = outlinksIter.next();
            if (outlink.hasForm(35)) {

                outlinksIter.remove();
            }
        }
        if (outlinks.size() != 1) {
            return false;
        }
        eslink = (RdLinkElement) outlinks.toArray()[0];
        HashSet<RdNodeElement> nodeset2 = LinkConnectRoadRule01355.getRoadChainByReverse(null, eslink, eNode, 120);
        Iterator<RdNodeElement> inNodeIter = nodeset1.iterator();
        RdNodeElement node1;
        RdNodeElement node2;
        RdCrossElement cross = null;
        // dist starts at 1000.0, so only node pairs closer to sNode than that, measured by
        // NaviGeomHelper.distance, can choose a cross.
        double dist = 1000.0;
        Point x2;
        double dist1 = 0;
        Point x1 = (Point) sNode.geometry();

        while (inNodeIter.hasNext()) {
            dist1 = 0;
            node1 = inNodeIter.next();
            x2 = (Point) node1.geometry();
            // 判断node1是不是关联了cross，如果node1不存在关联的cross，continue
            if (node1.getRelatedElementCount(RdCrossElement.class) == 0) {
                continue;
            }
            Iterator<RdNodeElement> outNodeIter = nodeset2.iterator();
            while (outNodeIter.hasNext()) {
                node2 = outNodeIter.next();
                // 判断node2是不是关联了cross，如果node2不存在关联的cross，continue
                if (node2.getRelatedElementCount(RdCrossElement.class) == 0) {
                    continue;
                }
                ObjectOpenHashSet<RdCrossElement> cross1 = node1.getCross();
                ObjectOpenHashSet<RdCrossElement> cross2 = node2.getCross();
                // A pair counts only when both nodes belong to the same set of crosses. For a
                // nearer pair, cross is set to the last element read from that set.
                if (cross1.equals(cross2)) {
                    dist1 = NaviGeomHelper.distance(x1, x2);
                    ObjectIterator<RdCrossElement> rdCrossIter = cross1.iterator();
                    // The distance is measured from sNode to node1 only, so each node1 keeps its
                    // distance whatever node2 it is paired with.
                    if (dist1 < dist) {
                        dist = dist1;
                        while (rdCrossIter.hasNext()) {
                            cross = rdCrossIter.next();
                        }
                    }
                }
            }
        }
        if (cross != null) {
            ObjectOpenHashSet<RdNodeElement> nodes = cross.getCrossNodes();
            ObjectIterator<RdNodeElement> nodeIter = nodes.iterator();
            byte crossnodenum = cross.getNodeCount();
            RdNodeElement node;
            // A cross made of one node is rejected.
            if (crossnodenum == 1) {
                return false;
            }
            boolean linknum = true;
            while (nodeIter.hasNext()) {
                node = nodeIter.next();
                ObjectOpenHashSet<RdGscElement> zlevels = node.getRelateElements(RdGscElement.class);
                // Nodes with a non-null GSC relation set are skipped, as are nodes with exactly
                // two joint links.
                if (zlevels != null) {
                    continue;
                }
                ObjectOpenHashSet<RdLinkElement> links = node.getJointLinks();
                if (links.size() == 2) {
                    continue;
                }
                // For crosses of four or more nodes, a node with three joint links must have at
                // least one of form 34, 37 or 38. Example: links of forms 0, 0, 0 give false. A
                // link with form 37 among them keeps the node acceptable.
                if (crossnodenum >= 4) {
                    if (links.size() == 3) {
                        byte num = 0;
                        ObjectIterator<RdLinkElement> linkIter = links.iterator();
                        while (linkIter.hasNext()) {
                            RdLinkElement link = linkIter.next();
                            if (link.hasForm(34) || link.hasForm(37) || link.hasForm(38)) {
                                num++;
                            }
                        }
                        if (num == 0) {
                            linknum = false;
                        }


                    }

                } else if (links.size() < 4) {
                    // For crosses of two or three nodes, every node still under test must have at
                    // least four joint links.
                    linknum = false;
                }
                // A node with fewer than two joint links fails for any cross size.
                if (links.size() < 2) {
                    linknum = false;
                }
            }
            // The result stays true only if every node tested passed. Without a cross the result
            // is false.
            return linknum;
        }

        return false;

    }


    /**
     * 检查80000001
     *
     * @param sNode
     * @param eNode
     * @return
     */

    public int hasValidCross(RdNodeElement sNode, RdNodeElement eNode) {
        // Returns 3, 2 or 0 for check80000001. The first entry link into sNode with
        // multi-digitized 1 and kind other than 8 seeds the entry side. The same rule applied to
        // the exits of eNode seeds the exit side. If either link is missing, the result is 0.
        ObjectOpenHashSet<RdLinkElement> inlinks = PathSearcher.getNodeOfEntryLinks(sNode);
        ObjectIterator<RdLinkElement> inlinksIter = inlinks.iterator();
        RdLinkElement inlink;
        RdLinkElement slink = null;
        while (inlinksIter.hasNext()) {
            inlink = inlinksIter.next();
            if ((inlink.getMultiDigitized() == 1) && inlink.getKind() != 8) {
                slink = inlink;
                break;
            }
        }
        if (slink == null) {
            return 0;
        }
        HashSet<RdNodeElement> nodeset1;
        // The node sets come from LinkConnectRoadRule01355 with scope 10 on the entry side and 20
        // on the exit side.
        nodeset1 = LinkConnectRoadRule01355.getRoadChain(null, slink, sNode, 10);
        ObjectOpenHashSet<RdLinkElement> outlinks = PathSearcher.getNodeOfExitLinks(eNode);
        ObjectIterator<RdLinkElement> outlinksIter = outlinks.iterator();
        RdLinkElement outlink;
        RdLinkElement eslink = null;
        while (outlinksIter.hasNext()) {
            outlink = outlinksIter.next();
            if ((outlink.getMultiDigitized() == 1) && outlink.getKind() != 8) {
                eslink = outlink;
                break;
            }
        }
        if (eslink == null) {
            return 0;
        }
        HashSet<RdNodeElement> nodeset2 = LinkConnectRoadRule01355.getRoadChainByReverse(null, eslink, eNode, 20);
        Iterator<RdNodeElement> inNodeIter = nodeset1.iterator();
        RdNodeElement node1;
        RdNodeElement node2;
        while (inNodeIter.hasNext()) {

            node1 = inNodeIter.next();
            // 判断node1是不是关联了cross，如果node1不存在关联的cross，continue
            if (node1.getRelatedElementCount(RdCrossElement.class) == 0) {
                continue;
            }
            Iterator<RdNodeElement> outNodeIter = nodeset2.iterator();
            while (outNodeIter.hasNext()) {

                node2 = outNodeIter.next();
                // 判断node2是不是关联了cross，如果node2不存在关联的cross，continue
                if (node2.getRelatedElementCount(RdCrossElement.class) == 0) {
                    continue;
                }
                ObjectOpenHashSet<RdCrossElement> cross1 = node1.getCross();
                ObjectOpenHashSet<RdCrossElement> cross2 = node2.getCross();
                // The first node pair with equal cross sets decides the result. There is no
                // distance ranking here, unlike in hasValidCrossadd.
                if (cross1.equals(cross2)) {
                    ObjectIterator<RdCrossElement> rdCrossIter = cross1.iterator();
                    RdCrossElement cross = null;
                    while (rdCrossIter.hasNext()) {
                        cross = rdCrossIter.next();
                    }

                    // Joint links of kind 10 are removed before counting. More than four remaining
                    // links gives 3, and four or fewer gives 2. Example: six joint links, one of
                    // kind 10, leave five, so the result is 3.
                    ObjectOpenHashSet<RdLinkElement> crossJointLink = cross.getJointLinks2();
                    for (Iterator iterator = crossJointLink.iterator(); iterator.hasNext(); ) {
                        RdLinkElement JointLink = (RdLinkElement) iterator.next();
                        if (JointLink.getKind() == 10) {
                            iterator.remove();
                        }
                    }
                    if (crossJointLink.size() > 4) {
                        return 3;
                    } else if (crossJointLink.size() <= 4) {
                        return 2;
                    } else {
                        return 0;
                    }

                }
            }
        }
        return 0;

    }

    /**
     * Collects node candidates near rdLink using a depth-first search limited by a RoadChainFilter
     * length of outLinkSearchScope. hasValidCrossadd uses it with scope 60.
     */
    public static HashSet<RdNodeElement> getRoadChain(SearchFilter filter, RdLinkElement rdLink, RdNodeElement rdNode,
                                                      int outLinkSearchScope) {

        RoadChainFilter roadChainFliter = new RoadChainFilter();
        roadChainFliter.setNext(filter);
        roadChainFliter.setLengh(outLinkSearchScope);
        PathSearcher searcher = new PathSearcher();
        searcher.registerFilter(roadChainFliter);
        ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
        // Each found chain starts with rdLink itself. That link is skipped below by an identity
        // check against chain.get(0).
        searcher.deepthFirstSearch(rdLink, rdNode, chainList);
        HashSet<RdNodeElement> nodeList = new HashSet<RdNodeElement>();
        ObjectListIterator iterator = chainList.iterator();
        while (iterator.hasNext()) {
            RoadChain chain = (RoadChain) iterator.next();
            RdNodeElement sNode = rdNode;
            Iterator<RdLinkElement> rdLinkIter = chain.iterator();
            double len = 0;
            while (rdLinkIter.hasNext()) {
                RdLinkElement linkElement = rdLinkIter.next();
                // Lengths add up along each chain from the second link onward. Up to a total of 10
                // units only one end of each link is added, chosen by comparing its start node
                // with the tracked node. Past 10, both ends are added. The 10 is fixed and does
                // not follow outLinkSearchScope.
                if (linkElement != chain.get(0)) {
                    len = len + linkElement.getLength();
                    // Example: later links of length 4, 5 and 3 give totals of 4, 9 and 12. The
                    // first two links add one node each, and the third adds both of its ends.
                    if (len <= 10) {
                        if (linkElement.getStartNode() != sNode) {
                            nodeList.add(linkElement.getStartNode());
                            sNode = linkElement.getEndNode();
                        } else {
                            nodeList.add(linkElement.getEndNode());
                            sNode = linkElement.getStartNode();
                        }
                    } else {
                        nodeList.add(linkElement.getStartNode());
                        nodeList.add(linkElement.getEndNode());
                    }
                }
            }
        }
        // Both ends of rdLink are removed, so they never appear in the result even if reached
        // again by another chain.
        nodeList.remove(rdLink.getStartNode());
        nodeList.remove(rdLink.getEndNode());
        return nodeList;
    }

    /**
     * Mirrors getRoadChain, but searches against link direction through deepthFirstSearchByAdverse
     * and uses a fixed single-end limit of 20 length units. hasValidCrossadd uses it with scope
     * 120.
     */
    public static HashSet<RdNodeElement> getRoadChainByReverse(SearchFilter filter, RdLinkElement rdLink, RdNodeElement rdNode,
                                                               int inLinkSreachScope) {

        RoadChainFilter roadChainFliter = new RoadChainFilter();
        roadChainFliter.setNext(filter);
        roadChainFliter.setLengh(inLinkSreachScope);
        PathSearcher searcher = new PathSearcher();
        searcher.registerFilter(roadChainFliter);
        ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
        searcher.deepthFirstSearchByAdverse(rdLink, rdNode, chainList);
        HashSet<RdNodeElement> nodeList = new HashSet<RdNodeElement>();
        ObjectListIterator iterator = chainList.iterator();
        while (iterator.hasNext()) {
            RoadChain chain = (RoadChain) iterator.next();
            RdNodeElement sNode = rdNode;
            Iterator<RdLinkElement> rdLinkIter = chain.iterator();
            double len = 0;
            while (rdLinkIter.hasNext()) {
                RdLinkElement linkElement = rdLinkIter.next();
                if (linkElement != chain.get(0)) {
                    len = len + linkElement.getLength();
                    // Example: later links of length 15 and 8 give totals of 15 and 23. The first
                    // adds one node, and the second adds both of its ends.
                    if (len <= 20) {
                        if (linkElement.getStartNode() != sNode) {
                            nodeList.add(linkElement.getStartNode());
                            sNode = linkElement.getEndNode();
                        } else {
                            nodeList.add(linkElement.getEndNode());
                            sNode = linkElement.getStartNode();
                        }
                    } else {
                        nodeList.add(linkElement.getStartNode());
                        nodeList.add(linkElement.getEndNode());
                    }
                }
            }
        }
        nodeList.remove(rdLink.getStartNode());
        nodeList.remove(rdLink.getEndNode());
        return nodeList;
    }

    /**
     * 检查80000001
     *
     * @param sNode
     * @param eNode
     * @return
     */

    public int hasValidCrossadd(RdNodeElement sNode, RdNodeElement eNode) {
        // Returns 1 (80000001 expected) or 2 (80000001 not expected). It can also return 0, when
        // no qualifying entry link exists at sNode. That 0 leads check80000001add to do nothing.
        ObjectOpenHashSet<RdLinkElement> inlinks = PathSearcher.getNodeOfEntryLinks(sNode);
        ObjectIterator<RdLinkElement> inlinksIter = inlinks.iterator();
        RdLinkElement inlink;
        RdLinkElement slink = null;
        while (inlinksIter.hasNext()) {
            inlink = inlinksIter.next();
            if ((inlink.getMultiDigitized() == 1) && inlink.getKind() != 8) {
                slink = inlink;
                break;
            }
        }
        if (slink == null) {
            return 0;
        }
        HashSet<RdNodeElement> nodeset1;
        nodeset1 = getRoadChain(null, slink, sNode, 60);
        ObjectOpenHashSet<RdLinkElement> outlinks = PathSearcher.getNodeOfExitLinks(eNode);
        ObjectIterator<RdLinkElement> outlinksIter = outlinks.iterator();
        RdLinkElement outlink;
        RdLinkElement eslink = null;
        while (outlinksIter.hasNext()) {
            outlink = outlinksIter.next();
            if ((outlink.getMultiDigitized() == 1) && outlink.getKind() != 8) {
                eslink = outlink;
                break;
            }
        }
        // A missing qualifying exit link at eNode returns 2, not 0, so an existing 80000001 would
        // be reported for deletion.
        if (eslink == null) {
            return 2;
        }
        HashSet<RdNodeElement> nodeset2 = getRoadChainByReverse(null, eslink, eNode, 120);
        Iterator<RdNodeElement> inNodeIter = nodeset1.iterator();
        RdNodeElement node1;
        RdNodeElement node2;
        // flag starts at 1. Only the four-link case below can lower it to 2.
        int flag = 1;


        RdCrossElement cross = null;
        double dist = 1000.0;
        Point x2;
        double dist1 = 0;
        Point x1 = (Point) sNode.geometry();
        while (inNodeIter.hasNext()) {
            dist1 = 0;
            node1 = inNodeIter.next();
            x2 = (Point) node1.geometry();
            // 判断node1是不是等于snode或ENODE
            if (node1 == sNode || node1 == eNode) {
                continue;
            }
            // 判断node1是不是关联了cross，如果node1不存在关联的cross，continue
            if (node1.getRelatedElementCount(RdCrossElement.class) == 0) {
                continue;
            }
            Iterator<RdNodeElement> outNodeIter = nodeset2.iterator();
            while (outNodeIter.hasNext()) {
                node2 = outNodeIter.next();
                // 判断node2是不是等于ENODE或SNODE
                if (node2 == eNode || node2 == sNode) {
                    continue;
                }
                // 判断node2是不是关联了cross，如果node2不存在关联的cross，continue
                if (node2.getRelatedElementCount(RdCrossElement.class) == 0) {
                    continue;
                }
                ObjectOpenHashSet<RdCrossElement> cross1 = node1.getCross();
                ObjectOpenHashSet<RdCrossElement> cross2 = node2.getCross();
                if (cross1.equals(cross2)) {
                    dist1 = NaviGeomHelper.distance(x1, x2);
                    ObjectIterator<RdCrossElement> rdCrossIter = cross1.iterator();
                    // Among qualifying pairs, the cross of the pair whose node1 lies closest to
                    // sNode, and within 1000.0, is kept.
                    if (dist1 < dist) {
                        dist = dist1;
                        while (rdCrossIter.hasNext()) {
                            cross = rdCrossIter.next();
                        }
                    }
                }
            }
        }
        if (cross != null) {
            ObjectOpenHashSet<RdLinkElement> crossJointLink = cross.getJointLinks2();
            for (Iterator iterator = crossJointLink.iterator(); iterator.hasNext(); ) {
                RdLinkElement JointLink = (RdLinkElement) iterator.next();
                if (JointLink.getKind() == 10) {
                    iterator.remove();
                }
            }

            // Joint links are counted after removing kind 10. Example: five or more give 1.
            if (crossJointLink.size() > 4) {
                return flag;
            } else if (crossJointLink.size() == 4) {
                // With exactly four, a cross without inner links gives 2. Otherwise any inner link
                // with form 35 gives 2, and none gives 1.
                ObjectOpenHashSet<RdLinkElement> links2 = cross.getInnerLinkSet();
                if (links2 == null || links2.size() == 0) {
                    return 2;
                }
                ObjectIterator<RdLinkElement> linkIter2 = links2.iterator();
                while (linkIter2.hasNext()) {
                    RdLinkElement link = linkIter2.next();
                    if (link.hasForm(35)) {
                        flag = 2;
                    }
                }
                return flag;
            } else if (crossJointLink.size() == 3) {
                // With exactly three, inner links present gives 1, and no inner links gives 2.
                ObjectOpenHashSet<RdLinkElement> links2 = cross.getInnerLinkSet();
                if (links2 == null || links2.size() == 0) {
                    ;
                } else {
                    return flag;
                }
                return 2;
            }
        }
        // Two or fewer joint links, or no chosen cross, give 2.
        return 2;
    }

    /**
     * 5098 80000003
     *
     * @return
     */

    public boolean checkUturnCrossZlevel(Layer<RdCrossElement> crossLayer, SequenceLayer<UturnRoadChain> UturnRoadChains) {
        // Pass for code 80000003. As before, an invalid chain returns false and ends the scan.
        ObjectListIterator iterator = UturnRoadChains.iterator();
        while (iterator.hasNext()) {
            UturnRoadChain chainList = (UturnRoadChain) iterator.next();
            if (!chainList.isValid()) {
                return false;
            }
            RoadChain roadChain = chainList.getRoadChain();
            Iterator<RdLinkElement> chianIter = roadChain.iterator();
            boolean hasZlevel = false;
            while (chianIter.hasNext()) {
                RdLinkElement clink = chianIter.next();
                ObjectOpenHashSet<RdGscElement> zlevels = clink.getRelateElements(RdGscElement.class);
                //判断调头口中是否包含立交
                if (clink.getRelatedElementCount(RdGscElement.class) > 1) {
                    // The break only leaves the loop over the current GSC element's links. It is
                    // enough because hasZlevel, once true, stays true.
                    ObjectIterator<RdGscElement> zlevelIter = zlevels.iterator();
                    while (zlevelIter.hasNext()) {
                        RdGscElement zlevel = zlevelIter.next();
                        LinkedList<RdGscElement.RdGscLink> gl = zlevel.getRdGscLinks();
                        Iterator<RdGscElement.RdGscLink> glIter = gl.iterator();
                        while (glIter.hasNext()) {
                            RdGscElement.RdGscLink glink = glIter.next();
                            RdLinkElement rl = glink.getRdLinkElement();
                            // hasZlevel is set when a chain link related to more than one GSC
                            // element appears at level 0 in one of them.
                            if (rl != null && rl.equals(clink) && glink.getZlevel() == 0) {
                                hasZlevel = true;
                                break;
                            }
                        }
                    }
                }
            }
            RdNodeElement sNode = roadChain.getSnode();
            RdNodeElement eNode = roadChain.getEnode();
            // Only chains whose two end nodes each have exactly three related links, and which
            // have such a level-0 crossing, are checked.
            if (sNode.getRelatedElementCount(RdLinkElement.class) == 3 && eNode.getRelatedElementCount(RdLinkElement.class) == 3) {
                if (hasZlevel) {
                    if (sNode.getId() == 72684483) {
                        logger.info("t2");
                    }
                    // The chain is checked from sNode first. It is checked again with the ends
                    // swapped when the first link has direct 0 or 1.
                    check80000003(sNode, eNode, roadChain);
                    RdLinkElement rdLink = roadChain.get(0);
                    if (rdLink.getDirect() == 1 || rdLink.getDirect() == 0) {

                        check80000003(eNode, sNode, roadChain);
                    }

                }

            }

        }
        return true;
    }


    /**
     * 检查80000001
     *
     * @param sNode
     * @param eNode
     */
    public void check80000001(RdNodeElement sNode, RdNodeElement eNode, RoadChain roadChain) {
        if (sNode.getId() == 37089735 || eNode.getId() == 37089735) {
            logger.info("tt");
        }
        // Code 3 means 80000001 must exist on some branch related to sNode. Code 2 means it must
        // not exist. Code 0 hands the decision to the wider search in check80000001add.
        int hasValidCross = hasValidCross(sNode, eNode);

        String ruleDesc = "";
        // Branches without attributes are skipped. One attribute with 80000001 on any branch
        // satisfies the check. With no branches at all, the error is recorded.
        if (hasValidCross == 3) {
            ObjectOpenHashSet<RdBranchElement> branches = sNode.getRelateElements(RdBranchElement.class);
            ruleDesc = "此处应制作调头模式图80000001";
            if (branches == null) {

            } else {
                ObjectIterator<RdBranchElement> branchIter = branches.iterator();
                while (branchIter.hasNext()) {
                    RdBranchElement branch = branchIter.next();
                    LinkedList<RdBranchElement.RdBranchAttribute> attributes = branch.getAttribute();
                    if (attributes == null) {
                        continue;
                    } else {
                        Iterator<RdBranchElement.RdBranchAttribute> attributeI = attributes.iterator();
                        while (attributeI.hasNext()) {
                            RdBranchElement.RdBranchAttribute attribute = attributeI.next();
                            String patternCode = attribute.getPatternCode();
                            if (patternCode != null && patternCode.equals("80000001")) {
                                return;
                            }
                        }
                    }
                }
            }
            insertError(sNode, ruleDesc);
        } else if (hasValidCross == 2) {
            // With no branches nothing is reported. A branch whose attribute list is null ends the
            // search at once. The first 80000001 found is reported once for deletion.
            ObjectOpenHashSet<RdBranchElement> branches = sNode.getRelateElements(RdBranchElement.class);
            ruleDesc = "此处应删除调头模式图80000001";
            if (branches == null) {
                return;
            } else {
                ObjectIterator<RdBranchElement> branchIter = branches.iterator();
                while (branchIter.hasNext()) {
                    RdBranchElement branch = branchIter.next();
                    LinkedList<RdBranchElement.RdBranchAttribute> attributes = branch.getAttribute();
                    if (attributes == null) {
                        return;
                    } else {
                        Iterator<RdBranchElement.RdBranchAttribute> attributeI = attributes.iterator();
                        while (attributeI.hasNext()) {
                            RdBranchElement.RdBranchAttribute attribute = attributeI.next();
                            String patternCode = attribute.getPatternCode();
                            if (patternCode != null && patternCode.equals("80000001")) {
                                insertError(sNode, ruleDesc);
                                return;
                            }
                        }
                    }
                }

            }
        } else {
            // Only code 0 reaches here. It covers the case where no qualifying entry or exit link
            // was found, or where no shared cross was found within the short scopes.
            check80000001add(sNode, eNode, roadChain);
        }
    }

    /**
     * 检查80000001
     *
     * @param sNode
     * @param eNode
     */
    public void check80000001add(RdNodeElement sNode, RdNodeElement eNode, RoadChain roadChain) {
        if (sNode.getId() == 37089735) {
            logger.info("tt1");
        }
        // hasValidCrossadd uses wider scopes and picks the nearest cross. Its 1 and 2 mean the
        // same as 3 and 2 in check80000001. A 0 result writes no error.
        int hasValidCross = hasValidCrossadd(sNode, eNode);
        String ruleDesc = "";
        // This follows the "must exist" rules of check80000001: attribute-less branches are
        // skipped, any 80000001 passes, and otherwise the node is reported.
        if (hasValidCross == 1) {
            ObjectOpenHashSet<RdBranchElement> branches = sNode.getRelateElements(RdBranchElement.class);
            ruleDesc = "此处应制作调头模式图80000001";
            if (branches == null) {

            } else {
                ObjectIterator<RdBranchElement> branchIter = branches.iterator();
                while (branchIter.hasNext()) {
                    RdBranchElement branch = branchIter.next();
                    LinkedList<RdBranchElement.RdBranchAttribute> attributes = branch.getAttribute();
                    if (attributes == null) {
                        continue;
                    } else {
                        Iterator<RdBranchElement.RdBranchAttribute> attributeI = attributes.iterator();
                        while (attributeI.hasNext()) {
                            RdBranchElement.RdBranchAttribute attribute = attributeI.next();
                            String patternCode = attribute.getPatternCode();
                            if (patternCode != null && patternCode.equals("80000001")) {
                                return;
                            }
                        }
                    }
                }
            }
            insertError(sNode, ruleDesc);
        }
        // This follows the "must not exist" rules of check80000001. A null branch set or null
        // attributes end the check silently. The first 80000001 found is reported once.
        if (hasValidCross == 2) {
            ObjectOpenHashSet<RdBranchElement> branches = sNode.getRelateElements(RdBranchElement.class);
            ruleDesc = "此处应删除调头模式图80000001";
            if (branches == null) {
                return;
            } else {
                ObjectIterator<RdBranchElement> branchIter = branches.iterator();
                while (branchIter.hasNext()) {
                    RdBranchElement branch = branchIter.next();
                    LinkedList<RdBranchElement.RdBranchAttribute> attributes = branch.getAttribute();
                    if (attributes == null) {
                        return;
                    } else {
                        Iterator<RdBranchElement.RdBranchAttribute> attributeI = attributes.iterator();
                        while (attributeI.hasNext()) {
                            RdBranchElement.RdBranchAttribute attribute = attributeI.next();
                            String patternCode = attribute.getPatternCode();
                            if (patternCode != null && patternCode.equals("80000001")) {
                                insertError(sNode, ruleDesc);
                                return;
                            }
                        }
                    }
                }

            }
        } else {
            return;
        }
    }


    /**
     * 得到调头口进入线
     *
     * @param sNode
     * @return
     */
    public ObjectOpenHashSet<RdLinkElement> getInLinks(RdNodeElement sNode, RdLinkElement firstlink) {
        // Collects links usable to enter sNode. Two-way links (direct 0 or 1) are included except
        // firstlink. Links with direct 2 are included when sNode is their end node. Links with
        // direct 3 are included when sNode is their start node.
        ObjectOpenHashSet<RdLinkElement> links = new ObjectOpenHashSet<RdLinkElement>();
        ObjectOpenHashSet<RdLinkElement> inlinks = sNode.getJointLinks();
        ObjectIterator<RdLinkElement> linkIter = inlinks.iterator();
        while (linkIter.hasNext()) {
            RdLinkElement link = linkIter.next();
            // firstlink is excluded only in the direct 0/1 branch. A firstlink with direct 2 or 3
            // that meets the node test is still included.
            if ((link.getDirect() == 1 || link.getDirect() == 0)
                    && !link.equals(firstlink)) {
                links.add(link);
            } else if (link.getDirect() == 2
                    && link.getEndNode().getId() == sNode.getId()) {
                links.add(link);
            } else if (link.getDirect() == 3 && link.getStartNode().getId() == sNode.getId()) {
                links.add(link);
            }
        }
        return links;
    }


    /**
     * 得到调头口退出线
     *
     * @param eNode
     * @param lastlink
     * @return
     */
    public ObjectOpenHashSet<RdLinkElement> getOutLinks(RdNodeElement eNode, RdLinkElement lastlink) {
        // Mirror of getInLinks for leaving eNode. Direct 2 links are included when eNode is their
        // start, and direct 3 links when eNode is their end. lastlink is excluded only when it has
        // direct 0 or 1.
        ObjectOpenHashSet<RdLinkElement> links = new ObjectOpenHashSet<RdLinkElement>();
        ObjectOpenHashSet<RdLinkElement> outlinks = eNode.getJointLinks();
        ObjectIterator<RdLinkElement> linkIter = outlinks.iterator();
        while (linkIter.hasNext()) {
            RdLinkElement link = linkIter.next();
            if ((link.getDirect() == 1 || link.getDirect() == 0) && !link.equals(lastlink)) {
                links.add(link);
            } else if (link.getDirect() == 2 && link.getStartNode().getId() == eNode.getId()) {
                links.add(link);
            } else if (link.getDirect() == 3 && link.getEndNode().getId() == eNode.getId()) {
                links.add(link);
            }
        }
        return links;
    }

    /**
     * 检测80000003
     *
     * @param sNode
     * @param eNode
     */
    public void check80000003(RdNodeElement sNode, RdNodeElement eNode, RoadChain roadChain) {
        // When hasValidCross2 is true, whether 80000003 is wanted depends on the links at the
        // chain ends. When it is false, any 80000003 on a branch related to sNode is reported for
        // deletion.
        boolean hasValidCross = hasValidCross2(sNode, eNode);
        String ruleDesc = "";
        if (hasValidCross) {
            ObjectOpenHashSet<RdLinkElement> inlinks = getInLinks(sNode, roadChain.get(0));
            ObjectOpenHashSet<RdLinkElement> outlinks = getOutLinks(eNode, roadChain.getLastLink());
            // flag counts entry links at sNode plus exit links at eNode whose kind is neither 1
            // nor 2. Example: entries of kind 1 and 6 and an exit of kind 2 give flag 1, so
            // 80000003 is wanted.
            int flag = 0;
            if (inlinks != null) {
                ObjectIterator<RdLinkElement> linkIter = inlinks.iterator();
                while (linkIter.hasNext()) {
                    RdLinkElement link = linkIter.next();
                    if (link.getKind() != 1
                            && link.getKind() != 2) {
                        flag += 1;
                    }
                }
            }
            if (outlinks != null) {
                ObjectIterator<RdLinkElement> linkIter = outlinks.iterator();
                while (linkIter.hasNext()) {
                    RdLinkElement link = linkIter.next();
                    if (link.getKind() != 1
                            && link.getKind() != 2) {
                        flag += 1;
                    }
                }
            }
            // Branches related to sNode are searched for 80000003. When flag is positive, finding
            // the code ends the check with no error.
            ObjectOpenHashSet<RdBranchElement> branches = sNode.getRelateElements(RdBranchElement.class);
            ruleDesc = "此处应制作调头模式图80000003";
            if (branches != null) {
                ObjectIterator<RdBranchElement> branchIter = branches.iterator();
                while (branchIter.hasNext()) {
                    RdBranchElement branch = branchIter.next();
                    LinkedList<RdBranchElement.RdBranchAttribute> attributes = branch.getAttribute();
                    if (attributes == null) {
                        continue;
                    } else {
                        Iterator<RdBranchElement.RdBranchAttribute> attributeI = attributes.iterator();
                        while (attributeI.hasNext()) {
                            RdBranchElement.RdBranchAttribute attribute = attributeI.next();
                            String patternCode = attribute.getPatternCode();
                            // When flag is 0, each 80000003 attribute found inserts a deletion
                            // error and the search goes on. Several such attributes therefore
                            // record several errors.
                            if (patternCode != null && patternCode.equals("80000003")) {
                                if (flag > 0) {
                                    return;
                                } else {
                                    ruleDesc = "此处应删除调头模式图80000003";
                                    insertError(sNode, ruleDesc);
                                }
                            }
                        }
                    }
                }
                // Reached with a positive flag only when no branch carried 80000003, so the node
                // is reported as needing the code. When branches are null, the same report is made
                // by the branch that follows.
                if (flag > 0) {
                    insertError(sNode, ruleDesc);
                }
            } else if (flag > 0) {
                insertError(sNode, ruleDesc);
            }
        } else {
            // With no suitable cross, the first 80000003 found on any branch related to sNode is
            // reported once for deletion. Branches without attributes are skipped.
            ObjectOpenHashSet<RdBranchElement> branches = sNode.getRelateElements(RdBranchElement.class);
            ruleDesc = "此处应删除调头模式图80000003";
            if (branches == null) {
            } else {
                ObjectIterator<RdBranchElement> branchIter = branches.iterator();
                while (branchIter.hasNext()) {
                    RdBranchElement branch = branchIter.next();
                    LinkedList<RdBranchElement.RdBranchAttribute> attributes = branch.getAttribute();
                    if (attributes == null) {
                        continue;
                    } else {
                        Iterator<RdBranchElement.RdBranchAttribute> attributeI = attributes.iterator();
                        while (attributeI.hasNext()) {
                            RdBranchElement.RdBranchAttribute attribute = attributeI.next();
                            String patternCode = attribute.getPatternCode();
                            if (patternCode != null && patternCode.equals("80000003")) {
                                insertError(sNode, ruleDesc);
                                return;
                            }
                        }
                    }
                }
            }

        }
    }

}
