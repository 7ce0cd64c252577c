/*
 * Validates 3D-pattern branch records (branch type 3) on the road theme's branch layer against the
 * geometry of their junction, writing each mismatch as an RD_BRANCH error to dbOutput and
 * committing once after the scan. runCheck passes each type-3 attribute to checkSingle3d, which
 * checks the eight-character pattern code, gathers the other type-3 branches returned for the same
 * in-link and node, and treats them as one junction group. Arrow codes starting with "c" mark the
 * main exit and "e" a secondary exit. For groups of two or three exits, pattern character 2 is
 * compared with the main turn angle, character 3 with the side of a secondary exit, characters 5
 * to 8 with hex bitmasks of the remaining exit links, and the last arrow digits with the order of
 * the secondary exits. The checkedsets field records branches already covered, so runCheck does
 * not evaluate a group again from another member.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.common.geometry.tool.NaviGeomHelper;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.GdbModelHelper;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement;
import com.qualatra.navicop.common.model.gdb.road.RdCrossElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;
import com.qualatra.navicop.common.util.Pair;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 3d模式图编号规则检查：检查3D模式图号、箭头图号与路口形状是否一致。
 */
public class Check3dPatternCode12052 extends GdbBussiRule {
    /**
     * Branches already evaluated as part of a group; filled by checkSingle3d and consulted by
     * runCheck before a branch's attributes are processed, so a sibling handled with an earlier
     * branch is not checked and reported twice.
     */
    private ObjectOpenHashSet<RdBranchElement> checkedsets =new ObjectOpenHashSet<RdBranchElement>();
    /**
     * Maps the second pattern-code character to an inclusive [min, max] range in degrees for the
     * angle from in-link to main out-link, used by checkTheSecCharacter; positive ranges use 0 to
     * 4, negative ranges 9, a, b and c. A character missing from the map, such as "5", can never
     * pass.
     */
    private Object2ObjectOpenHashMap<String, Pair<Integer,Integer>> charWithAngles =new Object2ObjectOpenHashMap<String, Pair<Integer,Integer>>();
    /**
     * Whole pattern codes that skip the group comparison: checkSingle3d accepts them only when no
     * sibling exists and the arrow code marks a secondary exit.
     */
    private ObjectOpenHashSet<String> special3ds;
    
    public Check3dPatternCode12052() {
        charWithAngles.put("0", new Pair<Integer,Integer>(-15, 15));
        charWithAngles.put("1", new Pair<Integer,Integer>(15, 45));
        charWithAngles.put("2", new Pair<Integer,Integer>(45, 75));
        charWithAngles.put("3", new Pair<Integer,Integer>(75, 105));
        charWithAngles.put("4", new Pair<Integer,Integer>(105, 180));
        charWithAngles.put("9", new Pair<Integer,Integer>(-45, -15));
        charWithAngles.put("a", new Pair<Integer,Integer>(-75, -45));
        charWithAngles.put("b", new Pair<Integer,Integer>(-105, -75));
        charWithAngles.put("c", new Pair<Integer,Integer>(-180, -105));
        special3ds=new ObjectOpenHashSet<String>();
        special3ds.add("80000080");
        special3ds.add("80100080");
    }

