/*
 * Checks road branch records for agreement between each attribute's pattern code, its arrow code,
 * its voice direction and the angles of the links at the branch node. runCheck walks every branch
 * in the road theme's branch layer and passes single branches and serial branches through separate
 * passes keyed on pattern-code prefixes. It calls checkBranchShapeVoice for groups of two
 * branches, checkBranchShapeVoice2 for groups of three, checkSpecialCode for codes found in the
 * specialCodes table, and check for one angle against the voice direction. The helpers only add
 * ErrorItems to dbOutput, and runCheck commits them once after the loop.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.common.geometry.tool.NaviGeomHelper;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.GdbModelHelper;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement.RdBranchAttribute;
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
 * Relies on the inherited taskName, ruleId, logger, gdbModel, dbOutput and wantStop. Every
 * mismatch found by any method here becomes one ErrorItem tagged with the branch id.
 */
public class CheckBranchPatternCode11037 extends GdbBussiRule{

	/**
	 * Maps a full pattern code, or a four-character prefix such as "8035", to pairs of (first
	 * arrow-code character, required voice direction). checkSpecialCode tries the full code first
	 * and then the first four characters, so "8035" matches any code that starts with it.
	 */
	private Object2ObjectOpenHashMap<String, ObjectOpenHashSet<Pair<String, Integer>>> specialCodes = new Object2ObjectOpenHashMap<String, ObjectOpenHashSet<Pair<String, Integer>>>();
	
	/**
	 * Tolerance for angles near zero, used as |angle| < errorAngle in check and in both shape
	 * methods. A value of 10 accepts 9.9 and rejects 10.
	 */
	int errorAngle = 10;
	
	//初始化   "80ff0005","80ff0007","80ff000a","80ff000e","80ff000c","80ff0015","8035"
	public CheckBranchPatternCode11037(){
		// The same set instance is stored under "80ff0005" and "80ff0007", so a change to it
		// affects both codes. For example, an arrow code starting "0" must have voice direction 5,
		// and one starting "1" must have 0.
		ObjectOpenHashSet<Pair<String, Integer>> viocesets = new ObjectOpenHashSet<Pair<String,Integer>>();
		viocesets.add(new Pair<String, Integer>("0",5));
		viocesets.add(new Pair<String, Integer>("1",0));
		viocesets.add(new Pair<String, Integer>("2",2));
		specialCodes.put("80ff0005",viocesets);
		specialCodes.put("80ff0007",viocesets);
		
		// Shared by "80ff000a" and "80ff000e". It has no entry for arrow character "2", so such
		// arrow codes match no pair and checkSpecialCode reports nothing for them.
		ObjectOpenHashSet<Pair<String, Integer>> viocesets1 = new ObjectOpenHashSet<Pair<String,Integer>>();
		viocesets1.add(new Pair<String, Integer>("0",5));
		viocesets1.add(new Pair<String, Integer>("1",2));
		specialCodes.put("80ff000a",viocesets1);
		specialCodes.put("80ff000e",viocesets1);
		
		ObjectOpenHashSet<Pair<String, Integer>> viocesets2 = new ObjectOpenHashSet<Pair<String,Integer>>();
		viocesets2.add(new Pair<String, Integer>("0",5));
		viocesets2.add(new Pair<String, Integer>("1",0));
		specialCodes.put("80ff000c",viocesets2);
		
		// Unlike the other sets, arrow character "0" requires voice direction 0 here.
		ObjectOpenHashSet<Pair<String, Integer>> viocesets3 = new ObjectOpenHashSet<Pair<String,Integer>>();
		viocesets3.add(new Pair<String, Integer>("0",0));
		viocesets3.add(new Pair<String, Integer>("1",0));
		viocesets3.add(new Pair<String, Integer>("2",2));
		specialCodes.put("80ff0015",viocesets3);
		
		// Stored under a four-character key, so the prefix lookup reaches it for longer codes such
		// as "8035xxxx".
		ObjectOpenHashSet<Pair<String, Integer>> viocesets10 = new ObjectOpenHashSet<Pair<String,Integer>>();
		viocesets10.add(new Pair<String, Integer>("0",5));
		viocesets10.add(new Pair<String, Integer>("1",0));
		viocesets10.add(new Pair<String, Integer>("2",2));
		specialCodes.put("8035",viocesets10);
	}
	
