/*
 * Checks each road crossing for consistent function class (FC) values between the links that join
 * it and the links inside it, and records at most one error item per crossing. runCheck walks the
 * crossing layer, skips crossings that isValidCross rejects, and hands the rest to
 * checkUturnBranch. That method collects the distinct FCs of the joint links that pass isValidLink
 * and picks a test by how many there are: more than four, exactly one, or two to four. For two to
 * four, FilterPath builds passable chains whose end links share the smallest FC, and
 * getFCTopInlink checks inner links against the shortest of those chains. hasRes and
 * isBreakWithThroughOut2 decide whether a turn restriction or a rise in FC number blocks a chain.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.common.geometry.tool.NaviGeomHelper;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdCrossElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RdRestrictionElement;
import com.qualatra.navicop.common.model.gdb.road.RdRoadElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;
import com.qualatra.navicop.common.util.Pair;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * 道路连接路
 */
public class LinkConnectRoadRule01353 extends GdbBussiRule {

    /**
     * 规则检查执行
     */
    @Override
    public boolean runCheck() {

        logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(道路连接路)执行开始");

        RoadTheme roadTheme = gdbModel.getRoadTheme();
        if (roadTheme == null) {
            logger.error("获取道路专题层失败");
            return false;
        }

        // A missing theme, crossing layer or restriction layer aborts the whole check with false
        // before any crossing is examined.
        Layer<RdCrossElement> crossLayer = roadTheme.getCrossLayer();
        if (crossLayer == null) {
            logger.info("获取道路路口层失败");
            return false;
        }
        // The restriction layer is only tested for presence; hasRes reaches restrictions through
        // each link's related elements instead.
        Layer<RdRestrictionElement> resLayer = roadTheme.getRestrictionLayer();
        if (resLayer == null) {
            logger.error("获取道路交限层失败");
            return false;
        }

        ObjectIterator<RdCrossElement> rdcrossIter = crossLayer.iterator();
        RdCrossElement cross = null;

        logger.info("GLM01353-iter执行开始");
        while (rdcrossIter.hasNext()) {
            cross = rdcrossIter.next();

            if (!isValidCross(cross)) {
                continue;
            }
            // The return value is ignored, because checkUturnBranch already queues its own error
            // and commits once per crossing.
            checkUturnBranch(cross);


            // The stop request is polled after each crossing, so crossings already handled keep
            // their committed results when false is returned.
            if (wantStop()) {
                logger.error("检查任务" + taskName + "---" + ruleId + "检查规则(道路连接路检查)被终止");
                return false;
            }

        }
        logger.info("GLM01353-iter执行结束");


        if (!dbOutput.commit()) {
            logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
            return false;
        }

        logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(道路连接路检查)执行完成");
        return true;

    }

    /**
     * 判断路口是否合理
     * @param cross
     * @return
     */
    private boolean isValidCross(RdCrossElement cross)
    {
        //没有内挂link时 排除
        if(cross.innerLinkCount() == 0 )
        {
            // Every later test compares counts against the inner link count, so a crossing with no
            // inner links is skipped outright.
            return false;
        }
        ObjectOpenHashSet<RdLinkElement> crossinnerLink = cross.getInnerLinkSet();
        ObjectIterator iterator = crossinnerLink.iterator();

        byte imiCodeTwoCount = 0; //imiCode为2的link个数
        byte imiCodeOneCount = 0; //imiCode为1的link个数
        byte imiCodeOneFormCount = 0; //imiCode为1且带形态39的link个数
        byte kind89or10Count = 0 ; //kind为8、9、10的link个数

        RdLinkElement innerLink = null;
        while (iterator.hasNext())
        {
            // Kind is counted before the imiCode branch, so every inner link adds to
            // kind89or10Count, even one that takes the continue.
            innerLink = (RdLinkElement) iterator.next();
            if (innerLink.getKind() == 8 || innerLink.getKind() == 9 || innerLink.getKind() == 10) {
                kind89or10Count++;
            }
            if(innerLink.getImiCode() == 2 ){
                imiCodeTwoCount++;
                continue;
            }
            else if(innerLink.getImiCode() == 1 ){
                imiCodeOneCount++;
                if(innerLink.hasForm(39)){
                    imiCodeOneFormCount++;
                }

            }
        }

        // 内挂link的kind全部为8、9、10时排除
        if(kind89or10Count == cross.innerLinkCount()){ return false; }

        if(imiCodeTwoCount == cross.innerLinkCount()){return false;}//所有内挂link的imiCode都为2时结束

        // Example: three inner links that all have imiCode 1, with exactly two of them carrying
        // form 39, are excluded. If all three carry form 39, the crossing is kept.
        if(imiCodeOneCount == cross.innerLinkCount() && imiCodeOneFormCount ==2 ){return false; }//所有内挂link的imiCode都为1且恰有两条带形态39时结束

        return true;
    }

