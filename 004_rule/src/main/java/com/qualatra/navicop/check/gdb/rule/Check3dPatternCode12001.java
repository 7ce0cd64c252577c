/*
 * Checks branch records of type 3 on the road theme's branch layer and writes an error row for
 * each pattern-code or arrow-code rule that is broken. runCheck walks every branch and passes each
 * type-3 attribute to checkSingle3d. checkSingle3d validates that branch's 8-character pattern
 * code, then gathers the type-3 records of the other branches on the same in-link and node. By how
 * many of those records there are, it sorts them into a main exit (arrow code starting with "c")
 * and side exits (starting with "e"). Turn angles from NaviGeomHelper.link2linkAngle are then
 * compared with pattern characters 2, 3 and 5 to 8 and with the eighth arrow character.
 * checkedsets is shared across the walk, and errors are buffered through addBranchError until the
 * one commit at the end of runCheck.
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
 * 
 * ClassName:Check3dPatternCode12001 <br/>
 * Function: 分岔分析-A-模式图和形状及声音方向不匹配 <br/>
 */
@SuppressWarnings("unchecked")
public class Check3dPatternCode12001 extends GdbBussiRule
{
    /**
     * Branches already handled, either as the branch being checked or as a neighbour in another
     * branch's group; runCheck skips them. The set is never cleared, so it lasts as long as this
     * rule object.
     */
    private ObjectOpenHashSet<RdBranchElement> checkedsets = new ObjectOpenHashSet<RdBranchElement>();
    /**
     * Maps pattern character 2 to an inclusive range in degrees (first is the lower bound, second
     * the upper) that the main exit's turn angle from the in-link must fall in. For example, "2"
     * accepts 45..75 and "a" accepts -75..-45.
     */
    private Object2ObjectOpenHashMap<String, Pair<Integer, Integer>> charWithAngles = new Object2ObjectOpenHashMap<String, Pair<Integer, Integer>>();
    /**
     * Whole pattern codes for which checkSingle3d stops after the sixth-character checks, so no
     * exit-direction or arrow-code checks are run for them.
     */
    private ObjectOpenHashSet<String> special3ds;
    
    /**
     * 分岔分析-A-模式图和形状及声音方向不匹配
     */
    public Check3dPatternCode12001()
    {

        //规则号二位与角度范围对应关系
        charWithAngles.put("0", new Pair(-15,15));
        // Neighbouring ranges share their end points, so an angle of exactly 15 passes both "0"
        // and "1", and 45 passes both "1" and "2".
        charWithAngles.put("1", new Pair(15,45));
        charWithAngles.put("2", new Pair(45,75));
        charWithAngles.put("3", new Pair(75,105));
        charWithAngles.put("4", new Pair(105,180));
        charWithAngles.put("9", new Pair(-45,-15));
        charWithAngles.put("a", new Pair(-75,-45));
        charWithAngles.put("b", new Pair(-105,-75));
        charWithAngles.put("c", new Pair(-180,-105));

        //特殊模式图号，不进行退出线方向的检查
        special3ds = new ObjectOpenHashSet<>();
        special3ds.add("80000000");
        special3ds.add("80000200");
        special3ds.add("80100000");
        special3ds.add("80100001");
        special3ds.add("80000800");
        special3ds.add("80000802");
        special3ds.add("80000001");
        special3ds.add("80000002");
        special3ds.add("80000003");
        special3ds.add("80000004");
        special3ds.add("80000801");
        special3ds.add("80000803");
    }