	@Override
	public boolean runCheck() {
		logger.info("检查任务"+taskName+"---"+ruleId+"检查规则(分歧-A-模式图号和形状及音声方向不匹配)执行开始");
		// A missing road theme ends the rule with false before anything is written or committed.
		RoadTheme roadTheme = gdbModel.getRoadTheme();
		if(roadTheme == null) {
			logger.error("获取道路专题层失败");
			return false;
		}
		
		// A key view of specialCodes. It decides whether a highway-prefix attribute goes to
		// checkSpecialCode or to the inline arrow/voice table.
		ObjectSet<String> sCodes = specialCodes.keySet();
		
		Layer<RdBranchElement> branchLayer = roadTheme.getBranchLayer();
		
		ObjectIterator<RdBranchElement> branchIter = branchLayer.iterator();

		while(branchIter.hasNext()) {
			
			// The stop flag is polled once per branch. Returning here skips the commit at the end,
			// so exceptions already added are not committed by this method.
			if(wantStop()) {
				logger.error("检查任务"+taskName+"---"+ruleId+"检查规则被终止");
				return false;
			}
			
			RdBranchElement branch = branchIter.next();
			if(branch.getId()==1144903580){
				logger.info("----------------------");
			}
			LinkedList<RdBranchAttribute> branchAttributes = branch.getAttribute();
			// A branch with no attribute list is skipped by both the single and the serial pass.
			if(branchAttributes == null) continue;
			//单一分歧
		    if(branch.isSingleBranch()){
		    	Iterator<RdBranchAttribute> baiter = branchAttributes.iterator();
		    	while(baiter.hasNext()){
		    		RdBranchAttribute attri = baiter.next();
		    		// Attributes of branch type 3 are excluded from the single-branch pass only.
		    		// The serial pass below does not test the type.
		    		if(attri.getBranchType()==3) continue;
		    		String patternCode = attri.getPatternCode();
		    		if (patternCode == null) continue;
		    		// Every later step takes substring(0, 4), so shorter codes are reported here
		    		// and skip the other checks. Codes of four to seven characters pass this test.
		    		if(patternCode.length() < 4){
		    			String ruleDesc = "分歧的模式图号应为8位";
		    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
		    			item.addPartObject("RD_BRANCH", branch.getId());
		    			
		    			if(!dbOutput.AddException(item)){
		    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
		    			}
		    		} else {
		    			//首先判断分歧的出线是否超过1条
		    			if(patternCode.substring(0, 4).equals("8021") || patternCode.substring(0, 4).equals("8022") || patternCode.substring(0, 4).equals("8023") || patternCode.substring(0, 4).equals("8027") || patternCode.substring(0, 4).equals("8026")){
		    				// The returned group contains this branch itself, which is why the
		    				// loops below skip the entry with the same id. A size of 1 means no
		    				// other branch shares the in-link at this node.
		    				LinkedList<RdBranchElement> branches = GdbModelHelper.getBranches(branch.getInLink(), branch.getNode(), 2); //获取线连接的所有分歧
		    				if(branches.size() == 1){
		    					
		    					String ruleDesc = "模式图号以8021/8022/8023/8026/8027开头的一组分歧只有一个箭头图";
		    	    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
		    	    			item.addPartObject("RD_BRANCH", branch.getId());
		    	    			if(!dbOutput.AddException(item)){
		    	    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
		    	    			}
		    	    			// Leaves the attribute loop of this branch entirely, so its
		    	    			// remaining attributes get no single-branch checks. The serial
		    	    			// pass still runs.
		    	    			break;
		    				}
		    				// Every attribute with a non-null code on every other branch in the
		    				// group is compared. With three group members, checkBranchShapeVoice
		    				// can run twice for one attribute, and a mismatch is reported once per
		    				// differing attribute.
		    				Iterator<RdBranchElement> branchI = branches.iterator();
		    				while(branchI.hasNext()){
		    					RdBranchElement branch1 = branchI.next();
		    					if(branch.getId() == branch1.getId()) continue;
		    					Iterator<RdBranchAttribute> attrIter = branch1.getAttribute().iterator();
		    					while(attrIter.hasNext()){
		    						RdBranchAttribute attri1 = attrIter.next();
		    						String patternCode1 = attri1.getPatternCode();
		    						if (patternCode1 == null) continue;
		    						//判断分歧的模式图号是否与该组分歧的任何一个分歧的模式图号均匹配
		    						if(patternCode1.equals(patternCode)){
		    							//若存在匹配则判断进入线形状与进入方向是否符合要求
		    							checkBranchShapeVoice(branch, attri, branch1, attri1);
		    						} else {
		    							// The error names the branch and both detail pids, so the
		    							// differing pair can be found.
		    							String ruleDesc = "相同进入线模式图不一致";
		    			    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
		    			    			item.addPartObject("RD_BRANCH", branch.getId());
		    			    			item.addPartObject("RD_BRANCH_DETAIL", attri.getDetailPid());
		    			    			item.addPartObject("RD_BRANCH_DETAIL", attri1.getDetailPid());
		    			    			if(!dbOutput.AddException(item)){
		    			    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
		    			    			}
		    						}
		    						
		    					}
		    				}
		    				
		    			}
		    			
		    			// This is a separate test from the 8021/8022/8023/8026/8027 group, but the
		    			// prefixes are disjoint, so an attribute enters at most one of the two
		    			// blocks.
		    			if(patternCode.substring(0, 4).equals("8036")){
		    				LinkedList<RdBranchElement> branches = GdbModelHelper.getBranches(branch.getInLink(), branch.getNode(), 2); //获取线连接的所有分歧
		    				// The group must hold exactly three branches: this one and two others
		    				// at the same in-link and node.
		    				if(branches.size() != 3){
		    					String ruleDesc = "模式图号以8036开头的一组分歧箭头图不为3组";
		    	    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
		    	    			item.addPartObject("RD_BRANCH", branch.getId());
		    	    			if(!dbOutput.AddException(item)){
		    	    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
		    	    			}
		    	    			// As above, this stops all further single-branch checks for this
		    	    			// branch's attributes.
		    	    			break;
		    				}
		    				
		    				RdBranchElement branch_tmp1 = null;
		    				RdBranchAttribute attri_tmp1 = null;
		    				RdBranchElement branch_tmp2 = null;
		    				RdBranchAttribute attri_tmp2 = null;
		    				// Counts the matching partners captured so far. The first match goes
		    				// to tmp1 and the second to tmp2. Once branchnum reaches 3, later
		    				// matches fall through both tests and are ignored.
		    				int branchnum = 1;
		    				
		    				Iterator<RdBranchElement> branchI = branches.iterator();
		    				while(branchI.hasNext()){
		    					RdBranchElement branch1 = branchI.next();
		    					if(branch.getId() == branch1.getId()) continue;
		    					Iterator<RdBranchAttribute> attrIter = branch1.getAttribute().iterator();
		    					while(attrIter.hasNext()){
		    						RdBranchAttribute attri1 = attrIter.next();
		    						String patternCode1 = attri1.getPatternCode();
		    						if (patternCode1 == null) continue;
		    						//判断分歧的模式图号是否与该组分歧的任何一个分歧的模式图号均匹配
		    						if(patternCode1.equals(patternCode)){
		    							if(branchnum == 1){
		    								branch_tmp1 = branch1;
		    								attri_tmp1 = attri1;
		    								branchnum++;
		    								continue;
		    							}
		    							if(branchnum == 2){
		    								branch_tmp2 = branch1;
		    								attri_tmp2 = attri1;
		    								branchnum++;
		    								continue;
		    							}
		    							
		    						} else {
		    							// A differing code is reported even after two matches have
		    							// been captured.
		    							String ruleDesc = "相同进入线模式图不一致";
		    			    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
		    			    			item.addPartObject("RD_BRANCH", branch.getId());
		    			    			item.addPartObject("RD_BRANCH_DETAIL", attri.getDetailPid());
		    			    			item.addPartObject("RD_BRANCH_DETAIL", attri1.getDetailPid());
		    			    			if(!dbOutput.AddException(item)){
		    			    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
		    			    			}
		    						}
		    					}
		    				}
		    				//只有找到另外两条模式图号相同的分歧时才能比较角度
		    				if(branch_tmp1 != null && branch_tmp2 != null){
		    					// When both partners are found, the three out-links are ranked by
		    					// angle in checkBranchShapeVoice2. Otherwise only the mismatch
		    					// errors above are left.
		    					checkBranchShapeVoice2(branch, attri, branch_tmp1, attri_tmp1, branch_tmp2, attri_tmp2);
		    				}
		    				
		    			}
		    			
		    			
		    			//判断高速分歧的箭头图与音声方向是否匹配
		    			if(patternCode.substring(0, 2).equals("83") || patternCode.substring(0, 2).equals("84") 
		    					|| patternCode.substring(0, 2).equals("8a") || patternCode.substring(0, 4).equals("80ff") ||patternCode.substring(0, 4).equals("8035")){
		    				
		    				// The 8021-family and 8036 prefixes do not start with 83, 84, 8a, 80ff
		    				// or 8035, so this block handles a separate set of attributes.
		    				String arrowcode = attri.getArrowCode(); //可变箭头代码
		    				byte voicedir = attri.getVoiceDir(); //音声方向
		    				//判断模式图代码是否属于特殊代码
		    				if(sCodes.contains(patternCode) || sCodes.contains(patternCode.substring(0, 4))){
		    					//属于特殊代码则校验特殊代码
		    					checkSpecialCode(branch, voicedir, arrowcode, patternCode);
		    				} else {
		    					// Accepted pairs are arrow character "0" with voice 0, and "1",
		    					// "2" or "3" with voice 2. For example, arrow "2..." with voice 5
		    					// is reported.
		    					if((arrowcode.substring(0, 1).equals("0") && voicedir==0) || (arrowcode.substring(0, 1).equals("1") && voicedir==2) || 
		    							(arrowcode.substring(0, 1).equals("2") && voicedir==2) || (arrowcode.substring(0, 1).equals("3") && voicedir==2) ){
		    						
		    					}else {
		    						String ruleDesc = "高速分歧模式图所示形状与音声方向不一致";
		    		    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
		    		    			item.addPartObject("RD_BRANCH", branch.getId());
		    		    			if(!dbOutput.AddException(item)){
		    		    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
		    		    			}
		    					}
		    					//箭头图所示方向与道路形状校验
		    					check(branch, voicedir);
		    				}
		    			}
		    		}
		    	}
		    }
		    //一般多重分歧或特殊多重分歧
		    if(branch.isGeneralSerialBranch() || branch.isSpecialSerialBranch()){
		    	Iterator<RdBranchAttribute> baiter = branchAttributes.iterator();
		    	while(baiter.hasNext()){
		    		RdBranchAttribute attri = baiter.next();
		    		// Missing pattern codes and codes shorter than 4 characters are skipped here.
		    		String patternCode = attri.getPatternCode();
		    		if (patternCode == null || patternCode.length() < 4) continue;
		    		//判断是否符合83开头
		    		if(patternCode.substring(0, 2).equals("83")){
		    			String arrowcode = attri.getArrowCode(); //可变箭头代码
		    			byte voicedir = attri.getVoiceDir(); //音声方向
		    			// Starts as an error and is cleared only by an accepted combination. A
		    			// third pattern character outside 1 to 9 therefore always reports.
		    			// Example: pattern "8325...", arrow "0...", voice 0 clears the flag.
		    			int logFlag = 1; //符合代码与音声的标志
		    			//判断是否符合83（1/6）开头并且箭头图以0或2开头
		    			if(patternCode.substring(2, 3).equals("1") || patternCode.substring(2, 3).equals("6")){
		    				if((arrowcode.substring(0, 1).equals("0") && voicedir==5) ){
		    					logFlag = 0;
		    				}
		    				if(arrowcode.substring(0, 1).equals("2") && voicedir==2){
		    					logFlag = 0;
		    				}
		    			}
		    			//判断是否符合83（2/3/7/8/9）开头并且箭头图以0或2开头
		    			if(patternCode.substring(2, 3).equals("2") || patternCode.substring(2, 3).equals("3")
		    					|| patternCode.substring(2, 3).equals("7") || patternCode.substring(2, 3).equals("8")
		    					|| patternCode.substring(2, 3).equals("9") ){
		    				if((arrowcode.substring(0, 1).equals("0") && voicedir==0) ){
		    					logFlag = 0;
		    				}
		    				if(arrowcode.substring(0, 1).equals("2") && voicedir==2){
		    					logFlag = 0;
		    				}
		    			}
		    			//判断是否符合83（4/5）开头并且箭头图以0或2开头
		    			if(patternCode.substring(2, 3).equals("4") || patternCode.substring(2, 3).equals("5") ){
		    				if((arrowcode.substring(0, 1).equals("0") && voicedir==0) ){
		    					logFlag = 0;
		    				}
		    				if(arrowcode.substring(0, 1).equals("2") && voicedir==5){
		    					logFlag = 0;
		    				}
		    			}
		    			// Unlike the single pass, the angle check runs here only when the
		    			// arrow/voice combination was accepted.
		    			if(logFlag == 1){
		    				String ruleDesc = "高速分歧模式图所示形状与音声方向不一致";
			    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
			    			item.addPartObject("RD_BRANCH", branch.getId());
			    			if(!dbOutput.AddException(item)){
			    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
			    			}
		    			} else {
		    				//箭头图所示方向与道路形状校验
		    				check(branch, voicedir);
		    			}
		    		}
		    		//判断是否符合8a开头
		    		if(patternCode.substring(0, 2).equals("8a")){
		    			// For 8a codes only the voice direction is checked against the third
		    			// pattern character, and the arrow code is not read. Example: "8a3..."
		    			// needs voice 5, and "8a1..." needs voice 2.
		    			byte voicedir = attri.getVoiceDir(); //音声方向
		    			int logFlag = 1;
		    			if((patternCode.substring(2, 3).equals("1") || patternCode.substring(2, 3).equals("2") )
		    					|| (patternCode.substring(2, 3).equals("4") || patternCode.substring(2, 3).equals("5")
		    					|| patternCode.substring(2, 3).equals("6")) ){
		    				if(voicedir==2){
		    					logFlag = 0;
		    				}
		    			}
		    			if((patternCode.substring(2, 3).equals("3") || patternCode.substring(2, 3).equals("7"))){
		    				if(voicedir==5){
		    					logFlag = 0;
		    				}
		    			}
		    			if(logFlag == 1){
		    				String ruleDesc = "高速分歧模式图所示形状与音声方向不一致";
			    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
			    			item.addPartObject("RD_BRANCH", branch.getId());
			    			if(!dbOutput.AddException(item)){
			    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
			    			}
		    			} else {
		    				//箭头图所示方向与道路形状校验
		    				check(branch, voicedir);
		    			}
		    		}
		    		
		    		
		    		//判断是否符合84开头
		    		if(patternCode.substring(0, 2).equals("84") ||patternCode.substring(0, 4).equals("80ff") || patternCode.substring(0, 4).equals("8035")){
		    			
		    			String arrowcode = attri.getArrowCode(); //可变箭头代码
	    				byte voicedir = attri.getVoiceDir(); //音声方向
	    				//判断模式图代码是否属于特殊代码
	    				if(sCodes.contains(patternCode) || sCodes.contains(patternCode.substring(0, 4))){
	    					//属于特殊代码则校验特殊代码
	    					checkSpecialCode(branch, voicedir, arrowcode, patternCode);
	    					//箭头图所示方向与道路形状校验
	    					if(!patternCode.substring(0, 2).equals("8a")){
	    						check(branch, voicedir);
	    					}
	    				} else {
	    					// This is the same inline table as in the single pass. Here the angle
	    					// check runs only when the table passes.
	    					if((arrowcode.substring(0, 1).equals("0") && voicedir==0) || (arrowcode.substring(0, 1).equals("1") && voicedir==2) || 
		    						(arrowcode.substring(0, 1).equals("2") && voicedir==2) || (arrowcode.substring(0, 1).equals("3") && voicedir==2) ){
		    					//箭头图所示方向与道路形状校验
		    					if(!patternCode.substring(0, 2).equals("8a")){
		    						check(branch, voicedir);
		    					}
		    				}else {
		    					String ruleDesc = "高速分歧模式图所示形状与音声方向不一致";
			    				ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
			    				item.addPartObject("RD_BRANCH", branch.getId());
			    				if(!dbOutput.AddException(item)){
			    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
			    				}
		    				}
	    				}
		    		}
		    	}
		    }
		    
		}
		
		// All exceptions added during the run, including those from the helper methods, are
		// committed once here. A failed commit makes the rule return false.
		if(!dbOutput.commit()){
			logger.error(ruleId+"结果输出失败, "+dbOutput.getErrorMessage());
			return false;
		}

		logger.info("检查任务"+taskName+"---"+ruleId+"检查规则(分歧-A-模式图号和形状及音声方向不匹配)结束");
		return true;
	}
	
