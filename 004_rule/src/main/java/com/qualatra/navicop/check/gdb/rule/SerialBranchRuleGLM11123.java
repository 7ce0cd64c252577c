/*
 * Checks how serial branch records are made at each branch entry point, grouping every branch in
 * the branch layer by its in-link and branch node. For each group, runCheck first runs a special
 * serial branch check and then, unless that returned false, a general one. A check either
 * validates existing serial branches against the branch graph from GdbModelHelper, or, when only
 * type-2 branches exist, searches the road network for a layout that should carry a serial branch
 * and reports it as missing. Pattern codes, link kinds and forms, distances between branch points,
 * tollgates and arrow codes are all checked. Findings are written as ErrorItems keyed by the
 * in-link and node, and dbOutput.commit runs once after all groups.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.check.gdb.rule.helper.SerialBranchFilter;
import com.qualatra.navicop.common.geometry.LineString;
import com.qualatra.navicop.common.geometry.tool.NaviGeomHelper;
import com.qualatra.navicop.common.graph.GraphNode;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.RoadGraph;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.GdbModelHelper;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RdTollgateElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;
import com.qualatra.navicop.common.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.LinkedList;

/**
 * 连续分歧检查 GLM11123
 */
public class SerialBranchRuleGLM11123 extends GdbBussiRule {
    /**
     * Upper bound on the summed geometry length of the links between the first and second branch
     * points of a special serial branch. A total equal to or above it is reported, and the message
     * labels the value in meters.
     */
    private float sbranchFirst2SecondPointDis = 300.0f;
    /**
     * Same bound for a general serial branch, measured from the first branch point to the second.
     */
    private float gbranchFirst2SecondPointDis = 200.0f;
    /**
     * Bound for a general serial branch from the second to the third branch point. It is only
     * reached when the Benxian exit at the second point continues in the branch graph.
     */
    private float gbranchSecond2ThirdPointDis = 200.0f;

    /**
     * 检查入口方法
     */
    @Override
	protected boolean runCheck() {

        logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(连续分歧错误检查)执行开始");

        // Each of the three layers must exist; a missing one ends the run with false before any
        // finding is written.
        RoadTheme roadTheme = gdbModel.getRoadTheme();
        if (roadTheme == null) {
            logger.error("获取道路专题层失败");
            return false;
        }

        Layer<RdBranchElement> branchLayer = roadTheme.getBranchLayer();
        if (branchLayer == null) {
            logger.error("获取道路分歧层失败");
            return false;
        }
        // The tollgate layer is only checked for presence. Later tollgate tests use each link's
        // count of related RdTollgateElement objects instead.
        Layer<RdTollgateElement> tollLayer = roadTheme.getTollgateLayer();
        if (tollLayer == null) {
            logger.error("获取收费站图层失败");
            return false;
        }

        Pair<RdLinkElement, RdNodeElement> pair = null;
        // Collects one entry per in-link/node pair, so several branches at the same entry point
        // are checked together once. How duplicate pairs collapse depends on Pair's equality.
        ObjectOpenHashSet<Pair<RdLinkElement, RdNodeElement>> inLinkNode = new ObjectOpenHashSet<Pair<RdLinkElement, RdNodeElement>>();
        ObjectIterator<RdBranchElement> branchIter = branchLayer.iterator();
        RdBranchElement branch = null;
        while (branchIter.hasNext()) {
            branch = branchIter.next();
            pair = new Pair<RdLinkElement, RdNodeElement>(branch.getInLink(), branch.getNode());
            inLinkNode.add(pair);
        }

        // A stop request after collection returns false without ever calling commit.
        if (wantStop()) {
            logger.error("检查任务" + taskName + "---" + ruleId + "检查规则(连续分歧错误检查)被终止");
            return false;
        }

        LinkedList<RdBranchElement> branches = null;
        LinkedList<RdBranchElement> branchesSingle = null;
        ObjectIterator<Pair<RdLinkElement, RdNodeElement>> iter = inLinkNode.iterator();
        // Type code 2 is fetched next to code 3 and later code 4. The code-2 list is checked alone
        // when the other list is empty; otherwise it is appended to that list.
        byte typeSingle = 2;
        // Holds the special-pass result. False means a finding was written, writing failed, or the
        // graph could not be built, and the general pass is then skipped for this pair.
        boolean islog = true;
        while (iter.hasNext()) {
            byte type = 3;
            pair = iter.next();
            if (pair.getFirst().getId() == 711141L) {
                logger.info("");
            }
            branchesSingle = GdbModelHelper.getBranches(pair.getFirst(), pair.getSecond(), typeSingle);
            branches = GdbModelHelper.getBranches(pair.getFirst(), pair.getSecond(), type);
            // With no type-3 branch, a pair that has type-2 branches is searched for a missing
            // special serial branch. A pair with neither is skipped entirely, including the stop
            // check at the end of the loop.
            if (branches == null || branches.size() == 0) {
                if (branchesSingle == null || branchesSingle.size() == 0) {
                    continue;
                }
                islog = checkIsSpecialSerialBranch(branchesSingle);
            } else {
                // The type-2 branches are appended so the branch graph built in
                // checkSpecialSerialBranch includes them as well.
                if (branchesSingle != null) {
                    branches.addAll(branchesSingle);
                }
                islog = checkSpecialSerialBranch(branches);
            }
            if (!islog) {
                continue;
            }
            // The general pass mirrors the special one with type code 4. Its return value is
            // ignored, so its findings never affect other pairs.
            type = 4;
            //获取普通连续分歧 以及 进入点 以及 本线分歧
            if (pair.getFirst().getId() == 711161L) {
                logger.info("");
            }
            branchesSingle = GdbModelHelper.getBranches(pair.getFirst(), pair.getSecond(), typeSingle);
            branches = GdbModelHelper.getBranches(pair.getFirst(), pair.getSecond(), type);
            if (branches == null || branches.size() == 0) {
                if (branchesSingle == null || branchesSingle.size() == 0) {
                    continue;
                }
                checkIsGeneralSerialBranch(branchesSingle);
            } else {
                if (branchesSingle != null) {
                    branches.addAll(branchesSingle);
                }
                checkGeneralSerialBranch(branches);
            }
            // Stop requests are honoured once per pair that reaches this point.
            if (wantStop()) {
                logger.error("检查任务" + taskName + "---" + ruleId + "检查规则(连续分歧错误检查)被终止");
                return false;
            }
        }
        // A failing commit makes the whole run return false, even though findings were already
        // added.
        if (!dbOutput.commit()) {
            logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
            return false;
        }
        logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(连续分歧错误检查)执行完成");
        return true;
    }

