/*
 * Reports road nodes where SAPA links (form 10/11) meet IC or JCT ramp links (form 12/13) and the
 * chains leading to or from the node do not carry consistent forms. runCheck walks every node of
 * the road node layer. For each node, getRelatedLinks sorts its three links into entering, exiting
 * or two-way slots using getLinkNodeRelation, and ThreeLinkJoinStruct.getStructKind picks one of
 * three shapes. Chains are grown forward from exit links with RoadChainFilter and backward from
 * entry links with RoadChainAdverseFilter through PathSearcher, then judged by isValidChain1 or
 * isValidChain2. Each failing node becomes one ErrorItem added to dbOutput, and all results are
 * committed once after the loop.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.LinkedList;

/**
 *  SAPA与IC匝道检查
 */
public class SAPAconnectICZadao01441 extends GdbBussiRule{
    
    /*
     * 检测流程：1. 获取所有的道路节点
     *         2. 判断该节点是否连接三条由SAPA与IC或JCT道路link组成的结构
     *         3. 是则判断相连路链的形态是否连续
     */
    @Override
    public boolean runCheck() 
    {

        // 检测规则开始执行
        logger.info("检查任务"+taskName+"---"+ruleId+"检查规则(SAPA与IC匝道检查)执行开始");
        
        // 1. 获取所有的道路节点
        RoadTheme roadTheme = gdbModel.getRoadTheme();
        // A missing road theme or node layer aborts the whole check with false before any node is
        // examined.
        if (roadTheme == null) 
        {
            logger.error("获取道路专题层失败");
            return false;
        }
        Layer<RdNodeElement> nodeLayer = roadTheme.getNodeLayer();
        if (nodeLayer == null) 
        {
            logger.error("获取道路节点层失败");
            return false;
        }
        
        // These working variables are reused across iterations; item only holds a fresh ErrorItem
        // for the current node when hasErr is set.
        ObjectIterator<RdNodeElement> iter = nodeLayer.iterator();
        ThreeLinkJoinStruct linkStruct = null;
        RdNodeElement node = null;
        byte kind = 0;
        ObjectArrayList<RoadChain> chainList1 = null;
        ObjectArrayList<RoadChain> chainList2 = null;
        ObjectArrayList<RoadChain> chainList3 = null;
        ErrorItem item = null;
        boolean hasErr = false;
        while (iter.hasNext()) 
        {
            // hasErr must be reset for every node, otherwise the previous node's item would be
            // added again at the output step below.
            hasErr = false;
            node = iter.next();
            // null means the node is not a three-link SAPA/ramp junction; such nodes, and structs
            // of kind 0, go straight to the stop check.
            linkStruct = getRelatedLinks(node);
            if (linkStruct != null) 
            {
                kind = linkStruct.getStructKind();
                if (kind == 1) // inLink1 - outLink1 为一组; inLink2 为一组
                { 
                    // Kind 1: two entries merge into one exit. The exit chain is grown forward and
                    // must pass isValidChain1 (SAPA + IC/JCT + form 15). Each entry chain is grown
                    // backward and must pass isValidChain2 (IC/JCT + form 36). Any single failure
                    // reports the node with all three links.
                    chainList1 = getRoadChain(linkStruct.outLink1);
                    chainList2 = getRoadChainAdverse(linkStruct.inLink1);
                    chainList3 = getRoadChainAdverse(linkStruct.inLink2);
                    if (!isValidChain1(chainList1) || !isValidChain2(chainList2) || !isValidChain2(chainList3)) 
                    {
                        item = new ErrorItem(taskName, ruleId, "SAPA与ICJCT匝道连接的路链，属性不连续");
                        item.addPartObject("RD_NODE", node.getId());
                        item.addPartObject("RD_LINK", linkStruct.inLink1.getId());
                        item.addPartObject("RD_LINK", linkStruct.inLink2.getId());
                        item.addPartObject("RD_LINK", linkStruct.outLink1.getId());
                        hasErr = true;
                    }
                }
                else if (kind == 2) // inLink1 为一组;  outLink1 - outLink2 为一组
                {
                    // Kind 2 mirrors kind 1: the single entry is traced backward and held to
                    // isValidChain1, and the two exits are traced forward and held to
                    // isValidChain2.
                    chainList1 = getRoadChainAdverse(linkStruct.inLink1);
                    chainList2 = getRoadChain(linkStruct.outLink1);
                    chainList3 = getRoadChain(linkStruct.outLink2);
                    if (!isValidChain1(chainList1) || !isValidChain2(chainList2) || !isValidChain2(chainList3)) 
                    {
                        item = new ErrorItem(taskName, ruleId, "SAPA与ICJCT匝道连接的路链，属性不连续");
                        item.addPartObject("RD_NODE", node.getId());
                        item.addPartObject("RD_LINK", linkStruct.inLink1.getId());
                        item.addPartObject("RD_LINK", linkStruct.outLink1.getId());
                        item.addPartObject("RD_LINK", linkStruct.outLink2.getId());
                        hasErr = true;
                    }
                }
                else if (kind == 3) // inLink1 - outLink1(ioLink)
                {
                    // Kind 3: only the entry chain (backward) and the exit chain (forward) are
                    // searched, both against isValidChain1; the two-way ioLink is not traced but
                    // is still listed in the error.
                    chainList1 = getRoadChainAdverse(linkStruct.inLink1);
                    chainList2 = getRoadChain(linkStruct.outLink1);
                    if (!isValidChain1(chainList1) || !isValidChain1(chainList2)) 
                    {
                        item = new ErrorItem(taskName, ruleId, "SAPA与ICJCT匝道连接的路链，属性不连续");
                        item.addPartObject("RD_NODE", node.getId());
                        item.addPartObject("RD_LINK", linkStruct.inLink1.getId());
                        item.addPartObject("RD_LINK", linkStruct.outLink1.getId());
                        item.addPartObject("RD_LINK", linkStruct.ioLink.getId());
                        hasErr = true;
                    }
                }
            }
            
            // Each error is added as soon as it is found; a failed AddException aborts the check
            // without committing anything.
            if (hasErr && !dbOutput.AddException(item)) 
            {
                logger.error(ruleId+"结果输出失败, in SAPAconnectICZadao01441: "+dbOutput.getErrorMessage());
                return false;
            }
            
            // 程序终止
            if (wantStop())
            {
                // wantStop is polled after every node, so a stop request returns false and leaves
                // the errors added so far uncommitted.
                logger.error("检查任务"+taskName+"---"+ruleId+"检查规则(道路连接路检查)被终止");
                return false;
            }
        }
        
        // 提交错误结果
        if (!dbOutput.commit()) 
        {
            // Commit runs only once, after all nodes; a commit failure also makes the check return
            // false.
            logger.error(ruleId+"结果输出失败, "+dbOutput.getErrorMessage());
            return false;
        }
        
        logger.info("检查任务"+taskName+"---"+ruleId+"检查规则(SAPA与IC匝道检查)执行完成");

        return true;
    }
    