    /**
     * 路FC连同和调头判定
     * @param cross
     * @return
     */
    private boolean checkUturnBranch(RdCrossElement cross) {


        // Only the keys (the joint links) are used here; the node each one maps to is not read.
        Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> crossJointLinks = cross.getJointLinks();
        ObjectSet<RdLinkElement> keys = crossJointLinks.keySet();
        ObjectIterator<RdLinkElement> iter = keys.iterator();

        // Holds the distinct FC values of the joint links that pass isValidLink. If every joint
        // link fails, fcCount is 0, no branch below matches, and only the commit runs.
        HashSet<Byte> setFC = new HashSet<Byte>();
        while (iter.hasNext()) {
            RdLinkElement jointlink = iter.next();
            if (isValidLink(jointlink)){
                setFC.add(jointlink.getFunctionClass());
            }
        }

        int fcCount = setFC.size();

        // 关联link的FC种类超过4种
        if(fcCount>4){
            // With more than four distinct FCs, the crossing is reported at severity 2 and no
            // further test runs.
            output(cross, "确认FC", 2);
            return true;
        }
        //内挂link中是否有不是和进入路口集合中FC相同的
        ObjectOpenHashSet<RdLinkElement> crossinnerLink1 = cross.getInnerLinkSet();
        ObjectIterator<RdLinkElement> innerLinkIter1 = crossinnerLink1.iterator();
        if(fcCount==1){
            // With fcCount 1, the set has exactly one element. Every inner link except kind 8, 9
            // and 10 must carry that FC. For example, joint FC {3} with an inner link of FC 4 is
            // reported.
            Byte fc = (Byte) setFC.toArray()[0];
            while(innerLinkIter1.hasNext()){
                RdLinkElement innerLink1 = innerLinkIter1.next();
                if(innerLink1.getKind() != 8 && innerLink1.getKind() != 9 && innerLink1.getKind() != 10){ //kind为8、9、10的link不管
                    if(innerLink1.getFunctionClass() != fc){
                        output(cross, "确认交叉口linkFC", 2);
                        return true;
                    }
                }

            }
        }

        // Both values start at 5, and FC 0 is ignored. Trace over {3,2,4}: 3 sets topFc to 3. Then
        // 2 moves the old 3 into top2Fc and sets topFc to 2. Then 4 is not below 3, so the result
        // is 2 and 3. A value of 5 or more never becomes either.
        byte topFc = 5;    //FC最小值
        byte top2Fc = 5;//FC次小值
        byte fcValue = 0;//路口中取出FC值
        Iterator<Byte> setFCiter = setFC.iterator();

        if(fcCount == 2 || fcCount==3 || fcCount ==4){                        //FC种类为2~4种时判断
            while(setFCiter.hasNext()){
                fcValue = setFCiter.next();
                if(fcValue < top2Fc && fcValue !=0&& fcValue >topFc){
                    top2Fc = fcValue;
                }
                if(fcValue < topFc&& fcValue !=0){
                    if(top2Fc>topFc){top2Fc=topFc;}
                    topFc = fcValue;
                }
            }

            // Only chains whose first and last links carry topFc are kept. They feed both the
            // dead-end test and the shortest-path test.
            ObjectArrayList<RoadChain> chainlist = FilterPath(cross,topFc);//筛选出首尾FC为最小值的通行chain

            // The result is ignored; any error has already been queued through output.
            getFCTopInlink(cross,topFc,top2Fc,chainlist); //确定这些较短道路内其他形态FC是否合理
        }

        // Commits the queued results of this crossing before runCheck moves on.
        if (!dbOutput.commit()) {
            logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
            return false;
        }

        return true;
    }