    /**
     * Returns false when the road theme is missing, when wantStop() ends the scan, or when the
     * final commit fails; errors found before a stop are not committed. Each branch not yet in
     * checkedsets has every type-3 attribute passed to checkSingle3d, and branches with a null
     * attribute list are skipped.
     */
    @Override
    public boolean runCheck() {
        logger.info("检查任务"+taskName+"---"+ruleId+"检查规则(3d-A-3d模式图编号规则检查)执行开始");
        
        RoadTheme model=gdbModel.getRoadTheme();
        if(model==null){
            logger.error("获取道路专题层失败");
            return false;
        }
        
        Layer<RdBranchElement> branchLayer = model.getBranchLayer();
        model.getCrossLayer();
        ObjectIterator<RdBranchElement> branchIter = branchLayer.iterator();
        while(branchIter.hasNext()){
            if(wantStop()){
                logger.error("检查任务"+taskName+"---"+ruleId+"检查规则被终止");
                return false;
            }
            
            RdBranchElement branch = (RdBranchElement) branchIter.next();
            // The test is per branch, so several type-3 attributes on one unchecked branch are
            // each passed to checkSingle3d.
            if(checkedsets.contains(branch)){
                continue;
            }
            if(branch.getId()==1143873103||branch.getId()==1143873104||branch.getId()==1143873031){
                logger.info("----------------------");
            }
            
            LinkedList<RdBranchElement.RdBranchAttribute> branchAttributes=branch.getAttribute();
            if(branchAttributes==null){
                continue;
            }
            Iterator<RdBranchElement.RdBranchAttribute> attriIter=branchAttributes.iterator();
            while(attriIter.hasNext()){
                RdBranchElement.RdBranchAttribute attri=attriIter.next();
                // Only branch type 3 carries a 3D pattern here; other attribute types are ignored.
                if(attri.getBranchType()!=3){
                    continue;
                }
                checkSingle3d(branch,attri);     
            }
         
        }
        // All errors queued through addBranchError are written in this single commit.
        if(!dbOutput.commit()){
            logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
            return false;
        }
        logger.info("检查任务"+taskName+"---"+ruleId+"检查规则(分歧-A-模式图号和形状及音声方向不匹配)结束");
        return true;
    }
    