    /**
     * 深度优先搜索获得startLink相关的匝道路链
     * 将搜索到符合条件的路链存放在自定义对象RoadChain中
     */
    ObjectArrayList<RoadChain> getRoadChain(RdLinkElement startLink)
    {
        // A new filter, searcher and result list are made on every call, so no search state
        // carries over between start links; deepthFirstSearch fills chainList with the chains
        // found from startLink.
        ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
        RoadChainFilter rf = new RoadChainFilter();
        PathSearcher ps = new PathSearcher(rf);
        ps.deepthFirstSearch(startLink, null, chainList);
        return chainList;
    }
    
    /**
     * 深度优先搜索获得startLink相关的匝道路链
     * 逆向道路
     * 将搜索到符合条件的路链存放在自定义对象RoadChain中
     */
    ObjectArrayList<RoadChain> getRoadChainAdverse(RdLinkElement startLink)
    {
        // Same as getRoadChain, but pairs RoadChainAdverseFilter with deepthFirstSearchByAdverse;
        // that filter takes the far node from the upstream side of the first link.
        ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
        RoadChainAdverseFilter rf = new RoadChainAdverseFilter();
        PathSearcher ps = new PathSearcher(rf);
        ps.deepthFirstSearchByAdverse(startLink, null, chainList);
        return chainList;
    }
    