    /**
     * 错误输出
     * @param cross
     * @param ruleDesc
     * @param severity
     * @return
     */
    private boolean output(RdCrossElement cross, String ruleDesc,int severity) {
        // The crossing id is attached under "RD_CROSS". A false result means the item could not be
        // queued, and every caller ignores it.
        ErrorItem errorItem = new ErrorItem(taskName, ruleId, ruleDesc, severity);
        errorItem.addPartObject("RD_CROSS", cross.getId());

        if (!dbOutput.AddException(errorItem)) {
            logger.error(ruleId + "结果输出失败, in CrfIAntipoleDisRule28003: " + dbOutput.getErrorMessage());
            return false;
        }
        return true;
    }
    /**
     * 验证link可否
     *
     * @param link
     * @return
     */
    private boolean isValidLink(RdLinkElement link) {
        // 排除kind为9、10的link
        if (link.getKind() == 9 || link.getKind() == 10 ) {
            // Only kinds 9 and 10 are excluded here. The inner-link filters elsewhere also drop
            // kind 8.
            return false;
        }
        LinkedList<RdLinkElement.RdLinkLimit> linkLimits = link.getLinkLimits();

        // A link with no limit list, or with an empty one, is valid. A single limit of type 2 or 4
        // disqualifies it.
        if (linkLimits == null) {
            return true;
        }
        Iterator<RdLinkElement.RdLinkLimit> linkLimitIter = linkLimits.iterator();
        RdLinkElement.RdLinkLimit limit;
        while (linkLimitIter.hasNext()) {
            limit = linkLimitIter.next();
            if (limit.getType() == 2) { // 剔除限制类型2
                return false;
            }
            if (limit.getType() == 4) { // 剔除限制类型4
                return false;
            }

        }
        return true;
    }

    /**
     * 筛选chain 获取符合要求的chain
     * @param cross
     * @param topFc
     * @return
     */
    private ObjectArrayList<RoadChain> FilterPath(RdCrossElement cross, byte topFc) {

        // Starts from the crossing's go-through chains and appends the two-link chains built below
        // to that same list.
        ObjectArrayList<RoadChain> chains = cross.getGoThroughChain(null);//获取通行路线
        ObjectArrayList<RoadChain> chains2 = new ObjectArrayList<RoadChain>();

        Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> crossEntryJointLinks=cross.getEntryJointLinks();
        ObjectSet<RdLinkElement> Entrykeys = crossEntryJointLinks.keySet();
        ObjectIterator<RdLinkElement> Entryiter = Entrykeys.iterator();

        Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> crossExitJointLinks=cross.getExitJointLinks();
        ObjectSet<RdLinkElement> Exitkeys = crossExitJointLinks.keySet();
        ObjectIterator<RdLinkElement> Exititer = null;

        RoadChain chaintmp = null;
        LinkedList<RdLinkElement> links = null;
        RdLinkElement enlink=null;
        RdLinkElement exlink=null;
        // Pairs each entry link with each exit link that maps to the identical node object,
        // excluding a link paired with itself. For example, entry A and exit B both at node N give
        // the chain [A, B].
        while (Entryiter.hasNext()){                                      //同一node上的进入线和退出线组成两条link的chain
            enlink = (RdLinkElement) Entryiter.next();
            // A fresh iterator is needed for each entry link, because the previous pass has
            // exhausted the old one.
            Exititer = Exitkeys.iterator();
            while (Exititer.hasNext()){
                exlink = (RdLinkElement) Exititer.next();
                if(crossEntryJointLinks.get(enlink) == crossExitJointLinks.get(exlink) && enlink!=exlink){
                    links=new LinkedList<RdLinkElement>();
                    links.add(enlink);
                    links.add(exlink);
                    chaintmp = new RoadChain();
                    chaintmp.setLinks(links);
                    chains.add(chaintmp);
                }
            }
        }
        ObjectListIterator<RoadChain> chainIter = chains.iterator();
        RoadTheme roadTheme = gdbModel.getRoadTheme();
        roadTheme.getRoadLayer();
        // A chain is kept when both end links carry topFc, no adjacent pair breaks it, no
        // restriction leads from the first link to the last, and the two end links are not related
        // to equal non-null sets of road elements.
        while (chainIter.hasNext()){
            RoadChain roadChain = chainIter.next();
            RdLinkElement linkfirst = roadChain.get(0);
            RdLinkElement linklast = roadChain.get(roadChain.size()-1);
            if(linkfirst.getFunctionClass() == topFc && linklast.getFunctionClass() == topFc
                    && !isBreakWithThroughOut2(roadChain)
                    && !hasRes(linkfirst,linklast) && !(linkfirst.getRelateElements(RdRoadElement.class) != null &&  linklast.getRelateElements(RdRoadElement.class) != null && linkfirst.getRelateElements(RdRoadElement.class).equals(linklast.getRelateElements(RdRoadElement.class)))){
                chains2.add(roadChain);
            }
        }
        return chains2;
    }