	/**
	 * 校验两条模式图号相同的分歧，其箭头图所示形状与道路形状、音声方向是否一致
	 */
	public boolean checkBranchShapeVoice(RdBranchElement branch,RdBranchAttribute attri,RdBranchElement branch1,RdBranchAttribute attri1) {
		
		// All three angles are measured at this branch's node. angle1 runs from the in-link to
		// this branch's out-link, angle2 to the partner's out-link, and angle3 from the first
		// out-link to the second.
		RdLinkElement inlink = branch.getInLink();
		RdLinkElement outlink1 = branch.getOutLink();
		RdLinkElement outlink2 = branch1.getOutLink();
		
		RdNodeElement node = branch.getNode();
		// Characters 3 and 4 of the arrow code choose the shape rule. The first character chooses
		// which out-link the shape applies to: "0" means this branch's out-link and "1" means the
		// partner's.
		String arrowcode1 = attri.getArrowCode(); //可变箭头代码
		byte voicedir1 = attri.getVoiceDir(); //音声方向
		byte voicedir2 = attri1.getVoiceDir(); //音声方向
		
		double angle1 = NaviGeomHelper.link2linkAngle(inlink, node, outlink1, node);
		double angle2 = NaviGeomHelper.link2linkAngle(inlink, node, outlink2, node);
		double angle3 = NaviGeomHelper.link2linkAngle(outlink1, node, outlink2, node);
		// Example for "0?21": angle1 = 40, angle2 = 3 and angle3 = 50 pass the shape test, and
		// voice directions must then be 5 for this branch and 0 for the partner. A first character
		// other than 0 or 1 always gives the road-shape error.
		if(arrowcode1.substring(2, 4).equals("21")){
			if((arrowcode1.substring(0, 1).equals("0") && angle1>0.0 && angle1< 90.0 && Math.abs(angle2)<errorAngle && angle3>0)
					|| (arrowcode1.substring(0, 1).equals("1") && angle2>0.0 && angle2< 90.0 && Math.abs(angle1)<errorAngle && angle3<0 )){
				if((arrowcode1.substring(0, 1).equals("0") && voicedir1==5 && voicedir2==0) || (arrowcode1.substring(0, 1).equals("1") && voicedir1==0 && voicedir2==5)){
					
				} else {
					String ruleDesc = "高速分歧模式图所示形状与音声方向不一致";
	    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
	    			item.addPartObject("RD_BRANCH", branch.getId());
	    			if(!dbOutput.AddException(item)){
	    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
	    			}
				}
				
				// Each recognised shape returns right after its single report. The result is
				// always true and runCheck does not read it.
				return true;
			} else {
				String ruleDesc = "高速分歧模式图所示形状与道路形状不一致";
    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
    			item.addPartObject("RD_BRANCH", branch.getId());
    			if(!dbOutput.AddException(item)){
    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
    			}
				return true;
			}
		}
		// Same layout as "21", but the angled out-link must lie strictly between 80 and 100.
		if(arrowcode1.substring(2, 4).equals("26")){
			if((arrowcode1.substring(0, 1).equals("0") && angle1>80 && angle1< 100 && Math.abs(angle2)<errorAngle && angle3>0)
					|| (arrowcode1.substring(0, 1).equals("1") && angle2>80 && angle2< 100 && Math.abs(angle1)<errorAngle && angle3<0 )){
				if((arrowcode1.substring(0, 1).equals("0") && voicedir1==5 && voicedir2==0) || (arrowcode1.substring(0, 1).equals("1") && voicedir1==0 && voicedir2==5)){
					
				} else {
					String ruleDesc = "高速分歧模式图所示形状与音声方向不一致";
	    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
	    			item.addPartObject("RD_BRANCH", branch.getId());
	    			if(!dbOutput.AddException(item)){
	    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
	    			}
				}
				
				return true;
			} else {
				String ruleDesc = "高速分歧模式图所示形状与道路形状不一致";
    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
    			item.addPartObject("RD_BRANCH", branch.getId());
    			if(!dbOutput.AddException(item)){
    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
    			}
				return true;
			}
		}
		// Mirror of "21": the angled out-link must lie between -90 and 0 while the other stays
		// within errorAngle. The voice directions are then 0 and 2 (or 2 and 0).
		if(arrowcode1.substring(2, 4).equals("22")){
			if((arrowcode1.substring(0, 1).equals("0") && angle2>-90 && angle2< 0 && Math.abs(angle1)<errorAngle && angle3>0)
					|| (arrowcode1.substring(0, 1).equals("1") && angle1>-90 && angle1< 0 && Math.abs(angle2)<errorAngle && angle3<0 )){
				if((arrowcode1.substring(0, 1).equals("0") && voicedir1==0 && voicedir2==2) || (arrowcode1.substring(0, 1).equals("1") && voicedir1==2 && voicedir2==0)){
					
				} else {
					String ruleDesc = "高速分歧模式图所示形状与音声方向不一致";
	    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
	    			item.addPartObject("RD_BRANCH", branch.getId());
	    			if(!dbOutput.AddException(item)){
	    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
	    			}
				}
				
				return true;
			} else {
				String ruleDesc = "高速分歧模式图所示形状与道路形状不一致";
    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
    			item.addPartObject("RD_BRANCH", branch.getId());
    			if(!dbOutput.AddException(item)){
    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
    			}
				return true;
			}
		}
		// Mirror of "26": the angled out-link must lie between -100 and -80.
		if(arrowcode1.substring(2, 4).equals("27")){
			if((arrowcode1.substring(0, 1).equals("0") && angle2>-100 && angle2< -80 && Math.abs(angle1)<errorAngle && angle3>0)
					|| (arrowcode1.substring(0, 1).equals("1") && angle1>-100 && angle1< -80 && Math.abs(angle2)<errorAngle && angle3<0 )){
				if((arrowcode1.substring(0, 1).equals("0") && voicedir1==0 && voicedir2==2) || (arrowcode1.substring(0, 1).equals("1") && voicedir1==2 && voicedir2==0)){
					
				} else {
					String ruleDesc = "高速分歧模式图所示形状与音声方向不一致";
	    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
	    			item.addPartObject("RD_BRANCH", branch.getId());
	    			if(!dbOutput.AddException(item)){
	    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
	    			}
				}
				
				return true;
			} else {
				String ruleDesc = "高速分歧模式图所示形状与道路形状不一致";
    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
    			item.addPartObject("RD_BRANCH", branch.getId());
    			if(!dbOutput.AddException(item)){
    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
    			}
				return true;
			}
		}
		// Both out-links turn, one into (0, 90) and the other into (-90, 0). angle3 is not tested.
		// Example "0?23": angle1 = 30 and angle2 = -40 need voice directions 5 and 2.
		if(arrowcode1.substring(2, 4).equals("23")){
			if((arrowcode1.substring(0, 1).equals("0") && angle2<0 && angle2>-90 && angle1>0 && angle1<90)
					|| (arrowcode1.substring(0, 1).equals("1") && angle1<0 && angle1>-90 && angle2>0 && angle2<90)){
				if((arrowcode1.substring(0, 1).equals("0") && voicedir1==5 && voicedir2==2) || (arrowcode1.substring(0, 1).equals("1") && voicedir1==2 && voicedir2==5)){
					
				} else {
					String ruleDesc = "高速分歧模式图所示形状与音声方向不一致";
	    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
	    			item.addPartObject("RD_BRANCH", branch.getId());
	    			if(!dbOutput.AddException(item)){
	    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
	    			}
				}
				
				return true;
			} else {
				String ruleDesc = "高速分歧模式图所示形状与道路形状不一致";
    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
    			item.addPartObject("RD_BRANCH", branch.getId());
    			if(!dbOutput.AddException(item)){
    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
    			}
				return true;
			}
		}
		
		// Arrow codes whose characters 3 and 4 are none of 21, 26, 22, 27 or 23 produce no error.
		return true;
	}
	