    /**
     * 检查路链集合中是否存在一条所有link都具有相同SAPA形态、相同IC或JCT形态及形态15的路链
     * 集合为空时认为有效
     * @param chainList
     * @return
     */
    boolean isValidChain1(ObjectArrayList<RoadChain> chainList)
    {
        // An empty or null list counts as valid, so a start link whose search yields no chain
        // never raises an error by itself. A chain with no links also passes, because its loop
        // never clears f.
        if (chainList == null || chainList.size() == 0) 
        {
            return true;
        }
        boolean flag = false;
        ObjectListIterator iterator = chainList.iterator();
        RoadChain chain = null;
        LinkedList<RdLinkElement> linkList = null;
        RdLinkElement link = null;
        byte sapa = 0;
        byte icjct = 0;
        // f is 1 while the current chain still qualifies; sapa and icjct are set only by a chain's
        // first link, so each chain is judged against its own first link.
        byte f = 1;
        while (iterator.hasNext()) 
        {
            chain = (RoadChain) iterator.next();
            linkList = chain.getLinks();
            f = 1;
            for (int i = 0,n=linkList.size(); i<n; i++) 
            {
                link = linkList.get(i);
                if (i == 0) 
                {
                    // The first link fixes the pair to match, tried in the order (10,12), (11,12),
                    // (10,13), (11,13), each together with form 15. Example: a first link with
                    // forms 10, 11, 12 and 15 takes the first branch, so later links need 10, 12
                    // and 15; a later link with 11, 12 and 15 but no 10 fails the chain.
                    if (link.hasForm(10) && link.hasForm(12) && link.hasForm(15)) 
                    {
                        sapa = 10;
                        icjct = 12;
                    }
                    else if (link.hasForm(11) && link.hasForm(12) && link.hasForm(15))
                    {
                        sapa = 11;
                        icjct = 12;
                    } 
                    else if (link.hasForm(10) && link.hasForm(13) && link.hasForm(15))
                    {
                        sapa = 10;
                        icjct = 13;
                    } 
                    else if (link.hasForm(11) && link.hasForm(13) && link.hasForm(15))
                    {
                        sapa = 11;
                        icjct = 13;
                    }
                    else
                    {
                        f = 0;
                        break;
                    }
                }
                else
                {
                    // Every later link must hold the pair chosen by the first link plus form 15;
                    // one miss rejects this chain and the next chain is tried.
                    if (!link.hasForm(sapa) || !link.hasForm(icjct) || !link.hasForm(15)) 
                    {
                        f = 0;
                        break;
                    }
                }
            }
            // One fully matching chain is enough: the scan stops at the first one and the result
            // is true.
            if (f == 1) 
            {
                flag = true;
                break;
            }
        }
        
        return flag;
    }
    