    /**
     * 检查进入线为本线或则环线的特殊连续分歧，判断作者是否进行特殊连续分歧制作
     */
    private boolean checkIsSpecialSerialBranch(LinkedList<RdBranchElement> branches) {
        // Only the first branch's in-link is examined. The method looks for a layout that needs a
        // special serial branch and reports it; every unmet condition returns true with nothing
        // written.
        RdBranchElement branch = branches.get(0);
        RdLinkElement inLink = branch.getInLink();
        // The in-link qualifies only when it has kind 1 or 2 and either a multi-digitized value of
        // 1, or form 14 without forms 10 and 11.
        byte kind = inLink.getKind();
        //进入线为高速或者城高，MULTIDIGITIZED为多重数字化或者为环线，且没有IC、JCT
        if ((kind == 1 || kind == 2)
                //MULTIDIGITIZED属性为多重数字化
                && (inLink.getMultiDigitized() == 1
                //或者为环线，且没有IC、JCT
                || (inLink.hasForm(14) && !inLink.hasForm(10) && !inLink.hasForm(11)))) {
            //判断是否满足特殊连续分歧N1N2N3组合的条件
            RdLinkElement outLink1 = null;
            RdBranchElement branch1 = null;
            // The first branch in list order whose out-link has any of forms 10 to 13 supplies the
            // starting exit and node.
            for (RdBranchElement branchtmp : branches) {
                RdLinkElement outLinktmp = branchtmp.getOutLink();
                if (outLinktmp.hasForm(10) || outLinktmp.hasForm(11) || outLinktmp.hasForm(12) || outLinktmp.hasForm(13)) {
                    outLink1 = outLinktmp;
                    branch1 = branchtmp;
                    break;
                }
            }
            if (outLink1 == null) {
                return true;
            }
            // The search length of 300 is set here directly, so changing
            // sbranchFirst2SecondPointDis does not change this search.
            SerialBranchFilter serialFilter = new SerialBranchFilter();//分歧搜索过滤器，限定长度
            serialFilter.setLengh(300.0);
            PathSearcher ps = new PathSearcher(serialFilter);

            RdNodeElement nodetmp = null;
            RdNodeElement node1 = null;
            node1 = branch1.getNode();
            // nodetmp becomes the end of outLink1 away from the branch node, so the search runs
            // forward from the first branch point.
            if (node1 == outLink1.getEndNode()) {
                nodetmp = outLink1.getStartNode();
            } else {
                nodetmp = outLink1.getEndNode();
            }
            //以退出线为起始线做深度优先搜索
            ObjectArrayList<RoadChain> chainList1 = new ObjectArrayList<>();
            ps.deepthFirstSearch(outLink1, nodetmp, chainList1);
            // Anything other than exactly one chain gives no single continuation to judge.
            if (chainList1 == null || chainList1.size() != 1) {
                return true;
            }
            LinkedList<RdLinkElement> list = chainList1.get(0).getLinks();
            // A one-link chain whose far node touches two or fewer links has no further branch
            // point.
            if (list.size() == 1) {
                RdNodeElement lastNode = null;
                RdLinkElement linktmp = list.get(0);
                if (nodetmp == linktmp.getEndNode()) {
                    lastNode = linktmp.getStartNode();
                } else {
                    lastNode = linktmp.getEndNode();
                }
                if (lastNode.getRelatedElementCount(RdLinkElement.class) <= 2) {
                    return true;
                }
            }
            // nodetmp is set to the node where the chain enters its last link: node1 for a
            // one-link chain, otherwise the joint with the preceding link.
            RdLinkElement linkN1N3 = list.getLast();
            if (list.size() == 1) {
                nodetmp = node1;
            } else {
                RdLinkElement linkN1N3tmp = list.get(list.size() - 2);
                nodetmp = linkN1N3.getJointPoint(linkN1N3tmp);
            }
            // The three-link tests on both ends apply only when the chain enters linkN1N3 at its
            // end node. When it enters at the start node, the method goes straight to counting
            // branches.
            if (nodetmp == linkN1N3.getEndNode()) {
                if (linkN1N3.getStartNode().getJointLinks().size() != 3) {
                    return true;
                }
                if (linkN1N3.getEndNode().getJointLinks().size() != 3) {
                    return true;
                }
            }
            // Counts single branches whose in-link is linkN1N3. Any of these whose out-link is not
            // kind 1 or 2 ends the search, and exactly two of them trigger the missing-branch
            // finding.
            ObjectOpenHashSet<RdBranchElement> branches2 = linkN1N3.getRelateElements(RdBranchElement.class);
            ObjectIterator<RdBranchElement> branchIter2 = branches2.iterator();
            int count = 0;
            while (branchIter2.hasNext()) {
                RdBranchElement branchtmp = branchIter2.next();
                if (branchtmp.getInLink() != linkN1N3) {
                    continue;
                }
                if (branchtmp.isSingleBranch()) {
                    count += 1;
                    RdLinkElement linktmp = branchtmp.getOutLink();
                    if (linktmp.getKind() != 1 && linktmp.getKind() != 2) {
                        return true;
                    }
                    continue;
                }
            }
            if (count != 2) {
                return true;
            } else {
                String ruleDesc = "特殊连续分歧制作遗漏";
                ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
                item.addPartObject("RD_LINK", inLink.getLinkPid());
                item.addPartObject("RD_NODE", node1.getNodePid());
                if (!dbOutput.AddException(item)) {
                    logger.error(ruleId + "结果输出失败, in checkSpecialSerialBranch: " + dbOutput.getErrorMessage());
                    return false;
                }
                // Returns false whether or not the write succeeded, so runCheck skips the general
                // pass for this pair either way.
                return false;
            }
        }
        return true;
    }