    /**
     * Checks one type-3 attribute together with its sibling 3D branches. An invalid pattern code
     * on this branch or on any sibling ends the check early; otherwise the number of sibling
     * attributes selects the rule: none is an error, one forms a main/secondary pair, two form one
     * main and two secondaries, and more is an error. Later substring calls rely on the
     * eight-character length tested first.
     */
    public void checkSingle3d(RdBranchElement branch,RdBranchElement.RdBranchAttribute attri){
        // Out-links already used by the group; getOtherLinkCode leaves these out when counting the
        // remaining directions.
        ObjectOpenHashSet<RdLinkElement> outlinks=new ObjectOpenHashSet<RdLinkElement>();
        outlinks.add(branch.getOutLink());

        String ruleDesc;
        // A missing or non-eight-character pattern code stops every further check for this
        // attribute, because all later steps index into the code.
        if(attri.getPatternCode()==null||attri.getPatternCode().length()!=8){
            ruleDesc="3d缺少底图号码";
            addBranchError(ruleDesc, branch);
            return;
        }
        // A wrong first character is reported, but the other checks still run.
        if(!attri.getPatternCode().substring(0, 1).equals("8")&&!attri.getPatternCode().substring(0, 1).equals("5")){
            ruleDesc="3D号第一位应为“8”或“5”";
            addBranchError(ruleDesc, branch);
        }
            
        // This test runs for this branch before siblings are looked up, so it is reported even
        // when the group check stops early.
        checkTheSixCode(branch,attri);

        //找连点的link的3d，进行比较
        LinkedList<RdBranchElement> branches1=GdbModelHelper.getBranches(branch.getInLink(), branch.getNode(), 2);
        // Collects each type-3 attribute of every other branch returned by getBranches for this
        // in-link and node; a sibling with two type-3 attributes contributes two entries, and the
        // branch itself is skipped by id.
        LinkedList<Pair<RdBranchElement,RdBranchElement.RdBranchAttribute>> branchInfos=new LinkedList<Pair<RdBranchElement,RdBranchElement.RdBranchAttribute>>();
        Iterator<RdBranchElement> branchI=branches1.iterator();
        while(branchI.hasNext()){           
            RdBranchElement branch1=branchI.next();
            if(branch.getId()==branch1.getId()) continue;
            Iterator<RdBranchElement.RdBranchAttribute> attrIter=branch1.getAttribute().iterator();
            while(attrIter.hasNext()){
                RdBranchElement.RdBranchAttribute attri1=attrIter.next();
                if(attri1.getBranchType()!=3){
                    continue;
                }
                // A sibling with an unusable pattern code is reported and marked checked, and the
                // whole group check stops; the current branch is not added to checkedsets at this
                // point.
                if(attri1.getPatternCode()==null||attri1.getPatternCode().length()!=8){
                    ruleDesc="3d缺少底图号码";
                    addBranchError(ruleDesc, branch1);
                    checkedsets.add(branch1);
                    return;
                }
                branchInfos.add(new Pair<RdBranchElement,RdBranchElement.RdBranchAttribute>(branch1,attri1));
            }
        }
        //走到这里，以下的3d都必须比较
        checkedsets.add(branch);
        //其余3d的第6位编码检查
        
        Iterator<Pair<RdBranchElement,RdBranchElement.RdBranchAttribute>> branIter=branchInfos.iterator();
        // Only once every sibling code is valid is the current branch marked; each sibling then
        // gets the sixth-character test and is marked, so runCheck will not start a new group from
        // it.
        while(branIter.hasNext()){
            Pair<RdBranchElement,RdBranchElement.RdBranchAttribute> newPair=branIter.next();
            RdBranchElement pbranch=newPair.getFirst();
            RdBranchElement.RdBranchAttribute pattri=newPair.getSecond();
            checkTheSixCode(pbranch,pattri);
            checkedsets.add(pbranch);
        }
        //特殊3d规则检查,只允许有一条出线，且箭头图号须为副出线
        if(special3ds.contains(attri.getPatternCode())){
            if(branchInfos.size()==0&&attri.getArrowCode().substring(0,1).equals("e")){
               return; 
            }
            else{
                ruleDesc="特殊3d应该只有副退出线，没有主退出线";
                addBranchError(ruleDesc, branch);
                return;
            }
        }
        
        //单独处理0条,1条,2条,3条让逻辑清晰些
        if(branchInfos.size()==0){
            // With no sibling there is no second exit to pair with; no return is needed because
            // none of the later size tests match.
            ruleDesc="3d退出link必须一个为主一个为副，同时箭头图号的后七位完全相同且和模式图号的后七位相同";
            addBranchError(ruleDesc, branch);
        }
        if(branchInfos.size()==1){
            RdBranchElement branch1=branchInfos.get(0).getFirst();
            RdBranchElement.RdBranchAttribute attri1=branchInfos.get(0).getSecond();
            RdBranchElement mbranch=null;//主出线
            RdBranchElement fbranch=null;//副出线
            RdBranchElement.RdBranchAttribute mattri=null;//主出线
            RdBranchElement.RdBranchAttribute fattri=null;//副出线
            // Exactly one of the two arrow codes must start with "c" and the other with "e"; if
            // both or neither do, mbranch stays null and the next test reports the pair.
            if(attri.getArrowCode().substring(0, 1).equals("c")&&attri1.getArrowCode().substring(0, 1).equals("e")){
                mbranch=branch;
                mattri=attri;
                fbranch=branch1;
                fattri=attri1;
            }
            if(attri.getArrowCode().substring(0, 1).equals("e")&&attri1.getArrowCode().substring(0, 1).equals("c")){
                mbranch=branch1;
                mattri=attri1;
                fbranch=branch;
                fattri=attri;
            }
            // Characters 2 to 8 of this arrow code must equal those of its pattern code and of the
            // sibling's arrow code. Example: pattern 81000080 with arrows c1000080 and e1000080
            // passes, while e1000081 on the sibling fails.
            if(mbranch==null||fbranch==null||!attri.getArrowCode().substring(1, 8).equals(attri.getPatternCode().substring(1, 8))||!attri.getArrowCode().substring(1, 8).equals(attri1.getArrowCode().substring(1, 8))){
                ruleDesc="3d退出link必须一个为主一个为副，同时箭头图号的后七位完全相同且和模式图号的后七位相同";
                addBranchError(ruleDesc, branch);
                return;
            }
            //模式图号后四位为"0100"时跳过后续检查
            if(attri.getPatternCode().endsWith("0100")) return;
            // Pattern codes ending in 0100 have already returned, so for them the angle, side and
            // other-direction checks are skipped. The angle and side tests read the main exit's
            // pattern code, whichever branch holds it.
            checkTheSecCharacter(mbranch, mattri);
            checkTheThridCharacter(mbranch,mattri,fbranch,fattri);
            //其它的
            outlinks.add(branch1.getOutLink());
            // With both exits in outlinks, only the remaining exits at the node or its cross are
            // encoded and compared with characters 5 to 8 of this branch's pattern code.
            int codes[] = getOtherLinkCode(branch.getInLink(),branch.getNode(),outlinks);
            checkOtherCode(branch, attri.getPatternCode(), codes);            
        }
        if(branchInfos.size()==2){
            RdBranchElement branch1=branchInfos.get(0).getFirst();
            RdBranchElement.RdBranchAttribute attri1=branchInfos.get(0).getSecond();
            RdBranchElement branch2=branchInfos.get(1).getFirst();
            RdBranchElement.RdBranchAttribute attri2=branchInfos.get(1).getSecond();
            // Exactly one of the three arrow codes must start with "c" and the other two with "e";
            // for example c, e, e in any order passes, while c, c, e fails.
            if(isMainOutlink(attri)&&isFuOutlink(attri1)&&isFuOutlink(attri2)
              ||isMainOutlink(attri1)&&isFuOutlink(attri)&&isFuOutlink(attri2)
              ||isMainOutlink(attri2)&&isFuOutlink(attri1)&&isFuOutlink(attri)      ){
              //--第1位正确向下运行 ，真正不正确的就是另两个关系不正确返回
            }else{
                ruleDesc="3d退出link为三条，则应该为一个主，两个副，同时箭头图号的2-7完全相同且和模式图号的后2-7位相同";
                addBranchError(ruleDesc, branch);
                return;
            }
            // Each pattern code must match its own arrow code on characters 2 to 6, and this
            // branch's arrow code must match both siblings' arrow codes on the same characters.
            if(!attri.getPatternCode().substring(1, 6).equals(attri.getArrowCode().substring(1, 6))||
               !attri1.getPatternCode().substring(1, 6).equals(attri1.getArrowCode().substring(1, 6))||
               !attri2.getPatternCode().substring(1, 6).equals(attri2.getArrowCode().substring(1, 6))||
               !attri.getArrowCode().substring(1, 6).equals(attri1.getArrowCode().substring(1, 6))||
               !attri.getArrowCode().substring(1, 6).equals(attri2.getArrowCode().substring(1, 6))){
                ruleDesc="3d退出link为三条，则应该为一个主，两个副，同时箭头图号的2-7完全相同且和模式图号的后2-7位相同";
                addBranchError(ruleDesc, branch);
                return;
            }
            // Roles follow the arrow prefixes already validated; when the main exit is a sibling,
            // this branch becomes the first secondary exit and the order of the rest is kept.
            RdBranchElement.RdBranchAttribute mattri=null;//主出线
            RdBranchElement.RdBranchAttribute fattri1=null;//副出线1
            RdBranchElement.RdBranchAttribute fattri2=null;//副出线2
            RdBranchElement mbranch=null;//主出线
            RdBranchElement fbranch1=null;//副出线1
            RdBranchElement fbranch2=null;//副出线2
            //先确定下主副出线情况，便于以后的检查
            if(isMainOutlink(attri)){
                mattri=attri;
                mbranch=branch;
                fattri1=attri1;
                fbranch1=branch1;
                fattri2=attri2;
                fbranch2=branch2;
            }else if(isMainOutlink(attri1)){
                mattri=attri1;
                mbranch=branch1;                
                fattri1=attri;
                fbranch1=branch;
                fattri2=attri2;
                fbranch2=branch2;

            }else{
                mattri=attri2;
                mbranch=branch2;               
                fattri1=attri;
                fbranch1=branch;                
                fattri2=attri1;
                fbranch2=branch1;
            }
          //检查第8位编码
            if((mattri.getArrowCode().substring(7).equals("0")&&fattri1.getArrowCode().substring(7).equals("0")&&fattri2.getArrowCode().substring(7).equals("1"))
               ||(mattri.getArrowCode().substring(7).equals("0")&&fattri1.getArrowCode().substring(7).equals("1")&&fattri2.getArrowCode().substring(7).equals("0"))
               ||(mattri.getArrowCode().substring(7).equals("2")&&fattri1.getArrowCode().substring(7).equals("2")&&fattri2.getArrowCode().substring(7).equals("3"))
               ||(mattri.getArrowCode().substring(7).equals("2")&&fattri1.getArrowCode().substring(7).equals("3")&&fattri2.getArrowCode().substring(7).equals("2"))
               ||(mattri.getArrowCode().substring(7).equals("4")&&fattri1.getArrowCode().substring(7).equals("4")&&fattri2.getArrowCode().substring(7).equals("5"))
               ||(mattri.getArrowCode().substring(7).equals("4")&&fattri1.getArrowCode().substring(7).equals("5")&&fattri2.getArrowCode().substring(7).equals("4"))
               ||(mattri.getArrowCode().substring(7).equals("6")&&fattri1.getArrowCode().substring(7).equals("6")&&fattri2.getArrowCode().substring(7).equals("7"))
               ||(mattri.getArrowCode().substring(7).equals("6")&&fattri1.getArrowCode().substring(7).equals("7")&&fattri2.getArrowCode().substring(7).equals("6"))
               ||(mattri.getArrowCode().substring(7).equals("8")&&fattri1.getArrowCode().substring(7).equals("8")&&fattri2.getArrowCode().substring(7).equals("9"))
               ||(mattri.getArrowCode().substring(7).equals("8")&&fattri1.getArrowCode().substring(7).equals("9")&&fattri2.getArrowCode().substring(7).equals("8"))){
               
            }else{
                // The eighth arrow characters must be an even digit d for the main exit and d and
                // d+1 for the two secondary exits, in either order; for example main 4 with
                // secondaries 5 and 4 passes, while main 4 with 4 and 4, or a main of 1, fails.
                ruleDesc="3分歧3D号第8位错误";
                addBranchError(ruleDesc, branch);
                return;
            }
            checkTheSecCharacter(mbranch, mattri);
            // After the swap, fattri1 holds the secondary exit whose eighth character equals the
            // main exit's and fattri2 the one with the next digit; the side check and
            // checkTheOutlinks depend on this order.
            if(mattri.getArrowCode().substring(7).equals(fattri2.getArrowCode().substring(7))){
                //主线8位与副线2 8位相同 交换一下
                RdBranchElement cbranch=null;
                //交换branch1和branch2
                cbranch=fbranch1;
                fbranch1=fbranch2;
                fbranch2=cbranch;

               
                RdBranchElement.RdBranchAttribute cattri=null;
                //交换attri1和attri2
                cattri=fattri1;
                fattri1=fattri2;
                fattri2=cattri;

            }
            // The side of the secondary exit sharing the main exit's digit is tested against
            // character 3 of the main pattern code.
            checkTheThridCharacter(mbranch,mattri,fbranch1,fattri1);
            
            
            outlinks.add(branch1.getOutLink());
            outlinks.add(branch2.getOutLink());
            // The other-direction counts use the main branch's in-link and node, but they are
            // compared with this branch's pattern code and errors are reported on this branch.
            int codes[] = getOtherLinkCode(mbranch.getInLink(),mbranch.getNode(),outlinks);
            checkOtherCode(branch, attri.getPatternCode(), codes);
            // Checks that the secondary exit with the lower digit turns less sharply from the
            // in-link than the one with the higher digit.
            checkTheOutlinks(fbranch1,fattri1,fbranch2,fattri2);
        }
        // Three or more sibling attributes mean four or more exits; the group is reported without
        // further checks.
        if(branchInfos.size()>2){
            ruleDesc="3d退出线大于三条";
            addBranchError(ruleDesc, branch);            
        }
    }
    