    /**
     * Returns false when the road theme is missing, when wantStop asks to stop, or when the commit
     * fails; on the first two the buffered errors are not committed by this method. Each type-3
     * attribute of an unvisited branch is passed to checkSingle3d, even when the same branch has
     * several.
     */
    @Override
    public boolean runCheck()
    {
        logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(3d-A-3d模式图编号规则检查)执行开始");

        RoadTheme roadTheme = gdbModel.getRoadTheme();
        if (roadTheme == null)
        {
            logger.error("获取道路专题层失败");
            return false;
        }

        Layer<RdBranchElement> branchLayer = roadTheme.getBranchLayer();
        roadTheme.getCrossLayer();


        ObjectIterator<RdBranchElement> branchIter = branchLayer.iterator();
        while (branchIter.hasNext())
        {
            if (wantStop())
            {
                logger.error("检查任务" + taskName + "---" + ruleId + "检查规则被终止");
                return false;
            }
            RdBranchElement branch = branchIter.next();
            // A branch recorded while an earlier branch's group was checked is not started again,
            // so a group at one in-link and node is reported from the first of its branches
            // reached.
            if (checkedsets.contains(branch)) {
                continue;
            }
            if (branch.getId() == 1143873103 || branch.getId() == 1143873104 || branch.getId() == 1143873031) {
                logger.info("----------------------");
            }
            LinkedList<RdBranchElement.RdBranchAttribute> branchAttributes = branch.getAttribute();
            // Branches without an attribute list are skipped.
            if (branchAttributes == null) continue;
            Iterator<RdBranchElement.RdBranchAttribute> attriIter = branchAttributes.iterator();
            while (attriIter.hasNext()) {
                RdBranchElement.RdBranchAttribute attri = attriIter.next();
                if (attri.getBranchType() != 3) {
                    continue;
                }
                checkSingle3d(branch,attri);
            }
        }

        // Every error added through addBranchError during the walk is written only by this commit,
        // and a failure here makes the whole rule return false.
        if (!dbOutput.commit())
        {
            logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
            return false;
        }
        logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(分歧-A-模式图号和形状及音声方向不匹配)结束");
        return true;
    }