    /**
     * 检查特殊连续分歧制作
     */
    private boolean checkSpecialSerialBranch(LinkedList<RdBranchElement> branches) {
        // An empty list returns false, which runCheck treats like a finding and skips the general
        // pass.
        if (branches == null || branches.size() == 0) {
            logger.error("传入的分歧对象为空");
            return false;
        }
        String ruleDesc = "";
        RdBranchElement branch = null;
        String patternCode = null;
        boolean isRightPattern = true;
        // branch ends as the last special serial branch, or as the first one whose pattern code
        // does not start with "8a", which stops the scan. Pattern codes are read from the first
        // attribute and must have at least two characters.
        for (int i = 0; i < branches.size(); i++) {
            if (branches.get(i).isSpecialSerialBranch()) {
                branch = branches.get(i);
                patternCode = branch.getAttribute().get(0).getPatternCode();
                if (!patternCode.substring(0, 2).equals("8a")) {
                    isRightPattern = false;
                    break;
                }
            }
        }
        // The list also holds the appended type-2 branches; if none of them is special serial,
        // there is nothing to validate.
        if (branch == null) {
            return true;
        }
        RdLinkElement inLink = branch.getInLink();
        RdNodeElement node = branch.getNode();
        if (!isRightPattern) {
            ruleDesc = "连续分歧的分歧类型与模式图代码不匹配";
            output(ruleDesc, inLink, node, "特殊连续分歧号", branch.getId());
            return false;
        }
        //特殊连续分歧的进入线应满足条件:高速或者城高的本线，上下线分离属性/全封闭属性，且没有IC,JCT
        if (!inLink.isBenxian()) {
            ruleDesc = "特殊连续分歧进入link应满足条件:高速或者城高,上下线分离属性/全封闭属性，且没有IC,JCT";
            output(ruleDesc, inLink, node, "特殊连续分歧号", branch.getId());
            return false;
        }
        // 生成分歧图
        RoadGraph graph = GdbModelHelper.getBranchGraph(branches);
        if (graph == null) {
            logger.error(ruleId + "检查失败, 生成进入线" + inLink.getId() + "进入点" + node.getId() + "分歧图失败");
            return false;
        }
        GraphNode inNode = graph.getNodeById(inLink.getLinkPid());
        // At least one exit of the first branch point must carry one of forms 10 to 13.
        ObjectIterator<GraphNode> gNodeIter = inNode.outer.iterator();
        ObjectIterator<GraphNode> iter = null;
        RdLinkElement link = null;
        boolean bValid = false;
        while (gNodeIter.hasNext()) {
            link = gNodeIter.next().wrapedLink;
            if (link.hasForm(10) || link.hasForm(11) || link.hasForm(12) || link.hasForm(13)) {
                bValid = true;
                break;
            }
        }
        if (!bValid) {
            ruleDesc = "特殊连续分歧第一个分歧点退出路必须有一条含有JCT、IC、 SA、PA属性之一";
            output(ruleDesc, inLink, node, "特殊连续分歧号", branch.getId());
            return false;
        }
        //特殊连续分歧第一个分歧点与第二个分歧点之间的线距离应小于300，且不能存在收费站关系
        LinkedList<RdLinkElement> n13Links = new LinkedList<RdLinkElement>();
        GraphNode gNode = null;
        // Each exit of the first branch point that continues in the graph is walked separately.
        // Exits with no successors are skipped.
        gNodeIter = inNode.outer.iterator();
        while (gNodeIter.hasNext()) {
            gNode = gNodeIter.next();
            if (gNode.outer == null || gNode.outer.size() == 0) {
                continue;
            }
            RdNodeElement nodetmp = null;
            // nodetmp starts as the end of the exit link away from the entry node.
            if (node == gNode.wrapedLink.getEndNode()) {
                nodetmp = gNode.wrapedLink.getStartNode();
            } else {
                nodetmp = gNode.wrapedLink.getEndNode();
            }
            n13Links.clear();
            n13Links.add(gNode.wrapedLink);
            // The walk extends the chain while both the graph and the road network show exactly
            // one way on. nodetmp tracks the far end of the newest link by taking the end opposite
            // its joint with the previous link.
            while (gNode.outer != null && gNode.outer.size() == 1 && PathSearcher.getLinkOfExitLinks(gNode.wrapedLink, nodetmp).size() == 1) {
                iter = gNode.outer.iterator();
                gNode = iter.next();
                nodetmp = gNode.wrapedLink.getJointPoint(n13Links.getLast());
                if (nodetmp == gNode.wrapedLink.getEndNode()) {
                    nodetmp = gNode.wrapedLink.getStartNode();
                } else {
                    nodetmp = gNode.wrapedLink.getEndNode();
                }
                n13Links.add(gNode.wrapedLink);
            }
            double len = 0;
            boolean bHasTollgate = false;
            // Sums link lengths and notes any related tollgate. A tollgate is reported before
            // length: links of 120 and 150 give 270 and pass, while one more link of 40 gives 310
            // and is reported.
            for (int i = 0; i < n13Links.size(); i++) {
                link = n13Links.get(i);
                len += NaviGeomHelper.length((LineString) link.geometry());
                if (link.getRelatedElementCount(RdTollgateElement.class) > 0) {
                    bHasTollgate = true;
                }
            }
            if (bHasTollgate) {
                ruleDesc = "特殊连续分歧第一个分歧点与第二个分歧点之间存在关系收费站";
                output(ruleDesc, inLink, node, "特殊连续分歧号", branch.getId());
                return false;
            } else if (len >= sbranchFirst2SecondPointDis) {
                ruleDesc = "特殊连续分歧第一个分歧点与第二个分歧点之间的线距离大于(米)" + sbranchFirst2SecondPointDis;
                output(ruleDesc, inLink, node, "特殊连续分歧号", branch.getId());
                return false;
            }
            //如果分歧点距离在范围内，则判断第二个分歧点的退出路及其分歧是否符合要求
            gNode = graph.getNodeById(n13Links.get(n13Links.size() - 1).getLinkPid());
            if (gNode.outer == null || PathSearcher.getLinkOfExitLinks(gNode.wrapedLink, nodetmp).size() != 2) {
                ruleDesc = "特殊连续分歧第二个分歧点应该有两条退出路";
                output(ruleDesc, inLink, node, "特殊连续分歧号", branch.getId());
                return false;
            }
            // Each exit at the second point must have kind 1 or 2; the first exit that does not
            // ends the check.
            ObjectIterator<RdLinkElement> linksIter = PathSearcher.getLinkOfExitLinks(gNode.wrapedLink).iterator();
            byte kind = 0;
            while (linksIter.hasNext()) {
                link = linksIter.next();
                kind = link.getKind();
                if (kind != 1 && kind != 2) {
                    ruleDesc = "特殊连续分歧第二个分歧点退出路应该为高速或城高";
                    output(ruleDesc, inLink, node, "特殊连续分歧号", branch.getId(), "退出LINK", link.getLinkPid());
                    return false;
                }
                ObjectIterator<RdBranchElement> branchIter = link.getRelateElementIterator(RdBranchElement.class);
                RdBranchElement sigleBranch = null;
                RdBranchElement specialBranch = null;
                // An exit with no related branches is reported, but the loop continues with the
                // next exit.
                if (branchIter == null) {
                    ruleDesc = "特殊连续分歧第二个分歧点退出路与分歧未做关联";
                    output(ruleDesc, inLink, node, "特殊连续分歧号", branch.getId(), "退出LINK", link.getLinkPid());
                    continue;
                }
                // Keeps the last single branch and the last special serial branch whose out-link
                // is this exit. If either is missing, the arrow test is skipped.
                while (branchIter.hasNext()) {
                    RdBranchElement branchtmp = branchIter.next();
                    if (branchtmp.getOutLink() != link) {
                        continue;
                    }
                    if (branchtmp.isSingleBranch()) {
                        sigleBranch = branchtmp;
                    } else if (branchtmp.isSpecialSerialBranch()) {
                        specialBranch = branchtmp;
                    }
                }
                if (sigleBranch == null || specialBranch == null) {
                    continue;
                }
                // Compares the first character of each arrow code. Only single "0" with special
                // "1", or single "1" with special "2", is accepted; for example "0" with "2" is
                // reported.
                String sigleArrow = sigleBranch.getAttribute().get(0).getArrowCode().substring(0, 1);
                String specialArrow = specialBranch.getAttribute().get(0).getArrowCode().substring(0, 1);
                if (!sigleArrow.equals("0") || !specialArrow.equals("1")) {
                    if (!sigleArrow.equals("1") || !specialArrow.equals("2")) {
                        ruleDesc = "特殊连续分歧箭头图号码错误";
                        output(ruleDesc, inLink, node, "特殊连续分歧号", branch.getId(), "退出LINK", link.getLinkPid());
                        return false;
                    }
                }
            }
            // After the exits pass, the last link's graph node must have exactly two successors.
            if (gNode.outer == null || gNode.outer.size() != 2) {
                ruleDesc = "特殊连续分歧第二个分歧点应该有2组特殊连续分歧";
                output(ruleDesc, inLink, node, "特殊连续分歧号", branch.getId());
                return false;
            }
        }
        return true;
    }