    /**
     * Queues one error linked to the given branch id; a failed add is only logged, and nothing is
     * stored until runCheck commits.
     */
    public void addBranchError(String ruleDesc,RdBranchElement branch){
        ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
        item.addPartObject("RD_BRANCH", branch.getId());
        if (!dbOutput.AddException(item)) {
            logger.error(ruleId + "结果输出失败, in Check3dPatternCode12001: " + dbOutput.getErrorMessage());
        }
    }

    /**
     * Compares the turn from in-link to out-link at the branch node with the range keyed by
     * character 2 of the pattern code; bounds are inclusive, so 45 fits both "1" and "2". Example:
     * character "2" allows 45 to 75, so 50 passes and 80 is reported on the branch.
     */
    public void checkTheSecCharacter(RdBranchElement branch,RdBranchElement.RdBranchAttribute attri )  {
        RdLinkElement inlink=branch.getInLink();
        RdLinkElement outlink=branch.getOutLink();
        RdNodeElement node=branch.getNode();
        branch.getoutNode();
        double angle = NaviGeomHelper.link2linkAngle(inlink, node, outlink, node);
        String character=attri.getPatternCode().substring(1, 2);
        if(charWithAngles.get(character)==null||
          (angle >charWithAngles.get(character).getSecond() || angle <charWithAngles.get(character).getFirst()    ) ){
            String ruleDesc="3d主退路与进入路角度应与3d规则号第二位一致";
            addBranchError(ruleDesc, branch);
        }
    }
   