	/**
	 * 三条模式图号相同的分歧时，按出线角度的大小校验箭头图所示形状与道路形状、音声方向是否一致
	 */
	public boolean checkBranchShapeVoice2(RdBranchElement branch,RdBranchAttribute attri,RdBranchElement branch1,RdBranchAttribute attri1,RdBranchElement branch2,RdBranchAttribute attri2) {
		
		RdLinkElement inlink = branch.getInLink();
		RdLinkElement outlink1 = branch.getOutLink();
		RdLinkElement outlink2 = branch1.getOutLink();
		RdLinkElement outlink3 = branch2.getOutLink();
		
		RdNodeElement node = branch.getNode();
		String arrowcode1 = attri.getArrowCode(); //可变箭头代码
		byte voicedir1 = attri.getVoiceDir(); //音声方向
		
		// All three angles are measured from the in-link at this branch's node. Only this branch's
		// rank among them is used.
		double angle1 = NaviGeomHelper.link2linkAngle(inlink, node, outlink1, node);
		double angle2 = NaviGeomHelper.link2linkAngle(inlink, node, outlink2, node);
		double angle3 = NaviGeomHelper.link2linkAngle(inlink, node, outlink3, node);
		
		// Strict comparisons decide the maximum and minimum. Because the tests below use ==, an
		// angle equal to the extreme still counts as that extreme. Example: angles 90, -85 and 2
		// give maxan 90 and minan -85.
		double maxan = 0.0;
		double minan = 0.0;
		if(angle1>angle2&&angle1>angle3){ 
		    maxan=angle1;
		}else if(angle2>angle3){ 
		    maxan=angle2;
		}else{ 
		    maxan=angle3; 
		} 
		if(angle1<angle2&&angle1<angle3){ 
		    minan=angle1;
		}else if(angle2<angle3){ 
		    minan=angle2;
		}else{ 
		    minan=angle3; 
		} 
		
		
		// Only arrow codes with "36" in characters 3 and 4 are checked. Any other code returns
		// true without a report.
		if(arrowcode1.substring(2, 4).equals("36")){
			// If this branch has the largest angle, it needs arrow "0", an angle in (80, 100) and
			// voice 5. With angles 90, -85 and 2, arrow "0?36" and voice 5 pass.
			if(angle1 == maxan){ //最大角度出线
				if(arrowcode1.substring(0, 1).equals("0") && (angle1>0) && (angle1> 80) && (angle1< 100)){
					if(arrowcode1.substring(0, 1).equals("0") && voicedir1==5){
						
					} else {
						String ruleDesc = "高速分歧模式图所示形状与音声方向不一致";
		    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
		    			item.addPartObject("RD_BRANCH", branch.getId());
		    			if(!dbOutput.AddException(item)){
		    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
		    			}
					}
					
				} else {
					String ruleDesc = "高速分歧模式图所示形状与道路形状不一致";
	    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
	    			item.addPartObject("RD_BRANCH", branch.getId());
	    			if(!dbOutput.AddException(item)){
	    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
	    			}
					
					return true;
				}
			} else if(angle1 == minan){ //最小角度出线
				if(arrowcode1.substring(0, 1).equals("2") && (angle1<-80) && (angle1> -100)){
					if(arrowcode1.substring(0, 1).equals("2") && voicedir1==2){
						
					} else {
						String ruleDesc = "高速分歧模式图所示形状与音声方向不一致";
		    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
		    			item.addPartObject("RD_BRANCH", branch.getId());
		    			if(!dbOutput.AddException(item)){
		    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
		    			}
					}
					
				} else {
					String ruleDesc = "高速分歧模式图所示形状与道路形状不一致";
	    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
	    			item.addPartObject("RD_BRANCH", branch.getId());
	    			if(!dbOutput.AddException(item)){
	    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
	    			}
					return true;
				}
			} else {
				// If this branch has the middle angle, it needs arrow "1", |angle| < errorAngle
				// and voice 0. For example, 2 passes and 12 gives the road-shape error.
				if(arrowcode1.substring(0, 1).equals("1") && (Math.abs(angle1)<errorAngle)){
					if(arrowcode1.substring(0, 1).equals("1") && voicedir1==0){
						
					} else {
						String ruleDesc = "高速分歧模式图所示形状与音声方向不一致";
		    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
		    			item.addPartObject("RD_BRANCH", branch.getId());
		    			if(!dbOutput.AddException(item)){
		    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
		    			}
					}
					
				} else {
					String ruleDesc = "高速分歧模式图所示形状与道路形状不一致";
	    			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
	    			item.addPartObject("RD_BRANCH", branch.getId());
	    			if(!dbOutput.AddException(item)){
	    				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
	    			}
					return true;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Checks one branch's turn angle against the range allowed for its voice direction. runCheck
	 * calls it after the arrow/voice tests, and the result is always true.
	 */
	public boolean check(RdBranchElement branch,byte voicedir) {
		RdLinkElement inlink = null;
		RdNodeElement node = null;
		LinkedList<LinkedList<RdLinkElement>> viaLinkGroup = branch.getViaLinkGroup();
		// With via links, the angle is taken from the last link of the first via group at the
		// node it shares with the out-link, because the in-link does not touch the out-link.
		if(viaLinkGroup != null) { //有经过线时用第一组经过线的最后一条线计算角度
			inlink = viaLinkGroup.get(0).getLast();
			node = inlink.getJointPoint(branch.getOutLink());
		} else {
			inlink = branch.getInLink();
			node = branch.getNode();
		}
		RdLinkElement outlink = branch.getOutLink();
		// Voice 0 accepts angles in (-errorAngle, errorAngle), voice 2 accepts (-90, 0) and voice
		// 5 accepts (0, 90). Example: -30 passes with voice 2 and fails with voice 5. Any other
		// voice value always reports.
		double angle = NaviGeomHelper.link2linkAngle(inlink, node, outlink, node);
		//判断是否在角度范围内，否则报错
		if((voicedir==0 && ((angle<errorAngle )&&(angle>-errorAngle)))  || (voicedir==2 && (angle<0) && (angle> -90)) || (voicedir==5 && (angle>0) && (angle< 90))){
			
		} else {
			String ruleDesc = "高速分歧模式图所示形状与音声方向不一致";
			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
			item.addPartObject("RD_BRANCH", branch.getId());
			if(!dbOutput.AddException(item)){
				logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
			}
		}
		
		
		return true;
		
	}
	
	
	/**
	 * 按特殊模式图代码校验箭头图与音声方向是否一致
	 */
	public boolean checkSpecialCode(RdBranchElement branch,byte voicedir,String arrowcode,String patternCode) {
		ObjectOpenHashSet<Pair<String, Integer>> pairsets = new ObjectOpenHashSet<Pair<String,Integer>>();
		
		// The full code is tried first and then its first four characters. "80ff0005" hits
		// directly, while "80351234" misses and then finds "8035".
		pairsets = specialCodes.get(patternCode);
		
		if(pairsets ==null){
			pairsets = specialCodes.get(patternCode.substring(0, 4));
		}
		
		ObjectIterator<Pair<String, Integer>> pairIter = pairsets.iterator();

		while(pairIter.hasNext()) {
			Pair<String, Integer> p = pairIter.next();
			// Only the first arrow-code character is compared. The pair that matches it fixes the
			// required voice direction, and no matching pair means no report. Example: on
			// "80ff000a", arrow "1..." needs voice 2, so voice 0 is reported.
			if(arrowcode.substring(0, 1).equals(p.getFirst())){
				int voice = p.getSecond();
				if(voice != voicedir){
					String ruleDesc = "高速分歧模式图所示形状与音声方向不一致";
					ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
					item.addPartObject("RD_BRANCH", branch.getId());
					if(!dbOutput.AddException(item)){
						logger.error(ruleId+"结果输出失败, in CheckBranchPatternCode11037: "+dbOutput.getErrorMessage());
					}
				}
				// Each table set holds at most one pair per first character, so the first match
				// decides the result.
				break;
			}
		}
		
		return true;
		
	}

}