    /**
     * Searches for a general serial branch that should exist where only type-2 branches are
     * present. Node n1 splits into one Benxian link and form 10–13 links, then a Benxian chain
     * within 200 reaches node n2, which splits the same way. The method reports the finding and
     * returns false when all conditions hold; any failed condition returns true.
     */
    private boolean checkIsGeneralSerialBranch(LinkedList<RdBranchElement> branches) {
        RdBranchElement branch = branches.get(0);
        RdLinkElement inLink = branch.getInLink();
        //N1进入点的进入线必须为高速或者城高的本线
        if (!inLink.isBenxian()) {
            return true;
        }
        //进入点N1上有且只有3条挂接线，除进入线外一条为高速或者城高本线，另一条含有JCT、IC、SA、PA属性之一
        RdNodeElement n1 = branch.getNode();
        // n1 must touch exactly three links. Apart from the in-link, exactly one may be Benxian
        // (link2), and every other must have one of forms 10 to 13. A second Benxian link or a
        // plain link ends the search.
        ObjectOpenHashSet<RdLinkElement> link2s = n1.getJointLinks();
        RdLinkElement link2 = null;
        if (link2s.size() != 3) {
            return true;
        }
        ObjectIterator<RdLinkElement> link2sIter = link2s.iterator();
        while (link2sIter.hasNext()) {
            RdLinkElement linktmp = link2sIter.next();
            if (linktmp == inLink) {
                continue;
            }
            if (linktmp.isBenxian()) {
                if (link2 == null) {
                    link2 = linktmp;
                } else {
                    return true;
                }
            } else if (!linktmp.hasForm(10) && !linktmp.hasForm(11) && !linktmp.hasForm(12) && !linktmp.hasForm(13)) {
                return true;
            }
        }
        if (link2 == null) {
            return true;
        }
        RdNodeElement n2first = null;
        // n2first is the end of link2 away from n1, where the search starts.
        if (n1 == link2.getEndNode()) {
            n2first = link2.getStartNode();
        } else {
            n2first = link2.getEndNode();
        }
        //沿本线搜索到第二个分歧点，限定长度200米
        SerialBranchFilter serialfilter1 = new SerialBranchFilter();//分歧搜索过滤器，限定长度
        // The limit of 200 is set here directly rather than taken from
        // gbranchFirst2SecondPointDis. The filter is attached through registerFilter instead of
        // the constructor.
        serialfilter1.setLengh(200.0);
        PathSearcher ps1 = new PathSearcher();
        ps1.registerFilter(serialfilter1);
        ObjectArrayList<RoadChain> chain2 = new ObjectArrayList<>();
        ps1.deepthFirstSearch(link2, n2first, chain2);
        // Exactly one chain is required, as in the special search.
        if (chain2 == null || chain2.size() != 1) {
            return true;
        }
        LinkedList<RdLinkElement> list2 = chain2.get(0).getLinks();
        // A one-link chain ending at a node that touches two or fewer links cannot reach a second
        // branch point.
        if (list2.size() == 1) {
            RdNodeElement lastNode = null;
            RdLinkElement linktmp = list2.get(0);
            if (n2first == linktmp.getEndNode()) {
                lastNode = linktmp.getStartNode();
            } else {
                lastNode = linktmp.getEndNode();
            }
            if (lastNode.getRelatedElementCount(RdLinkElement.class) <= 2) {
                return true;
            }
        }
        RdLinkElement link2Pre = null;
        RdLinkElement link2Last = null;
        // Every chain link must be Benxian. link2Pre and link2Last keep the last two links so the
        // entry node of the final link can be derived.
        for (RdLinkElement link2tmp : list2) {
            if (!link2tmp.isBenxian()) {
                return true;
            }
            link2Pre = link2Last;
            link2Last = link2tmp;
        }
        //判断第二个分歧点N2是否满足普通连续分歧的条件
        RdNodeElement n2pre = null;
        // n2pre is the node where the last link is entered; its opposite end n2 is the candidate
        // second branch point.
        if (link2Pre == null) {
            n2pre = n1;
        } else {
            n2pre = link2Pre.getJointPoint(link2Last);
        }
        RdNodeElement n2 = null;
        if (n2pre == link2Last.getEndNode()) {
            n2 = link2Last.getStartNode();
        } else {
            n2 = link2Last.getEndNode();
        }
        // Repeats the three-link split test at n2, excluding the link the chain arrived on.
        ObjectOpenHashSet<RdLinkElement> link3s = n2.getJointLinks();
        RdLinkElement link3 = null;
        if (link3s.size() != 3) {
            return true;
        }
        ObjectIterator<RdLinkElement> link3sIter = link3s.iterator();
        while (link3sIter.hasNext()) {
            RdLinkElement linktmp = link3sIter.next();
            if (linktmp == link2Last) {
                continue;
            }
            if (linktmp.isBenxian()) {
                if (link3 == null) {
                    link3 = linktmp;
                } else {
                    return true;
                }
            } else if (!linktmp.hasForm(10) && !linktmp.hasForm(11) && !linktmp.hasForm(12) && !linktmp.hasForm(13)) {
                return true;
            }
        }
        if (link3 == null) {
            return true;
        }
        // Reports the missing general serial branch and returns false whether or not the write
        // succeeded.
        String ruleDesc = "普通连续分歧制作遗漏";
        ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
        item.addPartObject("RD_LINK", inLink.getLinkPid());
        item.addPartObject("RD_NODE", n1.getNodePid());
        if (!dbOutput.AddException(item)) {
            logger.error(ruleId + "结果输出失败, in checkSpecialSerialBranch: " + dbOutput.getErrorMessage());
            return false;
        }
        return false;
    }