    /**
     * 检查路链集合中是否存在一条所有link都具有相同IC或JCT形态及形态36的路链
     * 集合为空时认为有效
     * @param chainList
     * @return
     */
    boolean isValidChain2(ObjectArrayList<RoadChain> chainList)
    {
        // Same null/empty rule as isValidChain1, and a chain with no links passes here as well.
        if (chainList == null || chainList.size() == 0) 
        {
            return true;
        }
        boolean flag = false;
        ObjectListIterator iterator = chainList.iterator();
        RoadChain chain = null;
        LinkedList<RdLinkElement> linkList = null;
        RdLinkElement link = null;
        byte sapa = 0;
        byte f = 1;
        while (iterator.hasNext()) 
        {
            chain = (RoadChain) iterator.next();
            linkList = chain.getLinks();
            f = 1;
            for (int i = 0,n=linkList.size(); i<n; i++) 
            {
                link = linkList.get(i);
                if (i == 0) 
                {
                    // Here the variable sapa holds form 12 or 13 taken from the first link, with
                    // 12 chosen when a link has both; form 36 must sit alongside it.
                    if (link.hasForm(12) && link.hasForm(36)) 
                    {
                        sapa = 12;
                    }
                    else if (link.hasForm(13) && link.hasForm(36))
                    {
                        sapa = 13;
                    } 
                    else
                    {
                        f = 0;
                        break;
                    }
                }
                else
                {
                    // Later links must repeat the chosen 12/13 form and also carry form 36.
                    if (!link.hasForm(sapa) || !link.hasForm(36)) 
                    {
                        f = 0;
                        break;
                    }
                }
            }
            if (f == 1) 
            {
                flag = true;
                break;
            }
        }
        
        return flag;
    }
    
