/*
 * Finds links that should carry the form-35 attribute but do not, and writes each one as an error
 * item. runCheck first confirms that the road theme, branch layer and GSC layer exist, then runs
 * checkMissingUturn and commits dbOutput. checkMissingUturn visits every node and keeps only nodes
 * with exactly one usable entry link and two exit links. For each exit it asks getUturn for a
 * single connecting chain whose far node also has exactly one entry and one exit. Chain links
 * lacking form 35 are reported, unless either end node touches a form 12 or 13 link. hasValidCross
 * and hasValidCross2 test whether two nodes lead to the same crossing with more than four joint
 * links.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.check.gdb.rule.helper.HTypeUturn;
import com.qualatra.navicop.check.gdb.rule.helper.UturnFliter;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.combined.CombinedTheme;
import com.qualatra.navicop.common.model.gdb.combined.RdGscElement;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement;
import com.qualatra.navicop.common.model.gdb.road.RdCrossElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class LinkConnectRoadRule01384 extends GdbBussiRule
{
	@Override
	public boolean runCheck() 
	{
		logger.info("检查任务"+ taskName +"---" + ruleId + "检查规则(道路连接路)执行开始");
		
		RoadTheme roadTheme = gdbModel.getRoadTheme();
		if (roadTheme == null)
		{
			logger.error("获取道路专题层失败");
			return false;
		}
		
		Layer<RdBranchElement> branchLayer = roadTheme.getBranchLayer();
		if (branchLayer == null)
		{
			logger.error("获取道路分歧层失败");
			return false;
		}
		
		CombinedTheme cTheme = gdbModel.getCombinedTheme();
		Layer<RdGscElement> gscLayer = cTheme.getGscLayer(roadTheme);
		if (gscLayer == null)
		{
			logger.error("获取立交层失败");
			return false;
		}
		
		{
			logger.info("检查满足条件未做调头口的情况开始");
			// The result only selects which log line is written. dbOutput is committed at the end
			// even when the missing-form check stops early.
			if(checkMissingUturn(roadTheme))
			{
				logger.info("检查满足条件未做调头口的情况结束");
			}
			else
			{
				logger.info("检查满足条件未做调头口的情况失败");
			}
		}
	
		if (!dbOutput.commit()) 
		{
			logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
			return false;
		}
		logger.info("检查任务"+ taskName +"---"+ ruleId + "检查规则(道路连接路)执行结束");
		return true;
	}
	
	/**
	 * A failed error write stops the scan and returns false. The errorLink set lasts across all
	 * nodes, so a link reached from several start nodes is reported only once.
	 */
	public boolean checkMissingUturn(RoadTheme roadTheme)
	{
		Layer<RdNodeElement> nodeLayer = roadTheme.getNodeLayer();
		ObjectIterator<RdNodeElement> fristNodeIter = nodeLayer.iterator();
		
		ObjectOpenHashSet<RdLinkElement> errorLink = new ObjectOpenHashSet<RdLinkElement>();
		
		while(fristNodeIter.hasNext())
		{
			RdNodeElement sNode = fristNodeIter.next();
			if (sNode.getId()==3775185 || sNode.getId() == 3775184)
			{
				logger.info("");
			}
			
			ObjectOpenHashSet<RdLinkElement> inLinks = PathSearcher.getNodeOfEntryLinks(sNode);
			ObjectOpenHashSet<RdLinkElement> outLinks = PathSearcher.getNodeOfExitLinks(sNode);
			
			// Counts entry links with direct 0 or 1 and removes them from the set. Entry links of
			// kind 7 or 9 with form 34 are removed without being counted.
			int inLinkNum = 0;
			ObjectIterator<RdLinkElement> inLinkIter = inLinks.iterator();
			
			while(inLinkIter.hasNext())
			{
				RdLinkElement inLink = inLinkIter.next();
				
				if ((inLink.getKind() == 7 || inLink.getKind() == 9) && inLink.hasForm(34))
				{
					inLinkIter.remove();
					continue;
				}
				
				if (inLink.getDirect() == 0 || inLink.getDirect() == 1)
				{
					inLinkIter.remove();
					inLinkNum++;
					continue;
				}
			}
			
			// Exactly one entry link must remain after filtering, and at most one direct-0/1 entry
			// may have been seen. Example: entries A (direct 2), B (direct 1) and C (kind 7, form
			// 34). C is dropped and B is counted and removed, so inLinkNum is 1 and only A
			// remains, and the node passes.
			if (inLinks.size() != 1)
			{
				continue;
			}
			
			if (inLinkNum > 1)
			{
				continue;
			}
			
			ObjectIterator<RdLinkElement> outLinkIter = outLinks.iterator();
			while(outLinkIter.hasNext())
			{
				RdLinkElement outLink = outLinkIter.next();
				
				if ((outLink.getKind() == 7 || outLink.getKind() == 9) && outLink.hasForm(34))
				{
					outLinkIter.remove();
					continue;
				}
			}
			
			// After kind 7/9 form-34 exits are dropped, exactly two exits must remain. Otherwise
			// the node is skipped.
			if (outLinks.size() != 2)
			{
				continue;
			}
			
			// The order of an ObjectOpenHashSet is not defined, so which exit becomes outLink1 is
			// arbitrary. Both pairings are therefore tried below.
			ObjectArrayList<RdLinkElement> outLinkList = new ObjectArrayList<RdLinkElement>();
			outLinkList.addAll(outLinks);
			RdLinkElement outLink1 = outLinkList.get(0);
			RdLinkElement outLink2 = outLinkList.get(1);
			ObjectArrayList<RdLinkElement> inLinkList = new ObjectArrayList<RdLinkElement>();
			inLinkList.addAll(inLinks);
			RdLinkElement inLink1 = inLinkList.get(0);

			HTypeUturn hTypeUturn = null;
			
			// One exit needs direct 2 or 3 and the other needs kind below 8 with either null
			// attributes or form 50. The second exit is passed as the link the chain search starts
			// from.
			if (outLink1.getDirect() == 2 || outLink1.getDirect() == 3)
			{
				if (outLink2.getKind() < 8)
				{
					if(outLink2.isNullAtrr() || outLink2.hasForm(50))
					{
						hTypeUturn = getUturn(null, sNode, inLink1, outLink1,outLink2);
					}
				}
			}
			
			// Tries the swapped pairing only if the first one found no chain.
			if(hTypeUturn==null)
			{
				if (outLink2.getDirect() == 2 || outLink2.getDirect() == 3)
				{
					if(outLink1.getKind() < 8)
					{
						if(outLink1.isNullAtrr() || outLink1.hasForm(50))
						{
							hTypeUturn = getUturn(null, sNode, inLink1, outLink2,outLink1);
						}
					}
				}
			}
			
			if(hTypeUturn == null)
			{
				continue;
			}
			
			RoadChain uTurnChain = hTypeUturn.getRoadChain();
			
			RdNodeElement snode = uTurnChain.getSnode();
			
			// Counts joint links carrying form 12 or 13 at the chain's start node. The end node is
			// examined only when the start node has none, and any hit at either node exempts the
			// chain.
			ObjectOpenHashSet<RdLinkElement> slinks = snode.getJointLinks();
			
			int flag = 0;
			
			for (RdLinkElement Link:slinks)
			{
				if (Link.hasForm(12) || Link.hasForm(13))
				{
					flag++;
				}
			}
			
			if(flag == 0)
			{
				RdNodeElement enode = uTurnChain.getEnode();
				
				ObjectOpenHashSet<RdLinkElement> elinks = enode.getJointLinks();
				
				for (RdLinkElement Link:elinks)
				{
					if (Link.hasForm(12) || Link.hasForm(13))
					{
						flag++;
					}
				}
			}
			
			if (flag==0)
			{
				Iterator<RdLinkElement> uTurnIter = uTurnChain.iterator();
				
				while(uTurnIter.hasNext()) 
				{
					RdLinkElement chainLink = uTurnIter.next();
					
					// Links that already carry form 35 are never reported.
					if (chainLink.hasForm(35)) 
					{
						continue;
					}
					
					if (errorLink.contains(chainLink))
					{
						continue;
					}
					
					errorLink.add(chainLink);
					
					String ruleDesc = "Link或Link组应具有“调头口”属性";
					ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
					item.addPartObject("RD_LINK", chainLink.getId());
					
					if (!dbOutput.AddException(item)) 
					{
						logger.error(ruleId + "结果输出失败, in LinkConnectRoadRule01384: " + dbOutput.getErrorMessage());
						return false;
					}
				}
			}
		}
		
		return true;
	}

	/**
	 * Returns null unless the search finds exactly one chain and its far node has exactly one
	 * usable entry and exit besides the chain's last link. Both of those links must have a direct
	 * other than 0 or 1, and HTypeUturn.isValid must accept the result. filter is attached after
	 * UturnFliter, so it may be null.
	 */
	public HTypeUturn getUturn(SearchFilter filter,RdNodeElement sNode,RdLinkElement inLink1,RdLinkElement outLink1,RdLinkElement startLink1)
	{
		UturnFliter uTurnFliter = new UturnFliter();
		uTurnFliter.setNext(filter);
		PathSearcher searcher = new PathSearcher();
		searcher.registerFilter(uTurnFliter);
		ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();

		RdNodeElement startNode = null;
		
		// The search starts at the node of startLink1 that is not sNode, so it heads away from the
		// junction being checked.
		if(startLink1.getStartNode().equals(sNode))
		{
			startNode = startLink1.getEndNode();
		}
		else
		{
			startNode = startLink1.getStartNode();
		}
		
		searcher.deepthFirstSearch(startLink1, startNode,chainList);
		
		// No chain, or several chains, counts as no match.
		if (chainList.size() != 1)
		{
			return null;
		}
		
		RoadChain uTurnChain = chainList.get(0);
		
		RdLinkElement preLink = uTurnChain.get(uTurnChain.size() - 1);
		
		RdNodeElement eNode = null;
		
		// A one-link chain's far node is simply its end opposite sNode. For longer chains, the
		// last link's shared node with the previous link is found first and the other end is
		// taken. Example: in chain [L1, L2], where L2 meets L1 at node N, eNode is the end of L2
		// that is not N.
		if(uTurnChain.size()==1)
		{
			if (preLink.getStartNode().equals(sNode))
				eNode = preLink.getEndNode();
			else
				eNode = preLink.getStartNode();
		}
		else
		{
			RdLinkElement prePreLink = uTurnChain.get(uTurnChain.size() - 2);
			RdNodeElement firstNode = preLink.getJointPoint(prePreLink);
			
			if (preLink.getStartNode().equals(firstNode))
				eNode = preLink.getEndNode();
			else
				eNode = preLink.getStartNode();
		}
		
		// preLink is removed from both sets below, along with kind 7/9 form-34 links. Only then
		// must each set hold exactly one link.
		ObjectOpenHashSet<RdLinkElement> eInLinks = PathSearcher.getLinkOfEntryLinks(eNode, preLink);
		ObjectOpenHashSet<RdLinkElement> eOutLinks =	PathSearcher.getLinkOfExitLinks(preLink, eNode);
		
		ObjectIterator<RdLinkElement> inLinkIter = eInLinks.iterator();
		
		while(inLinkIter.hasNext())
		{
			RdLinkElement inLink = inLinkIter.next();
			
			if ((inLink.getKind() == 7 || inLink.getKind() == 9)&& inLink.hasForm(34))
			{
				inLinkIter.remove();
				continue;
			}
			if (inLink.equals(preLink))
			{
				inLinkIter.remove();
			}
		}
		
		if (eInLinks.size() != 1)
		{
			return null;
		}
		
		ObjectIterator<RdLinkElement> outLinkIter = eOutLinks.iterator();
		while(outLinkIter.hasNext())
		{
			RdLinkElement outLink = outLinkIter.next();
			
			if ((outLink.getKind() == 7 || outLink.getKind() == 9) && outLink.hasForm(34))
			{
				outLinkIter.remove();
				continue;
			}
			if (outLink.equals(preLink))
			{
				outLinkIter.remove();
			}
		}
		
		if (eOutLinks.size() != 1)
		{
			return null;
		}		
						
		ArrayList<RdLinkElement> inLinksList = new ArrayList<RdLinkElement>();
		inLinksList.addAll(eInLinks);
		RdLinkElement inLink2 = inLinksList.get(0);
		
		ArrayList<RdLinkElement> outLinksList = new ArrayList<RdLinkElement>();
		outLinksList.addAll(eOutLinks);
		RdLinkElement outLink2 = outLinksList.get(0);			
		
		if((inLink2.getDirect() == 0 || inLink2.getDirect() == 1)
				|| (outLink2.getDirect() == 0 || outLink2.getDirect() == 1)
		)
		{
			return null;
		}
		
		// sNode, eNode, the two link pairs and the chain are all stored before isValid is
		// consulted. A rejected candidate yields null, just like the earlier exits.
		HTypeUturn hType = new HTypeUturn();
		hType.setSnode(sNode);
		hType.setEnode(eNode);
		hType.setInLink1(inLink1);
		hType.setOutLink1(outLink1);
		hType.setInLink2(inLink2);
		hType.setOutLink2(outLink2);
		hType.setRoadChain(uTurnChain);
		
		if(hType.isValid())
		{
			return hType;
		}
		else
		{
			return null;
		}
	}
	

	/* 
	 * 将道路链中的每条Link作为错误输出
	 * 
	 * */
	public void insertError(RoadChain roadChain, String ruleDesc)
	{
		Iterator<RdLinkElement> linkIter = roadChain.iterator();
		while(linkIter.hasNext())
		{
			RdLinkElement chainLink = linkIter.next();
			ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
			item.addPartObject("RD_LINK", chainLink.getId());
			if (!dbOutput.AddException(item)) 
			{
				logger.error(ruleId + "结果输出失败, in LinkConnectRoadRule01384: " + dbOutput.getErrorMessage());
			}
		}
	}

	/*
	 * 判断两个node沿道路链是否关联同一个有效路口（进入/退出Link排除形态35）
	 */
	public boolean hasValidCross2(RdNodeElement sNode, RdNodeElement eNode)
	{
		//获取道路连接路的Chain
		ObjectOpenHashSet<RdLinkElement> inlinks = PathSearcher.getNodeOfEntryLinks(sNode);
		ObjectIterator<RdLinkElement> inlinksIter = inlinks.iterator();
		RdLinkElement slink = null;
		while(inlinksIter.hasNext())
		{
			RdLinkElement inlink = inlinksIter.next();
			// Entry links with form 35 are removed. Exactly one must remain and it starts the
			// forward chain walk.
			if(inlink.hasForm(35)) inlinksIter.remove();
		}
		
		if(inlinks.size()!=1) return false;
		
		else
			slink = (RdLinkElement) inlinks.toArray()[0];
		
		// The forward node set from sNode is walked with limit 60, and the reverse set from eNode
		// with limit 120.
		HashSet<RdNodeElement> nodeset1 = LinkConnectRoadRule01355.getRoadChain(null, slink,sNode, 60);
		
		ObjectOpenHashSet<RdLinkElement> outlinks = PathSearcher.getNodeOfExitLinks(eNode);
		ObjectIterator<RdLinkElement> outlinksIter = outlinks.iterator();
		RdLinkElement eslink = null;
		while(outlinksIter.hasNext())
		{
			RdLinkElement outlink = outlinksIter.next();
			if(outlink.hasForm(35)) outlinksIter.remove();
		}
		if(outlinks.size()!=1) return false;
		else
			eslink = (RdLinkElement)  outlinks.toArray()[0];
		HashSet<RdNodeElement> nodeset2 = LinkConnectRoadRule01355.getRoadChainByReverse(null, eslink, eNode, 120);
		
		//判断nodeset1和nodeset2中是否关联同一个路口并且路口Link数大于四
		Iterator<RdNodeElement> inNodeIter = nodeset1.iterator();
		// Each pair of nodes, one from each set, that both belong to a crossing is compared by
		// their whole cross sets. When the sets are equal, the last cross from iteration is
		// checked, and only more than four joint links returns true.
		while(inNodeIter.hasNext())
		{
			RdNodeElement node1 = inNodeIter.next();
			if(node1.getRelatedElementCount(RdCrossElement.class)==0)
			{
				continue;
			}
			Iterator<RdNodeElement> outNodeIter = nodeset2.iterator();
			while(outNodeIter.hasNext())
			{
				RdNodeElement node2 = outNodeIter.next();
				if(node2.getRelatedElementCount(RdCrossElement.class)==0)
				{
					continue;
				}
				
				ObjectOpenHashSet<RdCrossElement> cross1 = node1.getCross();
				ObjectOpenHashSet<RdCrossElement> cross2 = node2.getCross();
				// The two sets must match exactly. A node that shares only some of its crossings
				// with the other does not count.
				if(cross1.equals(cross2))
				{
					ObjectIterator<RdCrossElement> rdCrossIter = cross1.iterator();
					RdCrossElement cross = null;
					while(rdCrossIter.hasNext())
					{
						cross = rdCrossIter.next();
					}
					Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> crossJointLink = cross.getJointLinks();
					if(crossJointLink.size() <= 4) continue;
					
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * 从两个node的复线化进入/退出Link出发，判断是否关联同一个有效路口
	 */
	public boolean hasValidCross(RdNodeElement sNode, RdNodeElement eNode)
	{
		//获取道路连接路的Chain
		ObjectOpenHashSet<RdLinkElement> inlinks = PathSearcher.getNodeOfEntryLinks(sNode);
		ObjectIterator<RdLinkElement> inlinksIter = inlinks.iterator();
		RdLinkElement slink = null;
		// Takes the first entry link with getMultiDigitized() == 1. With several such links, the
		// choice follows hash-set order.
		while(inlinksIter.hasNext())
		{
			RdLinkElement inlink = inlinksIter.next();
			if(inlink.getMultiDigitized() == 1)
			{
				slink = inlink;
				break;
			}
		}
		
		// No matching entry link at sNode, or exit link at eNode, means false without any chain
		// walk.
		if(slink==null) return false;
		
		HashSet<RdNodeElement> nodeset1 = LinkConnectRoadRule01355.getRoadChain(null, slink,sNode, 60);
		
		ObjectOpenHashSet<RdLinkElement> outlinks = PathSearcher.getNodeOfExitLinks(eNode);
		ObjectIterator<RdLinkElement> outlinksIter = outlinks.iterator();
		RdLinkElement eslink = null;
		while(outlinksIter.hasNext())
		{
			RdLinkElement outlink = outlinksIter.next();
			if(outlink.getMultiDigitized() == 1)
			{
				eslink = outlink;
				break;
			}
		}
		if(eslink==null) return false;
		
		HashSet<RdNodeElement> nodeset2 = LinkConnectRoadRule01355.getRoadChainByReverse(null, eslink, eNode, 120);
		
		//判断nodeset1和nodeset2中是否关联同一个路口并且路口Link数大于四
		Iterator<RdNodeElement> inNodeIter = nodeset1.iterator();
		// The crossing test is the same as in hasValidCross2: equal cross sets, then more than
		// four joint links on the last cross iterated.
		while(inNodeIter.hasNext())
		{
			RdNodeElement node1 = inNodeIter.next();
			if(node1.getRelatedElementCount(RdCrossElement.class)==0)
			{
				continue;
			}
			Iterator<RdNodeElement> outNodeIter = nodeset2.iterator();
			while(outNodeIter.hasNext())
			{
				RdNodeElement node2 = outNodeIter.next();
				if(node2.getRelatedElementCount(RdCrossElement.class)==0)
				{
					continue;
				}
				
				ObjectOpenHashSet<RdCrossElement> cross1 = node1.getCross();
				ObjectOpenHashSet<RdCrossElement> cross2 = node2.getCross();
				if(cross1.equals(cross2))
				{
					ObjectIterator<RdCrossElement> rdCrossIter = cross1.iterator();
					RdCrossElement cross = null;
					while(rdCrossIter.hasNext())
					{
						cross = rdCrossIter.next();
					}
					Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> crossJointLink = cross.getJointLinks();
					if(crossJointLink.size() <= 4) continue;
					
					return true;
				}
			}
		}
		return false;
	}
}