    /**
     *
     * checkSingle3d:检查3D是否正确. <br/>
     *
     * @param branch 分歧
     * @param attri 分歧属性
     */
    public void checkSingle3d(RdBranchElement branch, RdBranchElement.RdBranchAttribute attri) {
        // Exit links already covered by branch records; getOtherLinkCode leaves these out when it
        // counts the remaining directions at the node.
        ObjectOpenHashSet<RdLinkElement> outlinks = new ObjectOpenHashSet<>();
        outlinks.add(branch.getOutLink());
        // A missing code, or one not 8 characters long, ends the check at once, because every
        // later step reads characters up to index 7.
        if (attri.getPatternCode() == null || attri.getPatternCode().length() != 8) {
            String ruleDesc = "3d缺少底图号码";
            addBranchError(ruleDesc, branch);
            return;
        }
        //检查分歧点模式图号第一位必须为5或8
        if (!attri.getPatternCode().substring(0, 1).equals("8") && !attri.getPatternCode().substring(0, 1).equals("5")) {
            String ruleDesc = "3D号第一位应为“8”或“5”";
            addBranchError(ruleDesc, branch);
        }
        //检查分歧点模式图号第6位定义正确
        checkTheSixCode(branch,attri);
        //获取同一进入线和node上的分歧点，并检查3d号
        LinkedList<RdBranchElement> branches = GdbModelHelper.getBranches(branch.getInLink(), branch.getNode(), 2);
        // Neighbour branch and attribute pairs in the order found; the size of this list picks
        // which case is checked below.
        LinkedList<Pair<RdBranchElement,RdBranchElement.RdBranchAttribute>> branchInfos = new LinkedList<>();
        Iterator<RdBranchElement> branchI = branches.iterator();
        //检查分歧点
        while (branchI.hasNext()) {
            RdBranchElement branch1 = branchI.next();
            if (branch.getId() == branch1.getId())
                continue;
            Iterator<RdBranchElement.RdBranchAttribute> attrIter = branch1.getAttribute().iterator();
            while (attrIter.hasNext()) {
                RdBranchElement.RdBranchAttribute attri1 = attrIter.next();
                if (attri1.getBranchType() != 3) {
                    continue;
                }
                //检查3d号

                if (attri1.getPatternCode() == null || attri1.getPatternCode().length() != 8) {
                    //3d号不存在
                    String ruleDesc = "3d缺少底图号码";
                    // A neighbour with a bad code is reported against the neighbour and marked as
                    // checked. This ends the whole check of the current branch before it is itself
                    // added to checkedsets.
                    addBranchError(ruleDesc, branch1);
                    checkedsets.add(branch1);
                    return;
                }
                // One entry is made per type-3 attribute, so a neighbour with two such attributes
                // counts twice in the size cases below.
                branchInfos.add(new Pair<>(branch1,attri1));

            }
        }
        // The branch is marked only after every neighbour has passed the length test.
        checkedsets.add(branch);
        //检查同node上其他分歧的模式图号第6位
        Iterator<Pair<RdBranchElement,RdBranchElement.RdBranchAttribute>> branIter = branchInfos.iterator();
        while (branIter.hasNext()) {
            Pair<RdBranchElement,RdBranchElement.RdBranchAttribute> newPair = branIter.next();
            RdBranchElement pbranch = newPair.getFirst();
            RdBranchElement.RdBranchAttribute pattri = newPair.getSecond();
            // Each neighbour gets the sixth-character check and is marked, so runCheck will not
            // start a separate group check from it.
            checkTheSixCode(pbranch,pattri);
            checkedsets.add(pbranch);
        }
        // Only this branch's full code is looked up; the neighbours' codes are not.
        if (special3ds.contains(attri.getPatternCode()))
        {
            return;
        }
        //检查分歧点的方向，模式图号和箭头图号
        if (branchInfos.size() == 0) {
            String ruleDesc = "3d退出link必须一个为主一个为副，" + "同时箭头图号的后七位完全相同且和模式图号的后七位相同";
            addBranchError(ruleDesc, branch);
        }
        // Two exits: one arrow code must start with "c" (main) and the other with "e" (side),
        // whichever of the two branches holds which.
        if (branchInfos.size() == 1) {
            RdBranchElement branch1 = branchInfos.get(0).getFirst();
            RdBranchElement.RdBranchAttribute attri1 = branchInfos.get(0).getSecond();
            RdBranchElement mbranch = null, fbranch = null;
            RdBranchElement.RdBranchAttribute mattri = null, fattri = null;
            if (attri.getArrowCode().substring(0, 1).equals("c") && attri1.getArrowCode().substring(0, 1).equals("e")) {
                mbranch = branch;
                mattri = attri;
                fbranch = branch1;
                fattri = attri1;
            }
            if (attri.getArrowCode().substring(0, 1).equals("e") && attri1.getArrowCode().substring(0, 1).equals("c")) {
                mbranch = branch1;
                mattri = attri1;
                fbranch = branch;
                fattri = attri;
            }
            // Besides a missing main/side pair, arrow characters 2 to 8 of this branch must equal
            // its own pattern characters 2 to 8 and the other record's arrow characters 2 to 8.
            // For example, pattern 82100430 with arrows c2100430 and e2100430 passes.
            if (mbranch == null || fbranch == null ||
                    !attri.getArrowCode().substring(1, 8).equals(attri.getPatternCode().substring(1, 8)) ||
                    !attri.getArrowCode().substring(1, 8).equals(attri1.getArrowCode().substring(1, 8))) {
                String ruleDesc = "3d退出link必须一个为主一个为副，" + "同时箭头图号的后七位完全相同且和模式图号的后七位相同";
                addBranchError(ruleDesc, branch);
                return;
            }
            // When pattern characters 5 to 8 are "0100", the angle and direction checks are
            // skipped.
            if (attri.getPatternCode().substring(4).equals("0100")) {
                return;
            }
            // Angle checks are run on the main branch, while the direction-count errors below are
            // still reported against the branch being checked.
            checkTheSecCharacter(mbranch, mattri);
            checkTheThridCharacter(mbranch,mattri, fbranch, fattri);
            //统计其他退出线的方向编码
            outlinks.add(branch1.getOutLink());
            int[] codes = getOtherLinkCode(branch.getInLink(), branch.getNode(), outlinks);
            checkOtherCode(branch,attri.getPatternCode(), codes);
        }
        if (branchInfos.size() == 2) {
            RdBranchElement branch1 = branchInfos.get(0).getFirst();
            RdBranchElement.RdBranchAttribute attri1 = branchInfos.get(0).getSecond();
            RdBranchElement branch2 = branchInfos.get(1).getFirst();
            RdBranchElement.RdBranchAttribute attri2 = branchInfos.get(1).getSecond();
            // Three exits: each of the three records is tried as main with the other two as sides,
            // and the error is raised only when all three arrangements fail.
            if (!isMainOutlink(attri) || !isFuOutlink(attri1) || !isFuOutlink(attri2)) {
                if (!isMainOutlink(attri1) || !isFuOutlink(attri) || !isFuOutlink(attri2)) {
                    if (!isMainOutlink(attri2) || !isFuOutlink(attri1) || !isFuOutlink(attri)) {
                        String ruleDesc = "3d退出link为三条，则应该为一个主，两个副，" + "同时箭头图号的2-7完全相同且和模式图号的后2-7位相同";
                        addBranchError(ruleDesc, branch);
                        return;
                    }
                }
            }
            // Here only characters 2 to 6 (indexes 1 to 5) must match, between each record's
            // pattern and arrow codes and across all three arrow codes. The eighth arrow character
            // differs between the records and is checked below.
            if (!attri.getPatternCode().substring(1, 6).equals(attri.getArrowCode().substring(1, 6))
                    || !attri1.getPatternCode().substring(1, 6).equals(attri1.getArrowCode().substring(1, 6))
                    || !attri2.getPatternCode().substring(1, 6).equals(attri2.getArrowCode().substring(1, 6))
                    || !attri.getArrowCode().substring(1, 6).equals(attri1.getArrowCode().substring(1, 6))
                    || !attri.getArrowCode().substring(1, 6).equals(attri2.getArrowCode().substring(1, 6))) {
                String ruleDesc = "3d退出link为三条，则应该为一个主，两个副，" + "同时箭头图号的2-7完全相同且和模式图号的后2-7位相同";
                addBranchError(ruleDesc, branch);
                return;
            }
            //检查分歧点号码
            RdBranchElement.RdBranchAttribute mattri = null, fattri1 = null, fattri2 = null;
            RdBranchElement mbranch = null, fbranch1 = null, fbranch2 = null;
            // Roles are assigned by which record holds the "c" arrow code; passing the arrangement
            // test above means exactly that record is the main.
            if (isMainOutlink(attri)) {
                mattri = attri;
                mbranch = branch;
                fattri1 = attri1;
                fbranch1 = branch1;
                fattri2 = attri2;
                fbranch2 = branch2;
            } else {
                if (isMainOutlink(attri1)) {
                    mattri = attri1;
                    mbranch = branch1;
                    fattri1 = attri;
                    fbranch1 = branch;
                    fattri2 = attri2;
                    fbranch2 = branch2;
                } else {
                    mattri = attri2;
                    mbranch = branch2;
                    fattri1 = attri;
                    fbranch1 = branch;
                    fattri2 = attri1;
                    fbranch2 = branch1;
                }
            }
            // The eighth arrow characters must form one of five sets: the main takes an even digit
            // d (0, 2, 4, 6 or 8), and the two sides take d and d+1 in either order. For example,
            // main 4 with sides 5 and 4 passes, while main 4 with sides 5 and 5 fails.
            if ((mattri.getArrowCode().substring(7).equals("0") && fattri1.getArrowCode().substring(7).equals("0") && fattri2.getArrowCode().substring(7).equals("1")) ||
                    (mattri.getArrowCode().substring(7).equals("0") && fattri1.getArrowCode().substring(7).equals("1") && fattri2.getArrowCode().substring(7).equals("0")) ||
                    (mattri.getArrowCode().substring(7).equals("2") && fattri1.getArrowCode().substring(7).equals("2") && fattri2.getArrowCode().substring(7).equals("3")) ||
                    (mattri.getArrowCode().substring(7).equals("2") && fattri1.getArrowCode().substring(7).equals("3") && fattri2.getArrowCode().substring(7).equals("2")) ||
                    (mattri.getArrowCode().substring(7).equals("4") && fattri1.getArrowCode().substring(7).equals("4") && fattri2.getArrowCode().substring(7).equals("5")) ||
                    (mattri.getArrowCode().substring(7).equals("4") && fattri1.getArrowCode().substring(7).equals("5") && fattri2.getArrowCode().substring(7).equals("4")) ||
                    (mattri.getArrowCode().substring(7).equals("6") && fattri1.getArrowCode().substring(7).equals("6") && fattri2.getArrowCode().substring(7).equals("7")) ||
                    (mattri.getArrowCode().substring(7).equals("6") && fattri1.getArrowCode().substring(7).equals("7") && fattri2.getArrowCode().substring(7).equals("6")) ||
                    (mattri.getArrowCode().substring(7).equals("8") && fattri1.getArrowCode().substring(7).equals("8") && fattri2.getArrowCode().substring(7).equals("9")) ||
                    (mattri.getArrowCode().substring(7).equals("8") && fattri1.getArrowCode().substring(7).equals("9") && fattri2.getArrowCode().substring(7).equals("8"))) {
            } else {
                String ruleDesc = "3分歧3D号第8位错误";
                addBranchError(ruleDesc, branch);
                return;
            }
            checkTheSecCharacter(mbranch, mattri);
            // The sides are swapped so that fattri1 is the side sharing the main's digit and
            // fattri2 the one holding d+1. For example, main 2 with sides 3 and 2 becomes sides 2
            // and 3.
            if (mattri.getArrowCode().substring(7).equals(fattri2.getArrowCode().substring(7))) {
                RdBranchElement cbranch = null;
                cbranch = fbranch1;
                fbranch1 = fbranch2;
                fbranch2 = cbranch;
                RdBranchElement.RdBranchAttribute cattri = null;
                cattri = fattri1;
                fattri1 = fattri2;
                fattri2 = cattri;
            }
            // Only the side sharing the main's digit is compared with the main for left or right
            // placement.
            checkTheThridCharacter(mbranch,mattri,fbranch1, fattri1);
            outlinks.add(branch1.getOutLink());
            outlinks.add(branch2.getOutLink());
            // The main branch's in-link and node equal this branch's, since all records were
            // gathered on them.
            int[] codes1 = getOtherLinkCode(mbranch.getInLink(), mbranch.getNode(), outlinks);
            checkOtherCode(branch,attri.getPatternCode(), codes1);
            // Last, each side's arrow digit is compared with how sharply that side turns.
            checkTheOutlinks(fbranch1,fattri1,fbranch2,fattri2);
        }
        // More than two neighbour records cannot be sorted into roles, so only this error is
        // raised.
        if (branchInfos.size() > 2) {
            String ruleDesc = "3d退出线大于三条";
            addBranchError(ruleDesc, branch);
        }
    }