    /**
     * Measures the angle from the main exit's out-link to the secondary exit's out-link, both
     * taken at the secondary branch's node. It then checks character 3 of the main pattern code: a
     * negative angle requires "0", a positive one "1", and exactly 0 is not checked. Errors are
     * reported on the main branch.
     */
    public void checkTheThridCharacter(RdBranchElement branch,RdBranchElement.RdBranchAttribute attri,RdBranchElement branch1,RdBranchElement.RdBranchAttribute attri2) {
       
        double angle;
        RdLinkElement outlink1=branch.getOutLink();
        RdLinkElement outlink2=branch1.getOutLink();
        branch.getoutNode();
        branch1.getoutNode();
        RdNodeElement node=branch1.getNode();
        angle= NaviGeomHelper.link2linkAngle(outlink1,node,outlink2,node);

       // 夹角小于0时第三位应为0，大于0时应为1
        if(angle<0&&!attri.getPatternCode().substring(2, 3).equals("0")){
            String ruleDesc="3d第三位为1副退路应在主退路的右侧";
            addBranchError(ruleDesc, branch);
        }
        if(angle>0&&!attri.getPatternCode().substring(2, 3).equals("1")){
            String ruleDesc="3d第三位为0副退路应在主退路的左侧 ";
            addBranchError(ruleDesc, branch);            
        }
        
    }
    /**
     * True when the arrow code starts with "c", which checkSingle3d treats as the main exit.
     */
    public boolean isMainOutlink(RdBranchElement.RdBranchAttribute attri){
        if(attri.getArrowCode().substring(0, 1).equals("c")){
            return true;
        }
        return false;
    }
    /**
     * True when the arrow code starts with "e", the marker checkSingle3d uses for a secondary
     * exit.
     */
    public boolean isFuOutlink(RdBranchElement.RdBranchAttribute attri){
        if(attri.getArrowCode().substring(0, 1).equals("e")){
            return true;
        }
        return false;
    }
    /**
     * Builds four values describing exits at the junction other than the in-link and the links in
     * outlinks; each angle is measured from the in-link and added into codes by calOtherCode.
     */
    public int[] getOtherLinkCode(RdLinkElement inlink,RdNodeElement node,ObjectOpenHashSet<RdLinkElement> outlinks){
        int codes[]={0,0,0,0};
        //codes[0]:-180~-105度, codes[1]:-105~15度, codes[2]:15~135度, codes[3]:135~180度
        //每个方向按角度区间累加位值
        ObjectSet<RdLinkElement> otherlinks = null;

        RdCrossElement cross=null;
        ObjectOpenHashSet<RdCrossElement> crosses=node.getRelateElements(RdCrossElement.class);
        // When getRelateElements returns null, exits are taken at the node itself and every angle
        // uses that node for both links.
        if(crosses==null){
            otherlinks = PathSearcher.getNodeOfExitLinks(node);
            ObjectIterator<RdLinkElement> otherIter=otherlinks.iterator();
            while(otherIter.hasNext()){
                RdLinkElement otherLink=(RdLinkElement)otherIter.next();
                if(outlinks.contains(otherLink)||otherLink.equals(inlink)){
                    continue;
                }
                double angle = NaviGeomHelper.link2linkAngle(inlink, node, otherLink, node);
                calOtherCode(angle, codes);            
            }
        }else{
            // With a cross, the first element of the related set is used and its exit joint links
            // are scanned; each angle is measured at that link's own joint node, not at the branch
            // node.
            cross=(RdCrossElement)crosses.toArray()[0];
            Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> crossLinks = cross.getExitJointLinks();
            otherlinks = crossLinks.keySet();
            ObjectIterator<RdLinkElement> otherIter=otherlinks.iterator();
            while(otherIter.hasNext()){
                RdLinkElement otherLink=(RdLinkElement)otherIter.next();
                if(outlinks.contains(otherLink)||otherLink.equals(inlink)){
                    continue;
                }
                double angle = NaviGeomHelper.link2linkAngle(inlink, node, otherLink, crossLinks.get(otherLink));
                calOtherCode(angle, codes);            
            }
        }
        return codes;
    }
    /**
     * Adds a bit value for each sub-range the angle falls in, so one link per sub-range yields a
     * bitmask in its group. Bounds are inclusive and overlap at shared edges: -15 adds 1 and 2 to
     * codes[1], giving 3, and -135 adds 1 and 2 to codes[0]. Two links in the same sub-range add
     * twice, so two links at 30 degrees give codes[2] = 16.
     */
    public void calOtherCode(double angle,int[] codes){
        if (angle >= -135 && angle <= -105) {
            codes[0]++;
        }
        if (angle >= -180 && angle <= -135) {
            codes[0]+=2;
        }
        if (angle >= -15 && angle <= 15) {
            codes[1]+=1;
        }
        if (angle >= -45 && angle <= -15) {
            codes[1]+=2;
        }
        if (angle >= -75 && angle <= -45) {
            codes[1]+=4;
        }
        if (angle >= -105 && angle <= -75) {
            codes[1]+=8;
        }
        if (angle >= 105 && angle <= 135) {
            codes[2]+=1;
        }
        if (angle >= 75 && angle <= 105) {
            codes[2]+=2;
        }
        if (angle >= 45 && angle <= 75) {
            codes[2]+=4;
        }
        if (angle >= 15 && angle <= 45) {
            codes[2]+=8;
        }
        if (angle >= 135 && angle <= 180) {
            codes[3]+=1;
        }    
    }
    /**
     * Each of the four values becomes lowercase hex and is compared with pattern characters 5 to 8
     * in order; a value of 16 or more gives two digits and can never match. Example: codes {0, 5,
     * 2, 0} match a pattern ending in 0520, where codes[1] = 5 comes from one link at -10 degrees
     * and one at -60.
     */
    public void checkOtherCode(RdBranchElement branch,String patternCode,int[] codes) {
        String code;
        String pcode;
        for (int i = 0; i < codes.length; i++) {
            //在底图上查找到的其他方向，如左侧 45-75度
            code=Integer.toHexString(codes[i]);
            //库中的比较的那位其他方向
            pcode=patternCode.substring(4+i,5+i);
            if(!code.equals(pcode)){
                String ruleDesc="3d某一方向上有无道路应与3d规则号"+(5+i)+"位一致";
                addBranchError(ruleDesc, branch); 
            }
        }
        return;
    }