    /**
     * 获得节点上三条道路link组成的结构
     * @param node
     * @return
     */
    ThreeLinkJoinStruct getRelatedLinks(RdNodeElement node)
    {
        if (node == null) 
        {
            return null;
        }
        
        ThreeLinkJoinStruct retStruct = new ThreeLinkJoinStruct();
        ObjectOpenHashSet<RdLinkElement> linkSet = node.getRelateElements(RdLinkElement.class);
        // Only nodes touching exactly three road links are considered; any other count returns
        // null.
        if (linkSet == null || linkSet.size() != 3) // 节点连接的道路link不是3条
        {
            return null;
        }
        
        ObjectIterator<RdLinkElement> iter = linkSet.iterator();
        RdLinkElement link = null;
        boolean saPaFlag = false;
        boolean icJctFlag = false;
        byte dirFlag = 0;
        while (iter.hasNext())
        {
            link = iter.next();
            dirFlag = getLinkNodeRelation(link, node);
            
            // Forms 12/13 are tested first, so a link that carries a ramp form and also 10 or 11
            // is sorted here and does not set icJctFlag.
            if (link.hasForm(12) || link.hasForm(13)) 
            { // IC或JCT
                // A two-way IC/JCT link (direct 0 or 1) disqualifies the whole node.
                if (link.getDirect() == 0 || link.getDirect() == 1) 
                { // 双向进出道路
                    return null;
                }
                
                // Slots fill in the hash set's iteration order. A third link with the same
                // direction overwrites inLink2 or outLink2, so three entering links give inLink1
                // and inLink2 but no outLink1, which is kind 0.
                if (dirFlag == 1) 
                { // inLink
                    if (retStruct.inLink1 == null) 
                    {
                        retStruct.inLink1 = link;
                    }
                    else
                    {
                        retStruct.inLink2 = link;
                    }
                }
                else if (dirFlag == 2) 
                { // outLink
                    if (retStruct.outLink1 == null) 
                    {
                        retStruct.outLink1 = link;
                    }
                    else
                    {
                        retStruct.outLink2 = link;
                    }
                }
                else if (dirFlag == 3) 
                { // 双向进出
                    retStruct.ioLink = link;
                }
                else
                {
                    // Relation 0 (the node is not an endpoint of the link, or direct is an
                    // unhandled value) disqualifies the node.
                    return null;
                }
                saPaFlag = true;
            }
            else if (link.hasForm(10) || link.hasForm(11)) 
            { // SAPA
                // Links with form 10/11 but neither 12 nor 13 land here. Unlike IC/JCT links they
                // may be two-way, so only this branch can fill ioLink.
                if (dirFlag == 1) 
                { // inLink
                    if (retStruct.inLink1 == null) 
                    {
                        retStruct.inLink1 = link;
                    }
                    else
                    {
                        retStruct.inLink2 = link;
                    }
                }
                else if (dirFlag == 2) 
                { // outLink
                    if (retStruct.outLink1 == null) 
                    {
                        retStruct.outLink1 = link;
                    }
                    else
                    {
                        retStruct.outLink2 = link;
                    }
                }
                else if (dirFlag == 3) 
                { // 双向进出道路
                    retStruct.ioLink = link;
                }
                else
                {
                    return null;
                }
                icJctFlag = true;
            }
            else
            { // 既不是SAPA也不是IC或JCT的道路link
                return null;
            }
        }
        
        // saPaFlag is set by the 12/13 branch and icJctFlag by the 10/11 branch; the struct is
        // returned only when both kinds of link meet at the node.
        if (saPaFlag && icJctFlag) { 
            return retStruct;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * 获得道路与节点之间的关系
     * @param link
     * @param node
     * @return 0 不能判断关系 1-进入 2-退出 3-进出
     */
    byte getLinkNodeRelation(RdLinkElement link,RdNodeElement node)
    {
        // 方向为0或1的道路link，认为该link可以进入和退出
        byte rel = 0;
        // Direct 2 is read as travel from the start node to the end node, direct 3 as the reverse,
        // and 0 or 1 as two-way; the result is 1 for enter, 2 for leave and 3 for both.
        if (link == null || node == null) {
            return rel;
        }
        
        RdNodeElement sNode = link.getStartNode();
        RdNodeElement eNode = link.getEndNode();
        byte dir = link.getDirect();
        // Example: a link whose start node is N and whose direct is 2 leaves N (2); seen from its
        // end node the same link enters (1). With direct 3 the two roles swap.
        if(sNode.equals(node))
        {
            if(dir==0||dir==1){  rel =3; }
            else if(dir==2){ rel=2; }
            else if(dir==3){  rel=1;}
        }
        else if(eNode.equals(node))
        {
            if(dir==0||dir==1){  rel=3; }
            else if(dir==2){ rel=1; }
            else if(dir==3){  rel=2; }
        }
        // Stays 0 when node is neither endpoint of the link or direct is outside 0–3.
        return rel;
    }
    
    /**
     * ICJct路链搜索时的过滤器
     */
    class RoadChainFilter extends SearchFilter
    {
        /**
         * Returns the subset of outLinks allowed to extend a forward chain, or null to stop it;
         * preLinks is the chain so far, and its last link is the one being left.
         */
        @Override
        public ObjectOpenHashSet<RdLinkElement> OutLinkFilter(LinkedList<RdLinkElement> preLinks, ObjectOpenHashSet<RdLinkElement> outLinks)
        {
            if (outLinks == null) 
            {
                return null;
            }
            RdNodeElement node = null;
            RdLinkElement preLink = preLinks.getLast();
            // For a one-link chain the far end follows travel direction: the end node, unless
            // direct is 3, where travel runs from end to start. Direct 0 or 1 is treated like 2.
            if (preLinks.size() == 1) 
            {
                if (preLinks.get(0).getDirect() != 3) 
                {
                    node = preLinks.get(0).getEndNode();
                }
                else
                {
                    node = preLinks.get(0).getStartNode();
                }
            }
            else
            {
                // For longer chains the far end is whichever node of the last link is not shared
                // with the link before it.
                if (preLink.getJointPoint(preLinks.get(preLinks.size()-2)).equals(preLink.getStartNode())) 
                {
                    node = preLink.getEndNode();
                }
                else
                {
                    node = preLink.getStartNode();
                }
            }

            // 1.获得node点的进入线，如果进入线中存在sapa，则返回null
            ObjectOpenHashSet<RdLinkElement> inLinks = PathSearcher.getNodeOfEntryLinks(node);
            // The link being left is dropped so that only other links entering the node are
            // screened; any SAPA (10/11) among them stops extension by returning null.
            inLinks.remove(preLink);
            ObjectIterator<RdLinkElement> iter = inLinks.iterator();
            RdLinkElement link = null;
            while (iter.hasNext()) 
            {
                link = iter.next();
                if (link.hasForm(10) || link.hasForm(11)) 
                {
                    return null;
                }
            }
            
            // 2.如果是sapa，IC或JCT，则将该道路link添加到允许延伸的道路集合中
            ObjectOpenHashSet<RdLinkElement> retLinks = null;
            // Only SAPA or IC/JCT links may continue the chain; retLinks stays null when none
            // qualify, which also ends extension.
            iter = outLinks.iterator();
            link = null;
            while (iter.hasNext()) 
            {
                link = iter.next();
                if (link.hasForm(10) || link.hasForm(11) || link.hasForm(12) || link.hasForm(13))
                {
                    if (retLinks == null) 
                    {
                        retLinks = new ObjectOpenHashSet<RdLinkElement>();
                    }
                    retLinks.add(link);
                }
            }
            
            return retLinks;
        }

        /**
         * Accepts a forward chain when, at its end node, some other link is benxian, or is a SAPA
         * link that can enter the node (direct 3 starting there, direct 2 ending there, or
         * two-way). Example: a form-10 link with direct 2 whose end node is eNode flows into eNode
         * and validates the chain.
         */
        @Override
        public boolean isValidChain(RoadChain roadChain) 
        {
            RdNodeElement eNode = roadChain.getEnode();
            RdLinkElement eLink = roadChain.getLinks().getLast();
            ObjectOpenHashSet<RdLinkElement> linkSet = eNode.getRelateElements(RdLinkElement.class);

            ObjectIterator<RdLinkElement> iter = linkSet.iterator();
            RdLinkElement link = null;
            while (iter.hasNext()) 
            {
                link = iter.next();
                if (link.equals(eLink)) 
                {
                    continue;
                }
                if (link.isBenxian()) // 本线的路链，可以认为是有效
                {
                    return true;
                }
                else if ((link.getDirect() == 3 && link.getStartNode().equals(eNode))
                      || (link.getDirect() == 2 && link.getEndNode().equals(eNode))
                      || (link.getDirect() == 0)
                      || (link.getDirect() == 1)) 
                { // 存在SAPA
                    if (link.hasForm(10) || link.hasForm(11))
                    {
                        return true;
                    }
                }

            }
            return false;
        }
        
    }
    
    /**
     * 逆向路链搜索时的过滤器
     */
    class RoadChainAdverseFilter extends SearchFilter
    {
        /**
         * Mirrors the forward filter: the far node is taken against the direction of travel, and
         * exit links rather than entry links are screened for SAPA.
         */
        @Override
        public ObjectOpenHashSet<RdLinkElement> OutLinkFilter(LinkedList<RdLinkElement> preLinks, ObjectOpenHashSet<RdLinkElement> outLinks)
        {
            if (outLinks == null) 
            {
                return null;
            }
            RdNodeElement node = null;
            RdLinkElement preLink = preLinks.getLast();
            // One-link chain: the start node is used, unless direct is 3, where the upstream end
            // is the end node.
            if (preLinks.size() == 1) 
            {
                if (preLinks.get(0).getDirect() != 3) 
                {
                    node = preLinks.get(0).getStartNode();
                }
                else
                {
                    node = preLinks.get(0).getEndNode();
                }
            }
            else
            {
                if (preLink.getJointPoint(preLinks.get(preLinks.size()-2)).equals(preLink.getStartNode())) 
                {
                    node = preLink.getEndNode();
                }
                else
                {
                    node = preLink.getStartNode();
                }
            }

            // 1.获得node点的退出线，如果退出线中存在sapa，则返回null
            ObjectOpenHashSet<RdLinkElement> inLinks = PathSearcher.getNodeOfExitLinks(node);
            // getNodeOfExitLinks supplies the node's exit links; after preLink is removed, any
            // SAPA among them returns null and stops extension.
            inLinks.remove(preLink);
            ObjectIterator<RdLinkElement> iter = inLinks.iterator();
            RdLinkElement link = null;
            while (iter.hasNext()) 
            {
                link = iter.next();
                if (link.hasForm(10) || link.hasForm(11)) 
                {
                    return null;
                }
            }
            
            // 2.如果是sapa，IC或JCT，则将该道路link添加到允许延伸的道路集合中
            ObjectOpenHashSet<RdLinkElement> retLinks = null;
            // Same form screen as the forward filter: only links with form 10, 11, 12 or 13
            // continue, and null is returned when none do.
            iter = outLinks.iterator();
            link = null;
            while (iter.hasNext()) 
            {
                link = iter.next();
                if (link.hasForm(10) || link.hasForm(11) || link.hasForm(12) || link.hasForm(13))
                {
                    if (retLinks == null) 
                    {
                        retLinks = new ObjectOpenHashSet<RdLinkElement>();
                    }
                    retLinks.add(link);
                }
            }
            
            return retLinks;
        }

        /**
         * Accepts a backward chain when a link at its terminal node is benxian, or is a SAPA link
         * that can leave that node (direct 2 starting there, direct 3 ending there, or two-way).
         */
        @Override
        public boolean isValidChain(RoadChain roadChain) 
        {
            RdNodeElement eNode = roadChain.getEnode();
            RdLinkElement eLink = roadChain.getLinks().getLast();
            // For a single-link chain the snode is examined instead of the enode; the last link is
            // still excluded from the scan.
            if (roadChain.size() == 1) 
            {
                eNode = roadChain.getSnode();
            }
            
            ObjectOpenHashSet<RdLinkElement> linkSet = eNode.getRelateElements(RdLinkElement.class);

            ObjectIterator<RdLinkElement> iter = linkSet.iterator();
            RdLinkElement link = null;
            while (iter.hasNext()) 
            {
                link = iter.next();
                if (link.equals(eLink)) 
                {
                    continue;
                }
                if (link.isBenxian()) // 本线的路链，可以认为是有效
                {
                    return true;
                }
                else if ((link.getDirect() == 2 && link.getStartNode().equals(eNode))
                      || (link.getDirect() == 3 && link.getEndNode().equals(eNode))
                      || (link.getDirect() == 0)
                      || (link.getDirect() == 1)) 
                { // 存在SAPA
                    if (link.hasForm(10) || link.hasForm(11))
                    {
                        return true;
                    }
                }

            }
            return false;
        }
        
    }
    
    /**
     * 节点上三条道路link组成的结构体
     */
    class ThreeLinkJoinStruct
    {
        /**
         * Each slot holds at most one link; which link lands in a numbered slot depends on the
         * hash-set order in getRelatedLinks.
         */
        RdLinkElement inLink1 = null;
        RdLinkElement inLink2 = null;
        RdLinkElement outLink1 = null;
        RdLinkElement outLink2 = null;
        RdLinkElement ioLink = null;
        
        /**
         * 获得三根线的关系
         * @return 0-其它 1-第一种结构 2-第二种结构 3-第三种结构
         */
        byte getStructKind()
        {
            // 第一种 两条进入线，一条退出线
            if (inLink1 != null && inLink2 != null && outLink1 != null) 
            {
                // Example: entries A and B with exit C give kind 1. Entry A, exit C and two-way D
                // give kind 3. One entry and two two-way links leave outLink1 null, so the result
                // is 0.
                return 1;
            }
            
            // 第二种 一条进入线，两条退出线
            if (inLink1 != null && outLink1 != null && outLink2 != null) 
            {
                return 2;
            }
            
            // 第三种 一条进入线，一条退出线，一条双向进出线
            if (inLink1 != null && outLink1 != null && ioLink != null) 
            {
                return 3;
            }
            
            // 其它
            return 0;
        }
    }

}