    /**
     * Builds one error item from the task, rule and description, tied to the branch id under the
     * RD_BRANCH part. A failed add is only logged, so checking continues.
     */
    public void addBranchError(String ruleDesc, RdBranchElement branch) {
        ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
        item.addPartObject("RD_BRANCH", branch.getId());
        if (!dbOutput.AddException(item))
        {
            logger.error(ruleId + "结果输出失败, in Check3dPatternCode12001: " + dbOutput.getErrorMessage());
        }
    }

    /**
     *
     * checkTheSecCharacter:Check judgment of the second character of the rule number. <br/>
     *
     * @param branch branch
     * @param attri rdbranchattribute
     */
    public void checkTheSecCharacter(RdBranchElement branch, RdBranchElement.RdBranchAttribute attri)
    {
        // The turn angle from in-link to out-link at the branch node must lie inside the inclusive
        // range that charWithAngles holds for pattern character 2. For example, code "82..."
        // passes with an angle of 60 and fails with 80. A character not in the map, such as "5",
        // is always reported.
        RdLinkElement inlink = branch.getInLink();
        RdLinkElement outlink = branch.getOutLink();
        RdNodeElement node = branch.getNode();
        branch.getoutNode();
        double angle = NaviGeomHelper.link2linkAngle(inlink, node, outlink, node);
        String character = attri.getPatternCode().substring(1, 2);
        if (charWithAngles.get(character) == null || angle > charWithAngles.get(character).getSecond() || angle < charWithAngles.get(character).getFirst()) {
            String ruleDesc = "3d主退路与进入路角度应与3d规则号第二位一致";
            addBranchError(ruleDesc, branch);
        }
    }