    /**
     * chain中是否存在继续发生转弯(fc更低和有转弯限制)
     * @param chain
     * @return
     */
    private boolean isBreakWithThroughOut2(RoadChain chain)
    {
        // Walks adjacent link pairs and stops at the first pair that has a restriction from the
        // earlier link to the later one, or whose FC number rises. For example, FC sequence 2,2,3
        // returns true at the second pair. A chain with one link returns false.
        Iterator<RdLinkElement> linkIter = null;
        RdLinkElement link1 = null;
        RdLinkElement link2 = null;
        boolean hasRestiction =false;

        linkIter = chain.iterator();
        while (linkIter.hasNext()) {
            link2 = linkIter.next();
            if (link1 != null && link2 != null && (hasRes(link1, link2) ||
                    link1.getFunctionClass() < link2.getFunctionClass())) {
                hasRestiction = true;
                break;
            }
            link1 = link2;
        }
        return hasRestiction;
    }

    /**
     * 这些较短道路内其他形态FC是否合理
     * @param cross
     * @param topFc
     * @param top2Fc
     * @param chainlist1
     * @return
     */
    private boolean getFCTopInlink(RdCrossElement cross, byte topFc, byte top2Fc, ObjectArrayList<RoadChain> chainlist1) {

        // Only inner links outside kinds 8, 9 and 10 are judged by the FC comparison at the end.
        ObjectOpenHashSet<RdLinkElement> crossinnerLink = cross.getInnerLinkSet();//取出路口内挂link集合
        ObjectOpenHashSet<RdLinkElement> innerLinkWithout89 = new ObjectOpenHashSet<RdLinkElement>();

        ObjectIterator<RdLinkElement> innerIter = crossinnerLink.iterator();
        while(innerIter.hasNext()){                //获取除去kind为8、9、10的集合
            RdLinkElement innerlink = innerIter.next();
            if(innerlink.getKind() != 8 && innerlink.getKind() != 9 && innerlink.getKind() != 10){ //kind为8、9、10的link不管
                innerLinkWithout89.add(innerlink);
            }
        }

        Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> crossEntryJointLinks = cross.getEntryJointLinks();//查找路口入线
        ObjectSet<RdLinkElement> entryLinks = crossEntryJointLinks.keySet();
        ObjectIterator<RdLinkElement> entryIter = entryLinks.iterator();

        // Each entry link that carries topFc must appear somewhere in a kept chain. Otherwise the
        // crossing is reported as a dead end at severity 1 and the method stops.
        while (entryIter.hasNext()){
            RdLinkElement entrylink = entryIter.next();
            if(entrylink.getFunctionClass() == topFc&&!hasPassableLink(entrylink,chainlist1)){                     //最高FC的入线不在任何通行chain中
                output(cross,"FC断头",1);
                return false;
            }
        }
        Integer shortRoad=100;
        Integer sizeRoad=0;
        LinkedList<RoadChain> chainstmp = null;
        // Both maps are keyed by the (first link, last link) pair. One holds the shortest chain
        // length seen so far, and the other holds the chains of that length.
        Object2ObjectOpenHashMap<Pair<RdLinkElement,RdLinkElement>, LinkedList<RoadChain>> shortChain = new Object2ObjectOpenHashMap<Pair<RdLinkElement,RdLinkElement>, LinkedList<RoadChain>>();
        Object2ObjectOpenHashMap<Pair<RdLinkElement,RdLinkElement>, Integer> shortChainSize = new Object2ObjectOpenHashMap<Pair<RdLinkElement,RdLinkElement>, Integer>();

        RdLinkElement inlink = null;
        RdLinkElement outlink = null;
        Pair<RdLinkElement,RdLinkElement> pair=null;
        for(RoadChain chaintmp:chainlist1){   //找出每组（入线+出线）组合最短的通行线的link集合
            sizeRoad=chaintmp.size();
            inlink =new RdLinkElement();
            outlink = new RdLinkElement();
            RdNodeElement innode = new RdNodeElement();
            RdNodeElement outnode = new RdNodeElement();
            inlink = chaintmp.getFirstLink();
            outlink = chaintmp.getLastLink();
            // For each end link, the node lying on the crossing is used: the end node if it is a
            // crossing node, otherwise the start node. The angle is measured at those nodes.
            if(cross.getCrossNodes().contains(inlink.getEndNode())){
                innode=inlink.getEndNode();
            }else {
                innode=inlink.getStartNode();
            }
            if(cross.getCrossNodes().contains(outlink.getEndNode())){
                outnode=outlink.getEndNode();
            }else{
                outnode=outlink.getStartNode();
            }
            double angle = Math.abs ( NaviGeomHelper.link2linkAngle(inlink,innode,outlink,outnode));
            // Chains turning through 170 to 180 degrees count as U-turns and never take part in
            // choosing shortest paths.
            if (angle>=170&&angle<=180){   //170~180度视为调头，跳过
                continue;
            }

            pair = new Pair<RdLinkElement,RdLinkElement>();
            pair.setFirst(inlink);      //设置进出线匹配对
            pair.setSecond(outlink);

             shortRoad = shortChainSize.get(pair);     //判断是否存在相同 进出线匹配对
            // The first chain seen for a pair sets its length and starts its list.
            if(shortRoad == null){
                chainstmp = new LinkedList<RoadChain>();
                chainstmp.add(chaintmp);
                shortChainSize.put(pair, sizeRoad);
                shortChain.put(pair,chainstmp);
            }else if(sizeRoad.intValue() < shortRoad.intValue()){
                chainstmp = new LinkedList<RoadChain>();
                chainstmp.add(chaintmp);
                shortChainSize.remove(pair);
                shortChainSize.put(pair, sizeRoad);
                shortChain.remove(pair);
                shortChain.put(pair,chainstmp);
            }
            else if(sizeRoad == shortRoad){
                // On equal length: if exactly one chain is stored and one of its links has both
                // form 34 and form 50, the new chain replaces it. Otherwise the new chain is
                // appended alongside.
                chainstmp = shortChain.get(pair);
                if(chainstmp.size() == 1){
                    boolean isFuChain = false;
                    for(RdLinkElement linktmp:chainstmp.getFirst().getLinks()){
                        if(linktmp.hasForm(34)&& linktmp.hasForm(50)){
                                isFuChain =true;
                                break;
                        }
                    }
                    if(isFuChain){
                        chainstmp = new LinkedList<RoadChain>();
                        chainstmp.add(chaintmp);
                        shortChainSize.remove(pair);
                        shortChainSize.put(pair, sizeRoad);
                        shortChain.remove(pair);
                        shortChain.put(pair,chainstmp);
                    }else{
                        chainstmp.add(chaintmp);
                    }
                }else{
                    chainstmp.add(chaintmp);
                }

            }

        }
        ObjectSet<Map.Entry<Pair<RdLinkElement,RdLinkElement>, LinkedList<RoadChain>>> shortChainEntry = shortChain.entrySet();
        ObjectIterator<Map.Entry<Pair<RdLinkElement,RdLinkElement>, LinkedList<RoadChain>>> shortChainIter = shortChainEntry.iterator();
        ObjectOpenHashSet<RdLinkElement> links = new ObjectOpenHashSet<RdLinkElement>();
        // Collects the middle links of every kept shortest chain. Dropping the first and last
        // links means a two-link chain adds nothing.
        while (shortChainIter.hasNext()){
            for(RoadChain chaint:shortChainIter.next().getValue()){
                LinkedList<RdLinkElement> linkst = chaint.getLinks();
                linkst.pollFirst();
                linkst.pollLast();
                links.addAll(linkst);
            }
        }
        ObjectIterator<RdLinkElement> innerout89Iter = innerLinkWithout89.iterator();
        RdLinkElement linktmp = null;
        // An inner link on a shortest path must carry topFc, and every other judged inner link
        // must carry top2Fc. Example with topFc 2 and top2Fc 3: an on-path link with FC 3 is
        // reported, while an off-path link with FC 3 passes. The first mismatch reports and stops.
        while(innerout89Iter.hasNext()){
            linktmp = innerout89Iter.next();
            if(links.contains(linktmp)){
                if(linktmp.getFunctionClass() != topFc ){
                    output(cross, "确认交叉口linkFC", 2);
                    return false;
                }
            }else{
               if(linktmp.getFunctionClass() != top2Fc){
                   output(cross, "确认交叉口linkFC", 2);
                   return false;
               }
            }
        }
       return true;
    }

