/*
 * Checks highway merge danger warnings on the road network and records an error item for each
 * problem it finds. runCheck walks every road node, classifies it with JointNodeType, and sends
 * merge nodes to checkWarningInfoWith2Inlinks or checkWarningInfoWith3Inlinks. Merge-warning nodes
 * with one entry and one exit are handled inline, with a forward search for the merge node they
 * belong to. Both checkers search backward along the entry link with getRoadChainByReverse to find
 * the first upstream node. Every finding goes through addErrorItem into the shared dbOutput, which
 * runCheck commits once after all nodes are processed.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.check.gdb.rule.helper.RdWarningInfoSearchFilter;
import com.qualatra.navicop.common.geometry.tool.NaviGeomHelper;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RdWarningInfoElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.HashSet;

/**********************************************************
 * 检查规则：高速合流危险信息检查
 *<p>Title: CheckWarningInfo09013</p>
 *********************************************************/
public class CheckWarningInfo09013 extends GdbBussiRule {
	/**
	 * Returns false only if the road theme is missing or the final commit fails; individual
	 * findings never stop the loop.
	 */
	@Override
	public boolean runCheck() {
		logger.info("检查任务" +taskName + "---" + ruleId + "检查规则(危险信息-A-高速合流危险信息检查)执行开始");
		// Without the road theme there are no nodes to walk, so the rule aborts before writing any
		// output.
		RoadTheme roadTheme = gdbModel.getRoadTheme();
		if (roadTheme == null) {
			logger.error("获取道路专题层失败");
			return false;
		}
		roadTheme.getRdWaringInfoLayer();
		Layer<RdNodeElement> nodeLayer = roadTheme.getNodeLayer();
		
		logger.info("test1");
		//遍历所有的node点
		ObjectIterator<RdNodeElement> nodeIter = nodeLayer.iterator();
		// Each node is classified once here; at most one of the type branches below applies to it,
		// and types 0 and 4 are skipped.
		while (nodeIter.hasNext()) {
			
			RdNodeElement node = (RdNodeElement) nodeIter.next();
			//判断合流类型
			int jointType = JointNodeType(node);
			//非要求类型合流，跳过
			if (jointType == 0) {
				continue;
			}
			//当2进1出
			if (jointType == 1) {
				//获取两进入线
				ObjectOpenHashSet<RdLinkElement> inLinks = PathSearcher.getNodeOfEntryLinks(node);
				// Type 1 guarantees exactly two entry links, so indexes 0 and 1 are always
				// present. Their order comes from hash-set iteration.
				RdLinkElement link1 = inLinks.toArray(new RdLinkElement[inLinks.size()])[0];
				RdLinkElement link2 = inLinks.toArray(new RdLinkElement[inLinks.size()])[1];
				//检查每条link，如果符合要求调用检查
				if (link1.isBenxian() || link1.isZhilianIC() || link1.isZhilianJCT()) {
					// Each qualifying entry link is checked as the main road, with the other link
					// passed as the merging side. If both qualify, the node is checked twice with
					// the roles swapped.
					checkWarningInfoWith2Inlinks(node, link1, link2);
				}
				if (link2.isBenxian() || link2.isZhilianIC() || link2.isZhilianJCT()) {
					checkWarningInfoWith2Inlinks(node, link2, link1);
				}
			}
			//多于2进1出
			if (jointType == 2) {
				// Type 2 (more than two entries) is checked only when exactly one entry link is
				// highway mainline, direct IC or direct JCT. That link becomes infoLink.
				ObjectOpenHashSet<RdLinkElement> inLinks = PathSearcher.getNodeOfEntryLinks(node);
				int inLinkCount = 0;
				//临时link
				RdLinkElement infoLink = null;
				ObjectIterator<RdLinkElement> inLinkIter = inLinks.iterator();
				while (inLinkIter.hasNext()) {
					RdLinkElement inLink = inLinkIter.next();
					//判断是否符合要求
					if (inLink.isBenxian() || inLink.isZhilianIC() || inLink.isZhilianJCT()) {
						inLinkCount += 1;
						infoLink = inLink;
						
					}
				}
				//符合要求进入线只有一条，那么if里面的就不需要执行
				if (inLinkCount != 1) {
					// JointNodeType already guarantees at least one qualifying entry, so reaching
					// this branch means two or more. The error is attached to the last qualifying
					// link seen.
					String ruleDesc = "进入路中多于1条高速本线/直连IC/直连JCT";
					addErrorItem(ruleDesc, node, infoLink);
					continue;
				}
				// The sole qualifying entry link is checked against every other entry link at this
				// node.
				checkWarningInfoWith3Inlinks(node, infoLink);
				
				
			}
			//1进1出且有合流警示信息
			if(jointType == 3) {
				//唯一出线
				RdLinkElement inlink = PathSearcher.getNodeOfExitLinks(node).toArray(new RdLinkElement[1])[0];
				// snode is the far end of the single exit link, so the forward search starts away
				// from the current node.
				RdNodeElement snode = null;
				if (inlink.getStartNode().equals(node)) {
					snode = inlink.getEndNode();
				} else {
					snode = inlink.getStartNode();
				}
				//正向查询最后一个点，进入路
				ObjectArrayList<RoadChain> chainlist = getRoadChain(null, inlink, snode);
				if (chainlist == null || chainlist.size() == 0) {
					String ruleDesc = "'本线路口后方合流信息点’的前方未找到合流本线路口，需确认修改";
					addErrorItem(ruleDesc, node, inlink);
					continue;
				}
				// Only the first chain is inspected, even when the search returns several.
				RoadChain roadchain = chainlist.toArray(new RoadChain[1])[0];
				
				RdNodeElement enode = roadchain.getEnode();
				RdNodeElement infonode = null;
				// The chain end that is not the current node is taken as the candidate merge node.
				if (enode.equals(node)) {
					infonode = roadchain.getSnode();
				} else {
					infonode = enode;
				}
				// A candidate node touching only one link is a dead end, not a junction, so it is
				// reported the same way as "not found".
				ObjectOpenHashSet<RdLinkElement> jlinks = infonode.getJointLinks();
				if(jlinks.size() == 1) {
					String ruleDesc = "'本线路口后方合流信息点’的前方未找到合流本线路口，需确认修改";
					addErrorItem(ruleDesc, node, inlink);
					continue;
				}
				// The warning is accepted only when the candidate node is a real merge (type 1 or
				// 2). Any other type falls through to the error below.
				int nodetype = JointNodeType(infonode);
				if (nodetype == 1 || nodetype == 2) {
					continue;
				}
				String ruleDesc = "'本线路口后方合流信息点’的前方未找到合流本线路口，需确认修改";
				addErrorItem(ruleDesc, node, inlink);
				
				
				
			}
			
			
			
			
			
		}
		
		
		
		
		
		
		//入库
		if (!dbOutput.commit()) {
			// Findings are written as they occur, and a single commit here publishes them. A
			// failed commit makes the whole rule return false.
			logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
			return false;
		}
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(危险信息-A-高速合流危险信息检查)结束");
		return true;
		
	}
	/**
	 * 正向深度优先搜索道路链
	 */
	public ObjectArrayList<RoadChain> getRoadChain(SearchFilter filter, RdLinkElement rdLink, RdNodeElement rdNode) {
		// Builds a fresh filter per call, so searches share no state. The caller's filter is
		// chained behind the length limit. Every call in this class passes null.
		RdWarningInfoSearchFilter serachFliter = new RdWarningInfoSearchFilter();
		//串联传入的过滤器
		serachFliter.setNext(filter);
		//搜索长度限制3000
		serachFliter.setLengh(3000.0);
		PathSearcher searcher = new PathSearcher();
		searcher.registerFilter(serachFliter);
		ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
		//深度优先
		searcher.deepthFirstSearch(rdLink, rdNode, chainList);
		return chainList;
			
	}
	/**
	 * 反向深度优先搜索道路链
	 */
	public ObjectArrayList<RoadChain> getRoadChainByReverse(SearchFilter filter, RdLinkElement rdLink, RdNodeElement rdNode) {
		RdWarningInfoSearchFilter serachFliter = new RdWarningInfoSearchFilter();
		//串联传入的过滤器
		serachFliter.setNext(filter);
		//搜索长度限制3000
		serachFliter.setLengh(3000.0);
		PathSearcher searcher = new PathSearcher();
		searcher.registerFilter(serachFliter);
		ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
		RdNodeElement snode = null;
		// The reverse search must start from the link's far end relative to rdNode. For example,
		// if rdNode is the link's start node, the search starts at its end node.
		if (rdNode.equals(rdLink.getStartNode())) {
			snode = rdLink.getEndNode();
		} else {
			snode = rdLink.getStartNode();
		}
		searcher.deepthFirstSearchByAdverse(rdLink, snode, chainList);
		return chainList;
			
	}
	
	
	/**
	 * @return 合流类型：1为2进1出，2为多于2进1出，3为1进1出且有合流警示信息，4为1进1出且无警示信息，0为其他
	 */
	public int JointNodeType(RdNodeElement node) {
		//拿到进入线和退出线
		ObjectOpenHashSet<RdLinkElement> inLinks = PathSearcher.getNodeOfEntryLinks(node);
		ObjectIterator<RdLinkElement> inLinkIter = inLinks.iterator();
		ObjectOpenHashSet<RdLinkElement> outLinks = PathSearcher.getNodeOfExitLinks(node);
		if (outLinks == null || outLinks.size() != 1) {
			return 0;
		}
		//1进1出且是合流点
		if (outLinks.size() == 1 && inLinks.size() == 1) {
			// For a single entry and a single exit, both links must be mainline, direct IC or
			// direct JCT; otherwise the node is type 0.
			RdLinkElement inLink = inLinks.toArray(new RdLinkElement[1])[0];
			RdLinkElement outLink = outLinks.toArray(new RdLinkElement[1])[0];
			if (!(inLink.isBenxian() || inLink.isZhilianIC() || inLink.isZhilianJCT()) || !(outLink.isBenxian() || outLink.isZhilianIC() || outLink.isZhilianJCT())) {
				return 0;
			}
			//返回警示信息set
			ObjectOpenHashSet<RdWarningInfoElement> warningInfos = node.getRelateElements(RdWarningInfoElement.class);
			//无警示信息
			if (warningInfos == null) {
				// A null set of related warnings means type 4. A non-null set with no code 14401
				// or 14402 falls through to the counting below, which returns 0 because one entry
				// link matches neither the 2-entry nor the more-than-2 case.
				return 4;
			}
			ObjectIterator<RdWarningInfoElement> winfoIter = warningInfos.iterator();
			//有合流警示信息即返回
			while (winfoIter.hasNext()) {
				RdWarningInfoElement warninfo = winfoIter.next();
				// Only type codes 14401 and 14402 count as merge warnings in this rule. The first
				// match is enough to return 3.
				if ("14401".equals(warninfo.getTypeCode()) || "14402".equals(warninfo.getTypeCode())) {
					return 3;
				}
			}
		}
		
		//几进1出
		int inLinkCount = 0;
		// Any entry link whose direct value is not 2 or 3 disqualifies the whole node, even if
		// other entries qualify.
		while (inLinkIter.hasNext()) {
			RdLinkElement inLink = inLinkIter.next();
			//进入线方向不是2或3时不是合流点
			if (inLink.getDirect() != 2 && inLink.getDirect() != 3) {
				return 0;
			}
			if (inLink.isBenxian() || inLink.isZhilianIC() || inLink.isZhilianJCT()) {
				inLinkCount += 1;
			}	
		}
		// The exit link's kind must be 1 or 2. For example, two entries with direct 2 and 3, one
		// of them mainline, plus an exit of kind 1 gives type 1.
		RdLinkElement outLink = outLinks.toArray(new RdLinkElement[outLinks.size()])[0];
		//退出线种别不是1或2时不是合流点
		if (outLink.getKind() != 1 && outLink.getKind() != 2) {
			return 0;
		}
		// At least one qualifying entry is needed; the total entry count then picks type 1
		// (exactly two) or type 2 (three or more).
		if (inLinkCount != 0 && inLinks.size() == 2) {
			return 1;
			
			//大于两进1出
		} else if (inLinkCount != 0 && inLinks.size() > 2) {
			return 2;
			
			//以上情况都不是
		} else {
			return 0;
		}
		
		
	}
	
	
	/**
	 * link1 is the main road being checked and link2 the merging road. Only warnings related to
	 * link1 are examined.
	 */
	public void checkWarningInfoWith2Inlinks(RdNodeElement node, RdLinkElement link1, RdLinkElement link2) {
		
		// The sign of the angle between the two entry links at node selects the expected code:
		// negative expects 14402, zero or positive expects 14401.
		double angle = NaviGeomHelper.link2linkAngle(link1, node, link2, node);
		//可能有多个警示信息的set
		ObjectOpenHashSet<RdWarningInfoElement> warningInfos1 = link1.getRelateElements(RdWarningInfoElement.class);
		//排除警示信息不是高速合流的情况
		ObjectOpenHashSet<RdWarningInfoElement> warningInfos = new ObjectOpenHashSet<RdWarningInfoElement>();
		// A null related set makes warningInfos null, which routes into the "no merge warning"
		// branch the same way as an empty filtered set.
		if (warningInfos1 == null) {
			warningInfos = null;
		} else {
			ObjectIterator<RdWarningInfoElement> warningInfosIter = warningInfos1.iterator();
			while (warningInfosIter.hasNext()) {
				RdWarningInfoElement warningTmp = warningInfosIter.next();
				// A warning with no type code is reported but skipped, so it can neither satisfy
				// nor fail the side check.
				if(warningTmp.getTypeCode() == null){
					
					String ruleDesc = "警示信息的标牌类型为空";
					addErrorItem(ruleDesc, node, link1);
					continue;
				}
				if (warningTmp.getTypeCode().equals("14401") || warningTmp.getTypeCode().equals("14402")) {
					warningInfos.add(warningTmp);
				}
			}
		}
		//请在2条进入link的高速合流处制作‘注意左侧（或右侧）合流’危险信息
		if (warningInfos == null || warningInfos.size() == 0) {
			//反向搜索后方道路链
			ObjectArrayList<RoadChain> chainlist = getRoadChainByReverse(null, link1, node);
			//如果找不到点 或者 找到多条路，直接跳过
			if (chainlist == null || chainlist.size() > 1 || chainlist.size() == 0) {
				//只制作一个错误信息即可。
				String ruleDesc = "请在2条进入link的高速合流处制作‘注意左侧（或右侧）合流’危险信息";
				// Without exactly one upstream chain there is no single upstream node to accept
				// instead, so the missing warning is reported immediately.
				addErrorItem(ruleDesc, node, link1);
				return;
			}
			// The upstream node is the chain end opposite the merge node. A warning there with the
			// correct side code satisfies the rule.
			RoadChain roadchain = chainlist.toArray(new RoadChain[1])[0];
			RdNodeElement enode = roadchain.getEnode();
			RdNodeElement infonode = null;
			if (enode.equals(node)) {
				infonode = roadchain.getSnode();
			} else {
				infonode = enode;
			}
			// An upstream node with no warnings at all also means the merge is unmarked.
			ObjectOpenHashSet<RdWarningInfoElement> winfos = infonode.getRelateElements(RdWarningInfoElement.class);
			if (winfos == null || winfos.size() == 0) {
				//只制作一个错误信息即可。
				String ruleDesc = "请在2条进入link的高速合流处制作‘注意左侧（或右侧）合流’危险信息";
				addErrorItem(ruleDesc, node, link1);
				return;
			}
			ObjectIterator<RdWarningInfoElement> iter = winfos.iterator();
			// For example, an angle of -30 is satisfied by a 14402 upstream; a 14401 there is not
			// enough, and the error below is added.
			if (angle < 0) {
				while(iter.hasNext()) {
					RdWarningInfoElement warningInfo = iter.next();
					if ("14402".equals(warningInfo.getTypeCode())) {
						return;
					}
				}
			} else {
				while (iter.hasNext()) {
					RdWarningInfoElement warningInfo = iter.next();
					if ("14401".equals(warningInfo.getTypeCode())) {
						return;
					}
				}
			}
			//只制作一个错误信息即可。
			String ruleDesc = "请在2条进入link的高速合流处制作‘注意左侧（或右侧）合流’危险信息";
			addErrorItem(ruleDesc, node, link1);
		
		} else {
			//合流点标注是否正确，正确则不提醒
			if (warningInfos.size() != 0) {
				//如果有合流信息，则进线和信息点对比
				ObjectIterator<RdWarningInfoElement> iter = warningInfos.iterator();
				// Each merge warning on link1 must sit on this node and carry the code that
				// matches the angle sign. Every mismatching warning adds its own error, so one
				// link can produce several.
				if (angle < 0) {
					while(iter.hasNext()) {
						RdWarningInfoElement warningInfo = iter.next();
						// The equality check needs the warning's node reference to be the node
						// object itself.
						if (warningInfo.getNode().equals(node) && warningInfo.getTypeCode().equals("14402")) {
							continue;
						}
						String ruleDesc = "2条进入link的高速合流处危险信息不正确，需确认修改";
						addErrorItem(ruleDesc, node, link1);
					}
				} else {
					while (iter.hasNext()) {
						RdWarningInfoElement warningInfo = iter.next();
						if (warningInfo.getNode().equals(node) && warningInfo.getTypeCode().equals("14401")) {
							continue;
						}
						String ruleDesc = "2条进入link的高速合流处危险信息不正确，需确认修改";
						addErrorItem(ruleDesc, node, link1);
					}
				}
				// Separately, when there is exactly one upstream chain, a merge warning already at
				// the upstream node duplicates this one. JointNodeType returning 3 detects that.
				ObjectArrayList<RoadChain> chainlist = getRoadChainByReverse(null, link1, node);
				if (chainlist == null || chainlist.size() > 1 || chainlist.size() == 0) {
					return;
				}
				
				RoadChain roadchain = chainlist.toArray(new RoadChain[1])[0];
				RdNodeElement enode = roadchain.getEnode();
				RdNodeElement infonode = null;
				if (enode.equals(node)) {
					infonode = roadchain.getSnode();
				} else {
					infonode = enode;
				}
				int nodetype = JointNodeType(infonode);
				if (nodetype == 3) {
					String Desc = "本线路口和后方第一个点不应同时制作合流危险信息，需确认修改";
					addErrorItem(Desc, node, link1);
				}
				
			}
			
		}
		
	}
	
	
	
	
	
	
	public void addErrorItem(String ruleDesc, RdNodeElement node, RdLinkElement link) {
		
		// The error item identifies the finding by task, rule and description. The node and link
		// ids are attached as its parts.
		ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
		//设置要素
		item.addPartObject("RD_NODE", node.getId());
		item.addPartObject("RD_LINK", link.getId());
		
		//添加到成果库
		if (!dbOutput.AddException(item)) {
			// A failed add is only logged; callers continue, so one lost item does not stop the
			// check.
			logger.error(ruleId + "结果输出失败, in CheckWarningInfo09013: " + dbOutput.getErrorMessage());
		}
		
	}
	