    /**
     *
     * checkTheThridCharacter:Check rule notation in third place of attribute<br/>
     *
     * @param branch1 branch1
     * @param attri1 rdbranchattribute1
     * @param branch2 branch2
     * @param attri2 rdbranchattribute2
     */
    public void checkTheThridCharacter(RdBranchElement branch1, RdBranchElement.RdBranchAttribute attri1, RdBranchElement branch2, RdBranchElement.RdBranchAttribute attri2) {
        RdLinkElement outlink1 = branch1.getOutLink();
        RdLinkElement outlink2 = branch2.getOutLink();
        branch1.getoutNode();
        branch2.getoutNode();
        RdNodeElement node = branch2.getNode();
        // Angle from the main exit to the side exit, both measured at the second branch's node. A
        // negative angle needs pattern character 3 to be "0" and a positive one needs "1"; an
        // angle of exactly 0 passes with any character. Errors go on the main branch.
        double angle = NaviGeomHelper.link2linkAngle(outlink1, node, outlink2, node);
        if (angle < 0) {
            if (!attri1.getPatternCode().substring(2, 3).equals("0")) {
                String ruleDesc = "3d第三位为1副退路应在主退路的右侧";
                addBranchError(ruleDesc, branch1);
            }
        }
        if (angle > 0) {
            if (!attri1.getPatternCode().substring(2, 3).equals("1")) {
                String ruleDesc = "3d第三位为0副退路应在主退路的左侧 ";
                addBranchError(ruleDesc, branch1);
            }
        }
    }