    /**
     * Compares the secondary exits' absolute turn angles from their in-links with their last arrow
     * digits and reports on fbranch1; parseInt gets a digit because checkSingle3d's
     * eighth-character test allows only 0 to 9. From checkSingle3d, f1 is the main exit's digit d
     * and f2 is d+1, so an error follows when the first secondary turns more sharply, for example
     * 60 against 30 degrees.
     */
    public void checkTheOutlinks(RdBranchElement fbranch1,RdBranchElement.RdBranchAttribute fattri1,
            RdBranchElement fbranch2,RdBranchElement.RdBranchAttribute fattri2) {
        
        double angle1 = NaviGeomHelper.link2linkAngle(fbranch1.getInLink(), fbranch1.getNode(), fbranch1.getOutLink(), fbranch1.getNode());
        double angle2 = NaviGeomHelper.link2linkAngle(fbranch2.getInLink(), fbranch2.getNode(), fbranch2.getOutLink(), fbranch2.getNode());
        int f1=  Integer.parseInt(fattri1.getArrowCode().substring(7));
        int f2=  Integer.parseInt(fattri2.getArrowCode().substring(7));
        String ruleDesc;
        if((Math.abs(angle1)<Math.abs(angle2) )&&f1>f2){
            ruleDesc="用"+f2+"表示离与主退路角度较小的副退路，用"+f1+"来表示离主退路角度较大的副退路"; 
            addBranchError(ruleDesc, fbranch1);
        }
        if((Math.abs(angle1)>Math.abs(angle2) )&&f1<f2){
            ruleDesc="用"+f1+"表示离与主退路角度较小的副退路，用"+f2+"来表示离主退路角度较大的副退路"; 
            addBranchError(ruleDesc, fbranch1);
        }
        
        
        return;
        
    }

    /**
     * Reports an odd sixth character (1, 3, 5, 7, 9, b, d or f) only when the pattern code starts
     * with 80 or 50; codes with other leading pairs pass whatever their sixth character. Example:
     * 80000180 is reported, 81000180 is not.
     */
    public void checkTheSixCode( RdBranchElement branch,RdBranchElement.RdBranchAttribute attri) {
        String ruleDesc;
        if((attri.getPatternCode().substring(0, 2).equals("80")||attri.getPatternCode().substring(0, 2).equals("50"))&&
                (attri.getPatternCode().substring(5, 6).equals("1")||attri.getPatternCode().substring(5, 6).equals("3")||
                attri.getPatternCode().substring(5, 6).equals("5")||attri.getPatternCode().substring(5, 6).equals("7")||
                attri.getPatternCode().substring(5, 6).equals("9")||attri.getPatternCode().substring(5, 6).equals("b")||
                attri.getPatternCode().substring(5, 6).equals("d")||attri.getPatternCode().substring(5, 6).equals("f"))){
            ruleDesc="3D号第6位是13579bdf";
            addBranchError(ruleDesc, branch);
        }

        return;
    }
}