	/**
	 * Used for nodes with three or more entries, where link is the only mainline, IC or JCT entry.
	 * The expected side comes from the angles to all the other entries.
	 */
	public void checkWarningInfoWith3Inlinks(RdNodeElement node, RdLinkElement link) {
		ObjectOpenHashSet<RdLinkElement> inLinks = PathSearcher.getNodeOfEntryLinks(node);
		ObjectIterator<RdLinkElement> inLinkIter = inLinks.iterator();
		//收集有效角度, 正负
		HashSet<Double> pangles = new HashSet<Double>();
		// The angles are split by sign. Zero counts as non-positive. Only whether the positive set
		// is empty matters later, so duplicate angles collapsing is harmless.
		HashSet<Double> nangles = new HashSet<Double>();
		
		while (inLinkIter.hasNext()) {
			RdLinkElement otherlink = inLinkIter.next();
			//确保不是本条进入线
			if (otherlink.equals(link)) {
				continue;
			}
			double angle = NaviGeomHelper.link2linkAngle(link, node, otherlink, node);
			// For example, angles of 20 and -40 to two other entries put one value in each set.
			// Because one angle is positive, the code 14401 is expected.
			if (angle > 0) {
				pangles.add(angle);
			} else {
				nangles.add(angle);
			}
		}
		//可能有多个警示信息的set
		ObjectOpenHashSet<RdWarningInfoElement> warningInfos = link.getRelateElements(RdWarningInfoElement.class);
		//请在多条进入link的高速合流处制作‘注意左侧（或右侧）合流’危险信息
		if (warningInfos == null || warningInfos.size() == 0) {
			//反向搜索后方道路链
			ObjectArrayList<RoadChain> chainlist = getRoadChainByReverse(null, link, node);
			//如果找不到点 或者 找到多条路，直接跳过
			if (chainlist == null || chainlist.size() > 1 || chainlist.size() == 0) {
				//只制作一个错误信息即可。
				String ruleDesc = "请在多条进入link的高速合流处制作‘注意左侧（或右侧）合流’危险信息";
				// This mirrors the two-entry check: without a unique upstream chain the missing
				// warning is reported at once.
				addErrorItem(ruleDesc, node, link);
				return;
			}
			RoadChain roadchain = chainlist.toArray(new RoadChain[1])[0];
			RdNodeElement enode = roadchain.getEnode();
			RdNodeElement infonode = null;
			if (enode.equals(node)) {
				infonode = roadchain.getSnode();
			} else {
				infonode = enode;
			}
			ObjectOpenHashSet<RdWarningInfoElement> winfos = infonode.getRelateElements(RdWarningInfoElement.class);
			if (winfos == null || winfos.size() == 0) {
				//只制作一个错误信息即可。
				String ruleDesc = "请在多条进入link的高速合流处制作‘注意左侧（或右侧）合流’危险信息";
				addErrorItem(ruleDesc, node, link);
				return;
			}
			ObjectIterator<RdWarningInfoElement> iter = winfos.iterator();
			// Any positive angle makes 14401 the accepted upstream code. Only when every angle is
			// zero or negative is 14402 accepted.
			if (pangles.size() > 0) {
				while(iter.hasNext()) {
					RdWarningInfoElement warningInfo = iter.next();
					if ("14401".equals(warningInfo.getTypeCode())) {
						return;
					}
				}
			} else {
				while (iter.hasNext()) {
					RdWarningInfoElement warningInfo = iter.next();
					if ("14402".equals(warningInfo.getTypeCode())) {
						return;
					}
				}
			}
			//只制作一个错误信息即可。
			String ruleDesc = "请在多条进入link的高速合流处制作‘注意左侧（或右侧）合流’危险信息";
			addErrorItem(ruleDesc, node, link);
		
		} else {
			//合流点标注是否正确，正确则不提醒
			if (warningInfos.size() != 0) {
				//如果有合流信息，则进线和信息点对比
				ObjectIterator<RdWarningInfoElement> iter = warningInfos.iterator();
				// Every warning related to link is compared here, without the type-code filter
				// used in the two-entry check. Each one must be on this node with the side code
				// chosen by the angles.
				if (pangles.size() > 0) {
					while(iter.hasNext()) {
						RdWarningInfoElement warningInfo = iter.next();
						if (warningInfo.getNode().equals(node) && warningInfo.getTypeCode().equals("14401")) {
							continue;
						}
						String ruleDesc = "高速合流处，多条进入link的合流处制作危险信息不正确，需确认修改";
						addErrorItem(ruleDesc, node, link);
					}
				} else {
					while (iter.hasNext()) {
						RdWarningInfoElement warningInfo = iter.next();
						if (warningInfo.getNode().equals(node) && warningInfo.getTypeCode().equals("14402")) {
							continue;
						}
						String ruleDesc = "高速合流处，多条进入link的合流处制作危险信息不正确，需确认修改";
						addErrorItem(ruleDesc, node, link);
					}
				}
				// With exactly one upstream chain, a merge warning also present at the upstream
				// node (type 3) is reported as a duplicate.
				ObjectArrayList<RoadChain> chainlist = getRoadChainByReverse(null, link, node);
				if (chainlist == null ||chainlist.size() > 1 || chainlist.size() == 0) {
					return;
				}
				RoadChain roadchain = chainlist.toArray(new RoadChain[1])[0];
				RdNodeElement enode = roadchain.getEnode();
				RdNodeElement infonode = null;
				if (enode.equals(node)) {
					infonode = roadchain.getSnode();
				} else {
					infonode = enode;
				}
				// The upstream node is classified with the same JointNodeType rules used for the
				// main node loop.
				int nodetype = JointNodeType(infonode);
				if (nodetype == 3) {
					String Desc = "本线路口和后方第一个点不应同时制作合流危险信息，需确认修改";
					addErrorItem(Desc, node, link);
				}
			}
			
		}
		
		
	}
	
	
	
	
	
}