    /**
     * A record counts as a main exit when its arrow code starts with "c".
     */
    public boolean isMainOutlink(RdBranchElement.RdBranchAttribute attri)
    {
        if (attri.getArrowCode().substring(0, 1).equals("c")) {
            return true;
        }
        return false;
    }

    /**
     * A record counts as a side exit when its arrow code starts with "e"; any other first letter
     * is neither main nor side.
     */
    public boolean isFuOutlink(RdBranchElement.RdBranchAttribute attri)
    {
        if (attri.getArrowCode().substring(0, 1).equals("e")) {
            return true;
        }
        return false;
    }

    /**
     *
     * getOtherLinkCode:按角度统计除分歧退出线和进入线外其他退出线的方向编码. <br/>
     *
     * @param inlink 进入线
     * @param node 进入点
     * @param outlinks 分歧退出线
     * @return 模式图号第5到8位对应的编码
     */
    public int[] getOtherLinkCode(RdLinkElement inlink, RdNodeElement node, ObjectOpenHashSet<RdLinkElement> outlinks)
    {
        // Four counters, one for each of pattern characters 5 to 8. Each is a sum of the bit
        // values that calOtherCode adds for every further exit at the node.
        int[] codes = {0, 0, 0, 0};
        ObjectSet<RdLinkElement> otherlinks = null;
        ObjectOpenHashSet<RdCrossElement> crosses = null;
        RdCrossElement cross = null;
        // Without a related cross element, exits are read from the node and angles are measured
        // there. With one, the exit links of the first cross element in array order are used, and
        // each angle is measured at the node that getExitJointLinks stores for that link.
        crosses = node.getRelateElements(RdCrossElement.class);
        if (crosses == null) {
            otherlinks = PathSearcher.getNodeOfExitLinks(node);
            ObjectIterator<RdLinkElement> otherIter = otherlinks.iterator();
            while (otherIter.hasNext()) {
                RdLinkElement otherLink = otherIter.next();
                if (outlinks.contains(otherLink))
                    continue;
                // The in-link is skipped when it also appears among the exits.
                if (otherLink.equals(inlink))
                    continue;
                double angle = NaviGeomHelper.link2linkAngle(inlink, node, otherLink, node);
                calOtherCode(angle, codes);
            }
        } else {
            cross = (RdCrossElement) crosses.toArray()[0];
            Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> crossLinks = cross.getExitJointLinks();
            otherlinks = crossLinks.keySet();
            ObjectIterator<RdLinkElement> otherIter = otherlinks.iterator();
            while (otherIter.hasNext()) {
                RdLinkElement otherLink = otherIter.next();
                if (outlinks.contains(otherLink))
                    continue;
                if (otherLink.equals(inlink))
                    continue;
                double angle = NaviGeomHelper.link2linkAngle(inlink, node, otherLink, crossLinks.get(otherLink));
                calOtherCode(angle, codes);
            }
        }
        return codes;
    }

    /**
     * Adds a bit value to one counter for the angle band the exit falls in: codes[0] covers
     * -180..-105, codes[1] covers -105..15, codes[2] covers 15..135 and codes[3] covers 135..180.
     * For example, exits at -30 and 60 give codes[1]=2 and codes[2]=4, and two exits at -30 give
     * codes[1]=4. Bands are inclusive and share end points, so an exit at exactly -15 adds 1 and 2
     * to codes[1], making 3.
     */
    public void calOtherCode(double angle, int[] codes)
    {
        if (angle >= -135 && angle <= -105) {
            codes[0]++;
        }
        if (angle >= -180 && angle <= -135) {
            codes[0] += 2;
        }
        if (angle >= -15 && angle <= 15) {
            codes[1]++;
        }
        if (angle >= -45 && angle <= -15) {
            codes[1] += 2;
        }
        if (angle >= -75 && angle <= -45) {
            codes[1] += 4;
        }
        if (angle >= -105 && angle <= -75) {
            codes[1] += 8;
        }
        if (angle >= 105 && angle <= 135) {
            codes[2]++;
        }
        if (angle >= 75 && angle <= 105) {
            codes[2] += 2;
        }
        if (angle >= 45 && angle <= 75) {
            codes[2] += 4;
        }
        if (angle >= 15 && angle <= 45) {
            codes[2] += 8;
        }
        if (angle >= 135 && angle <= 180) {
            codes[3]++;
        }
    }