    /**
     * True when some route restriction related to inLink leads to outLink and has no condition
     * with either of the two listed vehicle values. A null or empty relation set gives false.
     */
    private boolean hasRes(RdLinkElement inLink, RdLinkElement outLink) {
        ObjectOpenHashSet<RdRestrictionElement> res1 = inLink.getRelateElements(RdRestrictionElement.class);
        if (res1 == null || res1.size() == 0) {
            return false;
        }
        ObjectIterator<RdRestrictionElement> resIter1 = res1.iterator();
        RdRestrictionElement resin = null;
        Iterator<RdRestrictionElement.RdRouteRestriction> resIter2;
        LinkedList<RdRestrictionElement.RdRouteRestriction.RestrictionCondition> restrictCondition;
        while(resIter1.hasNext()){
           resin = resIter1.next();
            LinkedList<RdRestrictionElement.RdRouteRestriction> restrictRoutes = resin.getRestrictRoutes();
            resIter2= restrictRoutes.iterator();
            while(resIter2.hasNext()){
                RdRestrictionElement.RdRouteRestriction resout =resIter2.next();
                // Any matching vehicle condition sets the flag, and that route is then ignored. A
                // route with a null condition list counts as applying to all vehicles.
                int hastruck = 0;
                restrictCondition = resout.getConditions();
                if(restrictCondition!=null){
                    Iterator<RdRestrictionElement.RdRouteRestriction.RestrictionCondition> resIter3 = restrictCondition.iterator();
                    RdRestrictionElement.RdRouteRestriction.RestrictionCondition rescod = null;
                    while(resIter3.hasNext()){
                        rescod = resIter3.next();
                        if(rescod.getVehicle() == 4 || rescod.getVehicle() == 4294967291L){
                            hastruck=1;
                        }
                    }
                }
                if(hastruck == 0&&resout.getOutLink().equals(outLink)){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 在通行组合对中是否出现该进入路
     * @param inLink
     * @param chainlist
     * @return
     */
    private boolean hasPassableLink(RdLinkElement inLink,ObjectArrayList<RoadChain> chainlist) {

        RoadChain chaintmp=null;
        // A null or empty chain list means no entry link is passable.
        if(chainlist == null || 0 == chainlist.size()){
            return false;
        }
        boolean isPassable=false;
        Iterator<RoadChain> iter = chainlist.iterator();
        while(iter.hasNext()) {
            chaintmp = iter.next();
            int sizeRoad = chaintmp.size();
            for (int i=0;i<sizeRoad;i++){
                // Matches by id at any position in the chain, not only as the first link, and
                // returns at the first hit.
                if(chaintmp.get(i).getId() == inLink.getId()){
                    isPassable = true;
                    return isPassable;
                }
            }
        }
        return isPassable;
    }
}