    /**
     * 检查普通连续分歧制作
     */
    private boolean checkGeneralSerialBranch(LinkedList<RdBranchElement> branches) {
        if (branches == null || branches.size() == 0) {
            logger.error("传入的分歧对象为空");
            return false;
        }
        String ruleDesc = "";
        RdBranchElement branch = null;
        String patternCode1 = null;
        boolean isSamePattern = true;
        // All general serial branches must share one pattern code. branch ends as the last general
        // one seen, or as the first mismatching one.
        for (int i = 0; i < branches.size(); i++) {
            if (branches.get(i).isGeneralSerialBranch()) {
                branch = branches.get(i);
                String patterntmp = branch.getAttribute().getFirst().getPatternCode();
                if (patternCode1 == null) {
                    patternCode1 = patterntmp;
                } else if (!patternCode1.equals(patterntmp)) {
                    isSamePattern = false;
                    break;
                }
            }
        }
        if (branch == null) {
            return true;
        }
        RdLinkElement inLink = branch.getInLink();
        RdNodeElement node = branch.getNode();
        // Only the first two characters count from here on. "84" requires a third branch point and
        // uses different arrow prefixes, while any other accepted code (only "83" passes) may end
        // after the second point.
        patternCode1 = patternCode1.substring(0, 2);
        if (!isSamePattern || (!patternCode1.equals("83") && !patternCode1.equals("84"))) {
            ruleDesc = "普通连续分歧模式图号码不为83或84开头，或模式图号码不全相同";
            output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId());
            return false;
        }
        // This and several later findings are reported and checking continues; only a failed write
        // stops the method.
        if (!inLink.isBenxian()) {
            ruleDesc = "普通连续分歧进入link应满足条件:高速或者城高的本线";
            if (!output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId())) {
                return false;
            }
        }
        RoadGraph graph = GdbModelHelper.getBranchGraph(branches);
        if (graph == null) {
            logger.error(ruleId + "检查失败, 生成进入线" + inLink.getId() + "进入点" + node.getId() + "分歧图失败");
            return false;
        }
        RdLinkElement outLink = null;
        GraphNode tNode = null;
        // outLinks gathers branch out-links whose graph node has no successors. The walks below
        // stop before entering any of them.
        ObjectOpenHashSet<RdLinkElement> outLinks = new ObjectOpenHashSet<RdLinkElement>();
        for (RdBranchElement b : branches) {
            outLink = b.getOutLink();
            tNode = graph.getNodeById(outLink.getLinkPid());
            if (tNode.outer == null || tNode.outer.size() == 0) {
                outLinks.add(outLink);
            }
        }
        GraphNode inNode = graph.getNodeById(inLink.getLinkPid());
        // The first branch point must have exactly two successors in the graph.
        if (inNode.outer == null || inNode.outer.size() != 2) {
            ruleDesc = "普通连续分歧第一个分歧点应挂接两条退出link";
            output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId());
            return false;
        }
        ObjectIterator<GraphNode> gNodeIter = inNode.outer.iterator();
        // If the first successor is terminal, it becomes fOutNode and the other is walked.
        // Otherwise the first is walked and the second becomes fOutNode without a terminal test.
        GraphNode gNode = gNodeIter.next();
        GraphNode fOutNode = null;
        RdLinkElement link = null;
        if (gNode.outer == null || gNode.outer.size() == 0) {
            fOutNode = gNode;
            gNode = gNodeIter.next();
        } else {
            fOutNode = gNodeIter.next();
        }
        link = fOutNode.wrapedLink;
        // The exit that is not walked must carry one of forms 10 to 13.
        if (!link.hasForm(10) && !link.hasForm(11) && !link.hasForm(12) && !link.hasForm(13)) {
            ruleDesc = "普通连续分歧第一个分歧点应挂接两条退出link,一条高速或城高,一条含有JCT、IC、SA、PA属性之一";
            output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId());
            return false;
        }
        LinkedList<RdLinkElement> viaLinks = new LinkedList<>();
        viaLinks.add(gNode.wrapedLink);
        // Follows single-successor graph nodes, so viaLinks covers the links from the first branch
        // point up to the second.
        while (gNode.outer != null && gNode.outer.size() == 1) {
            gNodeIter = gNode.outer.iterator();
            gNode = gNodeIter.next();
            if (outLinks.contains(gNode.wrapedLink)) {
                break;
            }
            viaLinks.add(gNode.wrapedLink);
        }
        double len = 0;
        // The first link that is not Benxian or has a tollgate is reported and ends the summing,
        // so len then covers only the links before it.
        for (RdLinkElement aLink : viaLinks) {
            if (!aLink.isBenxian()) {
                ruleDesc = "普通连续分歧第一个分歧点的退出link应该为高速或者城高本线";
                if (!output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId())) {
                    return false;
                }
                break;
            } else if (aLink.getRelatedElementCount(RdTollgateElement.class) > 0) {
                ruleDesc = "普通连续分歧第一,二个分歧点之间的Link上不应该存在关系收费站";
                if (!output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId())) {
                    return false;
                }
                break;
            }
            len += NaviGeomHelper.length((LineString) aLink.geometry());
        }
        // For example, links of 90 and 80 give 170 and pass, while 90 and 130 give 220 and are
        // reported.
        if (len >= gbranchFirst2SecondPointDis) {
            ruleDesc = "普通连续分歧第一,二个分歧点之间距离应小于(米)" + gbranchFirst2SecondPointDis;
            if (!output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId())) {
                return false;
            }
        }
        ObjectOpenHashSet<RdLinkElement> oLinks = null;
        gNode = graph.getNodeById(viaLinks.get(viaLinks.size() - 1).getLinkPid());
        // The second branch point's graph node must have one or two successors.
        if (gNode.outer == null || gNode.outer.size() == 0 || gNode.outer.size() > 2) {
            ruleDesc = "普通连续分歧第二个分歧点应挂接两条退出link,一条含有JCT、IC、SA、PA属性之一,一条具有高速或城高属性";
            output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId());
            return false;
        }
        // With one successor, the exits come from the road network using the previous link (the
        // in-link for a single via link) and the last via link, and there must be exactly two.
        // With two successors, those successors are the exits.
        if (gNode.outer.size() == 1) {
            RdLinkElement fLink = null;
            link = viaLinks.get(viaLinks.size() - 1);
            if (viaLinks.size() == 1) {
                fLink = inLink;
            } else {
                fLink = viaLinks.get(viaLinks.size() - 2);
            }
            oLinks = PathSearcher.getLinkOfExitLinks(fLink, link);
            if (oLinks == null || oLinks.size() != 2) {
                ruleDesc = "普通连续分歧第二个分歧点应挂接两条退出link";
                output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId());
                return false;
            }
        } else {
            oLinks = new ObjectOpenHashSet<>();
            gNodeIter = gNode.outer.iterator();
            oLinks.add(gNodeIter.next().wrapedLink);
            oLinks.add(gNodeIter.next().wrapedLink);
        }
        ObjectIterator<RdLinkElement> linkIter = oLinks.iterator();
        RdLinkElement sxLink = null;
        RdLinkElement fqLink = null;
        // A form 10–13 exit fills fqLink and a Benxian exit fills sxLink; any other exit is
        // ignored. Arrow prefixes for an "84" pattern are "24" and "04"; otherwise "23" and "03".
        while (linkIter.hasNext()) {
            link = linkIter.next();
            if (link.hasForm(10) || link.hasForm(11) || link.hasForm(12) || link.hasForm(13)) {
                fqLink = link;
                //检查分岔退出线上的连续分歧箭头图
                String arrowCode = null;
                if ("84".equals(patternCode1)) {
                    arrowCode = "24";
                } else {
                    arrowCode = "23";
                }
                // branchConsistency returns false only when a write fails. Its own findings return
                // true, so this loop continues.
                if (!branchConsistency(inLink, node, link, arrowCode)) {
                    return false;
                }
            } else if (link.isBenxian()) {
                sxLink = link;
                //检查本线退出线上的连续分歧箭头图
                String arrowCode = null;
                if ("84".equals(patternCode1)) {
                    arrowCode = "04";
                } else {
                    arrowCode = "03";
                }
                if (!branchConsistency(inLink, node, link, arrowCode)) {
                    return false;
                }
            }
        }
        if (sxLink == null || fqLink == null) {
            ruleDesc = "普通连续分歧第二个分歧点应挂接两条退出link,一条高速或城高,一条含有JCT、IC、SA、PA属性之一";
            output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId());
            return false;
        }
        // If the Benxian exit does not continue in the graph, the second point is the last one.
        // That is accepted except for the "84" pattern, which needs a third point.
        gNode = graph.getNodeById(sxLink.getLinkPid());
        if (gNode == null || gNode.outer == null || gNode.outer.size() == 0) {
            if ("84".equals(patternCode1)) {
                ruleDesc = "普通连续分歧模式图号错误";
                output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId());
                return false;
            }
            return true;
        }
        viaLinks.clear();
        viaLinks.add(sxLink);
        // Walks on to the third branch point. Unlike the first walk, every non-Benxian link and
        // every tollgate link is reported, and all lengths are summed.
        while (gNode.outer != null && gNode.outer.size() == 1) {
            gNodeIter = gNode.outer.iterator();
            gNode = gNodeIter.next();
            if (outLinks.contains(gNode.wrapedLink)) {
                break;
            }
            viaLinks.add(gNode.wrapedLink);
        }
        len = 0;
        for (RdLinkElement aLink : viaLinks) {
            if (!aLink.isBenxian()) {
                ruleDesc = "普通连续分歧第二个分歧点的退出link应该为高速或者城高";
                if (!output(ruleDesc, inLink, node, "退出link", aLink.getLinkPid())) {
                    return false;
                }
            }
            if (aLink.getRelatedElementCount(RdTollgateElement.class) > 0) {
                ruleDesc = "普通连续分歧第二,三个分歧点之间的Link上不应该存在关系收费站";
                if (!output(ruleDesc, inLink, node, "收费站link", aLink.getLinkPid())) {
                    return false;
                }
            }
            len += NaviGeomHelper.length((LineString) aLink.geometry());
        }
        // Same threshold test as before, against the second-to-third bound.
        if (len >= gbranchSecond2ThirdPointDis) {
            ruleDesc = "普通连续分歧第二,三个分歧点之间距离应小于(米)" + gbranchSecond2ThirdPointDis;
            if (!output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId())) {
                return false;
            }
        }
        oLinks = null;
        gNode = graph.getNodeById(viaLinks.get(viaLinks.size() - 1).getLinkPid());
        // The third branch point's graph node must likewise have one or two successors.
        if (gNode.outer == null || gNode.outer.size() == 0 || gNode.outer.size() > 2) {
            ruleDesc = "普通连续分歧第三个分歧点应挂接两条退出link,一条含有JCT、IC、SA、PA属性之一,一条具有高速或城高属性";
            output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId());
            return false;
        }
        // With one successor, aNode is the joint between the last via link and that successor, and
        // the last via link must have exactly two exits there.
        if (gNode.outer.size() == 1) {
            RdLinkElement cLink = viaLinks.get(viaLinks.size() - 1);
            gNodeIter = gNode.outer.iterator();
            link = gNodeIter.next().wrapedLink;
            RdNodeElement aNode = link.getJointPoint(cLink);
            oLinks = PathSearcher.getLinkOfExitLinks(cLink, aNode);
            if (oLinks == null || oLinks.size() != 2) {
                ruleDesc = "普通连续分歧第三个分歧点应挂接两条退出link";
                output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId());
                return false;
            }
        } else {
            oLinks = new ObjectOpenHashSet<>();
            gNodeIter = gNode.outer.iterator();
            oLinks.add(gNodeIter.next().wrapedLink);
            oLinks.add(gNodeIter.next().wrapedLink);
        }
        linkIter = oLinks.iterator();
        sxLink = null;
        fqLink = null;
        while (linkIter.hasNext()) {
            link = linkIter.next();
            if (link.hasForm(10) || link.hasForm(11) || link.hasForm(12) || link.hasForm(13)) {
                fqLink = link;
                //检查分岔退出线上的连续分歧箭头图
                String arrowCode = null;
                // At the third point, an "84" pattern expects a fork prefix of "34" instead of
                // "24". The Benxian prefixes stay "04" and "03".
                if ("84".equals(patternCode1)) {
                    arrowCode = "34";
                } else {
                    arrowCode = "23";
                }
                if (!branchConsistency(inLink, node, link, arrowCode)) {
                    return false;
                }
            } else if (link.isBenxian()) {
                sxLink = link;
                //检查本线退出线上的连续分歧箭头图
                String arrowCode = null;
                if ("84".equals(patternCode1)) {
                    arrowCode = "04";
                } else {
                    arrowCode = "03";
                }
                if (!branchConsistency(inLink, node, link, arrowCode)) {
                    return false;
                }
            }
        }
        // Both an exit with forms 10 to 13 and a Benxian exit must have been found.
        if (sxLink == null || fqLink == null) {
            ruleDesc = "普通连续分歧第二个分歧点应挂接两条退出link,一条高速或城高,一条含有JCT、IC、SA、PA属性之一";
            output(ruleDesc, inLink, node, "普通连续分歧号", branch.getId());
            return false;
        }
        return true;
    }

    /**
     * 判断退出线上的单分歧与连续分歧的箭头图号及声音方向的一致性
     *
     * @param outLink        分歧点的退出路
     * @param serialBranchNo 连续分歧箭头图号的前缀
     */
    private boolean branchConsistency(RdLinkElement inLink, RdNodeElement node, RdLinkElement outLink, String serialBranchNo) {
        // A null out-link, or a link with no related branch set, passes without a finding.
        if (outLink == null) {
            return true;
        }
        ObjectOpenHashSet<RdBranchElement> branches = outLink.getRelateElements(RdBranchElement.class);
        if (branches == null) {
            return true;
        }
        RdBranchElement singleBranch = null;
        RdBranchElement serialBranch = null;
        RdBranchElement branch = null;
        ObjectIterator<RdBranchElement> iter = branches.iterator();
        // Among branches whose out-link equals outLink, keeps the last single branch and the last
        // general or special serial branch.
        while (iter.hasNext()) {
            branch = iter.next();
            if (!branch.getOutLink().equals(outLink)) {
                continue;
            }
            else if (branch.isSingleBranch()) {
                singleBranch = branch;
            }
            else if (branch.isGeneralSerialBranch() || branch.isSpecialSerialBranch()) {
                serialBranch = branch;
            }
        }
        // Returns output's result, so a recorded finding yields true and the caller continues.
        // Only a failed write yields false.
        if (singleBranch == null || serialBranch == null) {
            return output("普通连续分歧应该有2组普通连续分歧", inLink, node, "退出link", outLink.getLinkPid());
        }

        LinkedList<RdBranchElement.RdBranchAttribute> singleAttri = singleBranch.getAttribute();
        LinkedList<RdBranchElement.RdBranchAttribute> serialAttri = serialBranch.getAttribute();
        String ruleDesc = "";
        if (singleAttri == null) {
            ruleDesc = "单分歧属性信息不存在";
            return output(ruleDesc, inLink, node, "单分歧号", singleBranch.getId());
        }

        if (serialAttri == null) {
            ruleDesc = "连续分歧属性信息不存在";
            return output(ruleDesc, inLink, node, "连续分歧号", serialBranch.getId());
        } else if (!serialAttri.get(0).getArrowCode().substring(0, serialBranchNo.length()).equals(serialBranchNo)) {
            ruleDesc = "连续分歧的箭头图号错误";
            return output(ruleDesc, inLink, node, "连续分歧号", serialBranch.getId(), "退出link", outLink.getLinkPid());
        } else if (singleAttri.get(0).getVoiceDir() != serialAttri.get(0).getVoiceDir()) {
            ruleDesc = "单分歧和连续分歧的声音方向信息应该一致";
            return output(ruleDesc, inLink, node, "连续分歧号", serialBranch.getId(), "单分歧号", singleBranch.getId(), "退出link", outLink.getLinkPid());
        }
        return true;
    }

    /**
     * Builds one ErrorItem with the in-link pid as RD_LINK and the node pid as RD_NODE. It then
     * reads additionInfo as alternating label and value, so a label and an id add one part. The
     * array needs an even length and no null element, since each entry is converted with toString.
     * Returns false only when AddException fails.
     */
    private boolean output(String ruleDesc, RdLinkElement inLink, RdNodeElement node, Object... additionInfo) {
        ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
        item.addPartObject("RD_LINK", inLink.getLinkPid());
        item.addPartObject("RD_NODE", node.getNodePid());
        if (additionInfo != null) {
            for (int i = 0; i < additionInfo.length; i += 2) {
                item.addPartObject(additionInfo[i].toString(), additionInfo[i + 1].toString());
            }
        }
        if (!dbOutput.AddException(item)) {
            logger.error(ruleId + "结果输出失败, in checkSpecialSerialBranch: " + dbOutput.getErrorMessage());
            return false;
        }
        return true;
    }
}