    /**
     *
     * checkOtherCode:Compares the direction codes with pattern code positions 5 to 8. <br/>
     *
     * @param branch branch
     * @param patternCode Pattern code
     * @param codes Code
     */
    public void checkOtherCode( RdBranchElement branch,String patternCode, int[] codes) {
        // Each counter, written in lower-case hex, must equal the pattern character at index 4+i.
        // For example, codes {0,2,4,0} require pattern characters 5 to 8 to be "0240". A count
        // above 15 becomes two hex digits and never matches one character. One error is added for
        // each mismatching position.
        for (int i = 0; i < codes.length; i++) {
            String code = Integer.toHexString(codes[i]);
            String pcode = patternCode.substring(4 + i, 5 + i);
            if (!code.equals(pcode)) {
                String ruleDesc = "3d某一方向上有无道路应与3d规则号" + (5 + i) + "位一致";
                addBranchError(ruleDesc, branch);
            }
        }
    }

    /**
     *
     * checkTheOutlinks:检查两条副退路箭头图号第8位与其角度大小是否对应. <br/>
     *
     * @param fbranch1 RdBranchElement
     * @param fattri1 RdBranchAttribute
     * @param fbranch2 RdBranchElement
     * @param fattri2 RdBranchAttribute
     */
    public void checkTheOutlinks(RdBranchElement fbranch1, RdBranchElement.RdBranchAttribute fattri1, RdBranchElement fbranch2, RdBranchElement.RdBranchAttribute fattri2) {
        // Each side's turn angle runs from its own in-link to its own out-link, and the side with
        // the smaller absolute angle must have the smaller or equal eighth arrow digit. For
        // example, angles 20 and -50 with digits 3 and 2 report an error on fbranch1. Equal
        // absolute angles are never reported.
        double angle1 = NaviGeomHelper.link2linkAngle(fbranch1.getInLink(), fbranch1.getNode(), fbranch1.getOutLink(), fbranch1.getNode());
        double angle2 = NaviGeomHelper.link2linkAngle(fbranch2.getInLink(), fbranch2.getNode(), fbranch2.getOutLink(), fbranch2.getNode());
        // substring(7) is a single digit here, because the eighth-character sets checked in
        // checkSingle3d hold only the digits 0 to 9.
        int f1 = Integer.parseInt(fattri1.getArrowCode().substring(7));
        int f2 = Integer.parseInt(fattri2.getArrowCode().substring(7));
        if (Math.abs(angle1) < Math.abs(angle2)) {			//角度较小的副退路应使用较小的图号
            if (f1 > f2) {
                String ruleDesc = "用" + f2 + "表示离与主退路角度较小的副退路，用" + f1 + "来表示离主退路角度较大的副退路";
                addBranchError(ruleDesc, fbranch1);
            }
        }
        if (Math.abs(angle1) > Math.abs(angle2)) {
            if (f1 < f2) {
                String ruleDesc = "用" + f1 + "表示离与主退路角度较小的副退路，用" + f2 + "来表示离主退路角度较大的副退路";
                addBranchError(ruleDesc, fbranch1);
            }
        }
    }


    /**
     * Applies only to codes starting with "80" or "50": pattern character 6 must not be an odd hex
     * digit (1, 3, 5, 7, 9, b, d or f). For example, "80000200" passes and "80000300" is reported.
     * Every caller has already ensured an 8-character code.
     */
    public void checkTheSixCode(RdBranchElement branch, RdBranchElement.RdBranchAttribute attri) {
        if (attri.getPatternCode().substring(0, 2).equals("80") || attri.getPatternCode().substring(0, 2).equals("50")) {
            if (attri.getPatternCode().substring(5, 6).equals("1") || attri.getPatternCode().substring(5, 6).equals("3") ||
                    attri.getPatternCode().substring(5, 6).equals("5") || attri.getPatternCode().substring(5, 6).equals("7") ||
                    attri.getPatternCode().substring(5, 6).equals("9") || attri.getPatternCode().substring(5, 6).equals("b") ||
                    attri.getPatternCode().substring(5, 6).equals("d") || attri.getPatternCode().substring(5, 6).equals("f")) {
                String ruleDesc = "3D号第6位是13579bdf";
                addBranchError(ruleDesc, branch);
            }
        }
    }
}
