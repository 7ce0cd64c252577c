/*
 * Checks road crossings that touch both main and auxiliary links, and reports where the turn
 * restrictions on a main-road entry and its paired auxiliary entry do not match. runCheck collects
 * road chains through each such crossing from two sources: the crossing's own analysis, and chains
 * of form-50 links found by a depth-first search under CrossFilter. It hands each chain to
 * getZhuFuPair. getZhuFuPair sorts the links joined at the chain's crossing nodes into two groups,
 * each with an auxiliary entry, main entry, main exit and auxiliary exit, and checkResLink
 * compares the restrictions inside each group. Error items go to dbOutput as they are found and
 * are committed once, after every crossing has been handled.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.check.core.Rule;
import com.qualatra.navicop.common.geometry.tool.NaviGeomHelper;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdCrossElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RdRestrictionElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;
import com.qualatra.navicop.common.util.Pair;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

/*
 * 检查规则：路口-B-主路有交限检查
 * 主路上有交限则对应辅路也应有交限
 */
public class RestrictCross08017 extends GdbBussiRule {
	/**
	 * Logs under the Rule class category rather than under this class.
	 */
	public static Logger logger	= Logger.getLogger(Rule.class);
	
	/**
	 * Angle limit for grouping: a joined link whose absolute angle to a group's anchor link is
	 * above this value is put into that group. The same limit is also passed to analyseRoadChain.
	 */
	private double gcJointAngle = 150;
	/**
	 * Near-parallel limit. hasPXRelate counts an angle strictly below it, while CrossFilter keeps
	 * a form-50 link whose angle to the previous link is at most this value.
	 */
	private double gcSeLinkAngle = 10;

	/**
	 * Returns false when the road theme is missing or the final commit fails, and true otherwise.
	 * It also returns true when single error items could not be written, because the result of
	 * checkResLink is not passed back up.
	 */
	@Override
	public boolean runCheck()
	{
		logger.info("检查任务"+this.taskName+"---"+this.ruleId+"检查规则(路口-B-主路有交限检查)执行开始");
		
		RoadTheme roadTheme = this.gdbModel.getRoadTheme();
		if (roadTheme == null)
		{
			logger.error("获取道路专题层失败");
			return false;
		}
		
		roadTheme.getRestrictionLayer();
		Layer<RdCrossElement> crossLayer = roadTheme.getCrossLayer();

		//遍历路口，只检查同时连接主路和辅路的路口
		ObjectIterator<RdCrossElement> crossIter = crossLayer.iterator();
		while(crossIter.hasNext())
		{
			RdCrossElement cross = crossIter.next();
			
			if(cross.getId() == 1146635919)
				logger.info("");
				
			if (!isZhuFuCross(cross))
			{
				continue;
			}
			// This limit is fixed for every crossing and is only handed on to analyseRoadChain.
			double gcPartialJointAngle = 170;
			ObjectArrayList<RoadChain> gcChainList = new ObjectArrayList<RoadChain>();
			ObjectArrayList<RoadChain> entrySubChainList = new ObjectArrayList<RoadChain>();
			ObjectArrayList<RoadChain> exitSubChainList = new ObjectArrayList<RoadChain>();
			ObjectArrayList<RoadChain> MultiDigitizedChainList = new ObjectArrayList<RoadChain>();
			ObjectArrayList<RoadChain> otherChain = new ObjectArrayList<RoadChain>();
			
			// analyseRoadChain fills the lists passed to it. The entry and exit sub-chains are
			// appended to the main chain list so all three kinds go through the same pairing step.
			cross.analyseRoadChain(gcSeLinkAngle,gcJointAngle,gcPartialJointAngle,gcChainList, entrySubChainList, exitSubChainList, 
					MultiDigitizedChainList, otherChain);
			
			gcChainList.addAll(entrySubChainList);
			gcChainList.addAll(exitSubChainList);
			
			// Adds chains of form-50 links leaving the crossing. getCrossChain returns null when
			// no such link exists, hence the null test.
			ObjectArrayList<RoadChain> innChain = getCrossChain(cross);	
			if(innChain != null && innChain.size() != 0)
			{
				gcChainList.addAll(innChain);
			}
			// Holds every link of the chains already handled at this crossing. A chain whose first
			// link is already here is skipped, so a chain from one source that starts on a link
			// covered by an earlier chain is not paired twice.
			ObjectOpenHashSet<RdLinkElement> isCheckedSet = new ObjectOpenHashSet<RdLinkElement>();
			for(RoadChain chaintmp: gcChainList)
			{
				if((isCheckedSet != null && isCheckedSet.size() != 0) && isCheckedSet.contains(chaintmp.getLinks().get(0)))
					continue;
				
				if(chaintmp.getSnode().getId() == 1146637101 || chaintmp.getSnode().getId() == 1146637102)
					logger.info("");
			
				isCheckedSet.addAll(chaintmp.getLinks());
		
				// getZhuFuPair writes any error items itself; nothing comes back to this loop.
				getZhuFuPair(chaintmp,cross);	
			}	
		
		}

		// Error items from all crossings are committed here in one step. A failure logs the output
		// error and makes the whole check return false.
		if (!dbOutput.commit())
		{
			logger.error(this.ruleId+"结果输出失败，"+dbOutput.getErrorMessage());
			return false;
		}
		logger.info("检查任务"+this.taskName+"---"+this.ruleId+"检查规则(路口-B-主路有交限检查)执行完成");

		return true;

	}
	
	/**
	 * For each crossing node, maps every joined form-50 link that has no near-parallel partner at
	 * that node to the link's other end node. A form-50 link joining two crossing nodes is put
	 * once per node, and the later put replaces the earlier node, so the stored node depends on
	 * the set's iteration order. Always returns true; the results reach the caller only through
	 * maps.
	 */
	public boolean getCrossEdge(RdCrossElement cross,Object2ObjectOpenHashMap<RdLinkElement,RdNodeElement> maps)
	{
		ObjectOpenHashSet<RdNodeElement> crossNodes = cross.getCrossNodes();
		RdNodeElement node = new RdNodeElement();
		ObjectIterator<RdNodeElement> crossNodeIter = crossNodes.iterator();
		while(crossNodeIter.hasNext())
		{
			RdNodeElement nodetmp = crossNodeIter.next();
			ObjectOpenHashSet<RdLinkElement> jointLinks = nodetmp.getJointLinks();
			ObjectIterator<RdLinkElement> jointLinkIter = jointLinks.iterator();
			while(jointLinkIter.hasNext())
			{
				RdLinkElement linktmp = jointLinkIter.next();
				if(linktmp.hasForm(50) && !hasPXRelate(linktmp,nodetmp))
				{
					if(linktmp.getStartNode() == nodetmp)
						node = linktmp.getEndNode();
					else
						node = linktmp.getStartNode();
					
					maps.put(linktmp, node);
				}
			}
		}
			
		return true;
	}
	
	/**
	 * Returns true when another link joined at node meets link at an absolute angle below
	 * gcSeLinkAngle, both measured at node. link itself is skipped by reference so it never
	 * matches against itself.
	 */
	private boolean hasPXRelate(RdLinkElement link,RdNodeElement node)
	{
		ObjectOpenHashSet<RdLinkElement> jointLinks = node.getJointLinks();
		ObjectIterator<RdLinkElement> jointLinkIter = jointLinks.iterator();
		while(jointLinkIter.hasNext())
		{
			RdLinkElement linktmp = jointLinkIter.next();
			if(linktmp  == link)
				continue;
			
			double ange = Math.abs(NaviGeomHelper.link2linkAngle(linktmp, node, link, node));
			if(ange < gcSeLinkAngle)
				return true;
		}
		return false;
	}
		
	
	/**
	 * Turns each entry from getCrossEdge into a chain by a depth-first search from the link toward
	 * its far node, with CrossFilter keeping the search on near-straight form-50 links. Returns
	 * null when getCrossEdge found no link, and an empty list when no search gives a usable chain.
	 */
	private ObjectArrayList<RoadChain> getCrossChain(RdCrossElement cross)
	{
		Object2ObjectOpenHashMap<RdLinkElement,RdNodeElement> maps = new Object2ObjectOpenHashMap<RdLinkElement,RdNodeElement>();
		getCrossEdge(cross,maps);
		if(maps != null && maps.size() != 0)
		{
			ObjectIterator<Map.Entry<RdLinkElement, RdNodeElement>> mapIter = maps.entrySet().iterator();
			ObjectArrayList<RoadChain> chains = new ObjectArrayList<RoadChain>();
			ObjectOpenHashSet<RdLinkElement> checkedLinks = new ObjectOpenHashSet<RdLinkElement>();
			while(mapIter.hasNext())
			{
				Map.Entry<RdLinkElement, RdNodeElement> entrytmp = mapIter.next();
				
				// A new filter and searcher are made for each start link, so no search state
				// carries over between starts.
				CrossFilter crossFilter = new CrossFilter();
				PathSearcher searcher = new PathSearcher();
		
				searcher.registerFilter(crossFilter);
		
				ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
		
				searcher.deepthFirstSearch(entrytmp.getKey(), entrytmp.getValue(), chainList);
				// Only a search that yields exactly one chain is kept; zero or several chains from
				// one start link are dropped. The chain is also dropped if its last link has a
				// near-parallel partner at the chain's end node, or if that last link already
				// belongs to an accepted chain.
				if(chainList != null && chainList.size() == 1)
				{
					RdLinkElement linklast = chainList.get(0).getLinks().getLast();
					RdNodeElement nodeEnd = chainList.get(0).getEnode();
					if(!hasPXRelate(linklast,nodeEnd)&& !checkedLinks.contains(linklast))
					{
						chains.add(chainList.get(0));
						checkedLinks.addAll(chainList.get(0).getLinks());
					
					}
				}
			}	
			return chains;
	
		}
		return null;
	}
	
	//link1~link4与link5~link8为两组：辅路进入、主路进入、主路退出、辅路退出
	@SuppressWarnings("unused")
	private void getZhuFuPair(RoadChain roadchain,RdCrossElement cross)
	{
		// Visits each crossing node touched by the chain once, through either end of a chain link.
		// It sorts the joined links whose direct value is 2 or 3 into the eight slots, skipping
		// the chain's own first and last links. Where a link lands depends on the order in which
		// links come out of each node's set, because anchors move as slots fill. If any slot would
		// be filled a second time, the method returns without checking either group.
		LinkedList<RdLinkElement> links = roadchain.getLinks();
		Object2ObjectOpenHashMap<RdLinkElement,RdNodeElement> entrylinks = cross.getEntryJointLinks();
		Object2ObjectOpenHashMap<RdLinkElement,RdNodeElement> exitlinks = cross.getExitJointLinks();
		// Crossing nodes already scanned, so a node shared by two consecutive chain links is
		// scanned only once.
		ObjectOpenHashSet<RdNodeElement> nodes = new ObjectOpenHashSet<RdNodeElement>();
		
		// Slots start as fresh elements. The code counts a slot as filled once its id is not zero.
		RdLinkElement link1 = new RdLinkElement();
		RdLinkElement link2 = new RdLinkElement();
		RdLinkElement link3 = new RdLinkElement();
		RdLinkElement link4 = new RdLinkElement();
		// pair11 and pair21 are the anchors of groups one and two. Each holds a link and the node
		// where it was seen, and a new link joins a group when its absolute angle to the anchor is
		// above gcJointAngle. Both pairs are created here, so only getFirst() decides whether an
		// anchor is set.
		Pair<RdLinkElement,RdNodeElement> pair11 = new Pair<>();
		RdLinkElement link5 = new RdLinkElement();
		RdLinkElement link6 = new RdLinkElement();
		RdLinkElement link7 = new RdLinkElement();
		RdLinkElement link8 = new RdLinkElement();

		Pair<RdLinkElement,RdNodeElement> pair21 = new Pair<>();
		
		for(RdLinkElement linktmp : links)
		{
			
			// This block handles the chain link's start node; the block further down repeats the
			// same sorting for its end node.
			if(cross.getCrossNodes().contains(linktmp.getStartNode()) && !nodes.contains(linktmp.getStartNode()))
			{
				RdNodeElement nodetmp = linktmp.getStartNode();
				
				nodes.add(nodetmp);
				
				ObjectIterator<RdLinkElement> jointIter = nodetmp.getJointLinks().iterator();

				while(jointIter.hasNext())
				{
					RdLinkElement linkjoint = jointIter.next();
					
					// Joined links whose direct value is neither 2 nor 3 take no part in the
					// pairing.
					if(linkjoint.getDirect() != 2 &&
					   linkjoint.getDirect() != 3)
						continue;
				
					// An auxiliary entry goes to the first group whose anchor it exceeds
					// gcJointAngle with, and that anchor stays unchanged. If no anchor matches,
					// the link opens the first empty group and becomes its anchor. If both anchors
					// are set and neither matches, the link stays unsorted and the later role
					// tests still run on it.
					if(linkjoint.isFuLu() && linkjoint != links.getFirst() && linkjoint != links.getLast() && entrylinks.containsKey(linkjoint))
					{
						if(pair11 != null && pair11.getFirst() != null && Math.abs(NaviGeomHelper.link2linkAngle(pair11.getFirst(),pair11.getSecond(), linkjoint, nodetmp))  >gcJointAngle )
						{	
							if(link1 != null && link1.getId() != 0)
							{
								// Example: anchor11 holds a main entry E and link1 is already
								// filled. An auxiliary entry at 170 to E reaches this point, and
								// returning here skips both checkResLink calls for this chain.
								return;
							}
							link1 = linkjoint;
							continue;
						}
						else if(pair21 != null && pair21.getFirst() != null && Math.abs(NaviGeomHelper.link2linkAngle(pair21.getFirst(),pair21.getSecond(), linkjoint, nodetmp))  >gcJointAngle)
						{
							if(link5 != null && link5.getId() != 0)
							{
								return;
							}
							link5 = linkjoint;
							continue;
						}
						else
						{
							if(pair11 == null || pair11.getFirst() == null)
							{
								if(link1 != null && link1.getId() != 0)
								{
									return;
								}
								link1 = linkjoint;
								pair11.set(linkjoint, nodetmp);
								continue;
	
							}
							else if(pair21 == null || pair21.getFirst() == null)
							{
								if(link5 != null && link5.getId() != 0)
								{
									return;
								}
								link5 = linkjoint;
								pair21.set(linkjoint, nodetmp);
								continue;
	
							}
						}
					}
					
					//主路进入link
					if(isZhuLink(linkjoint) && linkjoint != links.getFirst() && linkjoint != links.getLast() && entrylinks.containsKey(linkjoint))
					{
						// A main entry goes to group one when that anchor is empty or its angle to
						// it is above gcJointAngle, and otherwise to group two on the same test.
						// In both cases it replaces the group's anchor, so later links are
						// measured against this main link.
						if((pair11 != null && pair11.getFirst() != null && Math.abs(NaviGeomHelper.link2linkAngle(pair11.getFirst(),pair11.getSecond(), linkjoint, nodetmp))  >gcJointAngle )
								||(pair11 == null || pair11.getFirst() == null))
						{	
							if(link2 != null && link2.getId() != 0)
							{
								return;
							}
							link2 = linkjoint;	
							pair11.set(linkjoint, nodetmp);
							continue;

						}
						else if((pair21 != null && pair21.getFirst() != null && 
								Math.abs(NaviGeomHelper.link2linkAngle(pair21.getFirst(),pair21.getSecond(), linkjoint, nodetmp))  >gcJointAngle)
								||(pair21 == null || pair21.getFirst() == null))
						{
							if(link6 != null && link6.getId() != 0)
							{
								return;
							}
							link6 = linkjoint;
							pair21.set(linkjoint, nodetmp);
							continue;

						}
					}
					
					// A main exit follows the same rule as a main entry, filling link3 or link7
					// and replacing the anchor.
					if(isZhuLink(linkjoint) && linkjoint != links.getFirst() && linkjoint != links.getLast() && exitlinks.containsKey(linkjoint))
					{
						if(pair11 != null && pair11.getFirst() != null 
								&& Math.abs(NaviGeomHelper.link2linkAngle(pair11.getFirst(),pair11.getSecond(), linkjoint, nodetmp))  >gcJointAngle
								|| (pair11 == null || pair11.getFirst() == null))
						{	
							if(link3 != null && link3.getId() != 0)
							{
								return;
							}
							link3 = linkjoint;
							pair11.set(linkjoint, nodetmp);
							continue;

						}
						else if(pair21 != null && pair21.getFirst() != null && 
								Math.abs(NaviGeomHelper.link2linkAngle(pair21.getFirst(),pair21.getSecond(), linkjoint, nodetmp)) >gcJointAngle 
								|| (pair21 == null || pair21.getFirst() == null))
						{
							if(link7 != null && link7.getId() != 0)
							{
								return;
							}
							link7 = linkjoint;	
							pair21.set(linkjoint, nodetmp);
							continue;

						}
					}
					
					// An auxiliary exit that matches an existing anchor fills link4 or link8 and
					// leaves the anchor alone. Only when no anchor matches does it open the first
					// empty group as that group's anchor.
					if(linkjoint.isFuLu() && linkjoint != links.getFirst() && linkjoint != links.getLast() && exitlinks.containsKey(linkjoint))
					{
						if(pair11 != null && pair11.getFirst() != null && 
								Math.abs(NaviGeomHelper.link2linkAngle(pair11.getFirst(),pair11.getSecond(), linkjoint, nodetmp))  >gcJointAngle)
						{	
							if(link4 != null && link4.getId() != 0)
							{
								return;
							}

							link4 = linkjoint;
							
						}
						else if(pair21 != null && pair21.getFirst() != null && 
								Math.abs(NaviGeomHelper.link2linkAngle(pair21.getFirst(),pair21.getSecond(), linkjoint, nodetmp))  >gcJointAngle)
						{
							if(link8 != null && link8.getId() != 0)
							{
								return;
							}

							link8 = linkjoint;

						}
						else if(pair11 == null || pair11.getFirst() == null)
						{
							if(link4 != null && link4.getId() != 0)
							{
								return;
							}
							link4 = linkjoint;
							pair11.set(linkjoint, nodetmp);
							continue;

						}
						else if(pair21 == null || pair21.getFirst() == null)
						{
							if(link8 != null && link8.getId() != 0)
							{
								return;
							}
							link8 = linkjoint;
							pair21.set(linkjoint, nodetmp);
							continue;

						}
	
					}
				}
			}
			
			// Same sorting as the start-node block above, applied to the chain link's end node;
			// the nodes set stops a node from being scanned twice.
			if(cross.getCrossNodes().contains(linktmp.getEndNode()) && !nodes.contains(linktmp.getEndNode()))
			{
				RdNodeElement nodetmp = linktmp.getEndNode();
				nodes.add(nodetmp);	
				ObjectIterator<RdLinkElement> jointIter = nodetmp.getJointLinks().iterator();

				while(jointIter.hasNext())
				{
					RdLinkElement linkjoint = jointIter.next();
					
					if(linkjoint.getDirect() != 2 &&
					   linkjoint.getDirect() != 3)
						continue;
				
					if(linkjoint.isFuLu() && linkjoint != links.getFirst() && linkjoint != links.getLast()&& entrylinks.containsKey(linkjoint))
					{
						if(pair11 != null && pair11.getFirst() != null && Math.abs(NaviGeomHelper.link2linkAngle(pair11.getFirst(),pair11.getSecond(), linkjoint, nodetmp))  >gcJointAngle )
						{	
							if(link1 != null && link1.getId() != 0)
							{
								return;
							}
							link1 = linkjoint;
							continue;
						}
						else if(pair21 != null && pair21.getFirst() != null && Math.abs(NaviGeomHelper.link2linkAngle(pair21.getFirst(),pair21.getSecond(), linkjoint, nodetmp))  >gcJointAngle)
						{
							if( link5 != null && link5.getId() != 0)
							{
								return;
							}
							link5 = linkjoint;
							continue;
						}
						else
						{
							if(pair11 == null || pair11.getFirst() == null)
							{
								if(link1 != null && link1.getId() != 0)
								{
									return;
								}
								link1 = linkjoint;
								pair11.set(linkjoint, nodetmp);
								continue;

							}
							else if(pair21 == null || pair21.getFirst() == null)
							{
								if(link5 != null && link5.getId() != 0)
								{
									return;
								}
								link5 = linkjoint;
								pair21.set(linkjoint, nodetmp);
								continue;

							}
						}
					}
					
					//主路进入link
					if(isZhuLink(linkjoint) && linkjoint != links.getFirst() && linkjoint != links.getLast() && entrylinks.containsKey(linkjoint))
					{
						if((pair11 != null && pair11.getFirst() != null && Math.abs(NaviGeomHelper.link2linkAngle(pair11.getFirst(),pair11.getSecond(), linkjoint, nodetmp))  >gcJointAngle )
								||(pair11 == null || pair11.getFirst() == null))
						{
							if(link2 != null && link2.getId() != 0)
							{
								return;
							}
							link2 = linkjoint;
							pair11.set(linkjoint, nodetmp);
							continue;
						}
						else if((pair21 != null && pair21.getFirst() != null && 
								Math.abs(NaviGeomHelper.link2linkAngle(pair21.getFirst(),pair21.getSecond(), linkjoint, nodetmp))  >gcJointAngle)
								||(pair21 == null || pair21.getFirst() == null))
						{
							if(link6 != null && link6.getId() != 0)
							{
								return;
							}
							link6 = linkjoint;
							pair21.set(linkjoint, nodetmp);
							continue;

						}
					}
					
					if(isZhuLink(linkjoint) && linkjoint != links.getFirst() && linkjoint != links.getLast() && exitlinks.containsKey(linkjoint))
					{
						if(pair11 != null && pair11.getFirst() != null 
								&& Math.abs(NaviGeomHelper.link2linkAngle(pair11.getFirst(),pair11.getSecond(), linkjoint, nodetmp))  >gcJointAngle
								|| (pair11 == null || pair11.getFirst() == null))
						{	
							if(link3 != null && link3.getId() != 0)
							{
								return;
							}
							link3 = linkjoint;
							pair11.set(linkjoint, nodetmp);
							continue;

						}
						else if((pair21 != null && pair21.getFirst() != null && 
								Math.abs(NaviGeomHelper.link2linkAngle(pair21.getFirst(),pair21.getSecond(), linkjoint, nodetmp)) >gcJointAngle)
								|| (pair21 == null || pair21.getFirst() == null))
						{
							if( link7 != null && link7.getId() != 0)
							{
								return;
							}

							link7 = linkjoint;
							pair21.set(linkjoint, nodetmp);
							continue;

						}
					}
					
					if(linkjoint.isFuLu() && linkjoint != links.getFirst() && linkjoint != links.getLast() && exitlinks.containsKey(linkjoint))
					{
						if(pair11 != null && pair11.getFirst() != null && 
								Math.abs(NaviGeomHelper.link2linkAngle(pair11.getFirst(),pair11.getSecond(), linkjoint, nodetmp))  >gcJointAngle)
						{	
							if(link4 != null && link4.getId() != 0)
							{
								return;
							}
							link4 = linkjoint;
							
						}
						else if(pair21 != null && pair21.getFirst() != null && 
								Math.abs(NaviGeomHelper.link2linkAngle(pair21.getFirst(),pair21.getSecond(), linkjoint, nodetmp))  >gcJointAngle)
						{	
							if(link8 != null && link8.getId() != 0)
							{
								return;
							}

							link8 = linkjoint;
							
						}
						else if(pair11 == null || pair11.getFirst() == null)
						{
							if(link4 != null && link4.getId() != 0)
							{
								return;
							}
							link4 = linkjoint;
							pair11.set(linkjoint, nodetmp);
							continue;
		
						}
						else if(pair21 == null || pair21.getFirst() == null)
						{
							if(link8 != null && link8.getId() != 0)
							{
								return;
							}
							link8 = linkjoint;
							pair21.set(linkjoint, nodetmp);
							continue;
		
						}
	
					}
					
				}
			}
		}
		
		// Each group has its auxiliary and main entries first and its main and auxiliary exits
		// after. A group that lacks either entry raises no error inside checkResLink.
		checkResLink(link1, link2, link3, link4, cross);
		checkResLink(link5, link6, link7, link8, cross);
		
	}

	/**
	 * Compares the restrictions on the auxiliary entry link1 and the main entry link2 toward the
	 * exits link3 and link4. Restriction routes that carry a condition with vehicle value 4 or
	 * 4294967291 are ignored; the remaining routes ending on link3 or link4 are collected for each
	 * entry. Returns false only when writing an error item fails.
	 */
	private boolean checkResLink(RdLinkElement link1,RdLinkElement link2,RdLinkElement link3,RdLinkElement link4,RdCrossElement cross)
	{
		ErrorItem item = null;
		// Number of filled exit slots, from 0 to 2. Each entry's set of collected exits is
		// compared against this count.
		int linknum  = 0;
		//统计有效的退出link数量
		if(link3 != null && link3.getId() != 0)
			linknum ++;
		if(link4 != null && link4.getId() != 0)
			linknum ++;
		
		// The restrictions are read before the slot test below, so these calls also run for empty
		// slots.
		ObjectOpenHashSet<RdRestrictionElement> rs1s = link1.getRelateElements(RdRestrictionElement.class);
		ObjectOpenHashSet<RdRestrictionElement> rs2s = link2.getRelateElements(RdRestrictionElement.class);
		
		int errorFlag = 0;
		ObjectOpenHashSet<RdLinkElement> outLink1s = new ObjectOpenHashSet<RdLinkElement>();
		ObjectOpenHashSet<RdLinkElement> outLink2s = new ObjectOpenHashSet<RdLinkElement>();

		// Both entries must be filled before anything is compared; otherwise errorFlag stays 0 and
		// nothing is reported.
		if((rs1s != null || rs2s != null) && (link1 != null && link1.getId() != 0) && (link2 != null && link2.getId() != 0))
		{
			if(rs1s != null)
			{
				ObjectIterator<RdRestrictionElement> link1Iter = rs1s.iterator();
				while(link1Iter.hasNext())
				{
					RdRestrictionElement restrct1s = link1Iter.next();
					LinkedList<RdRestrictionElement.RdRouteRestriction> listRout1s = restrct1s.getRestrictRoutes();
					for (RdRestrictionElement.RdRouteRestriction rout1tmp : listRout1s)
					{
						RdLinkElement outlink1tmp = rout1tmp.getOutLink();
						// One matching condition is enough to drop the whole route. A route with
						// no conditions always counts.
						int hastruck = 0;
						LinkedList<RdRestrictionElement.RdRouteRestriction.RestrictionCondition> rcon1tmp = rout1tmp.getConditions();
						if (rcon1tmp != null)
						{
							for (Iterator<RdRestrictionElement.RdRouteRestriction.RestrictionCondition> resIter3 = rcon1tmp.iterator(); resIter3.hasNext(); )
							 {
								RdRestrictionElement.RdRouteRestriction.RestrictionCondition rescod = resIter3.next();
								if (rescod.getVehicle() == 4 || rescod.getVehicle()== 4294967291L)
								{
									hastruck = 1;
								}
							 }
						}
		
						// Exits are matched by reference, so only routes onto this group's own
						// exits are collected. The set keeps each exit once even when several
						// routes reach it.
						if ((hastruck==0) && ((outlink1tmp == link3) || (outlink1tmp == link4)))
						{
							outLink1s.add(outlink1tmp);
						} 
					}	
				}
			}
			
			if(rs2s != null)
			{
				ObjectIterator<RdRestrictionElement> link2Iter = rs2s.iterator();
				while(link2Iter.hasNext())
				{	
					RdRestrictionElement restrct2s = link2Iter.next();
					LinkedList<RdRestrictionElement.RdRouteRestriction> listRout2s = restrct2s.getRestrictRoutes();
					for (RdRestrictionElement.RdRouteRestriction rout2tmp : listRout2s)
					{
						RdLinkElement outlink2tmp = rout2tmp.getOutLink();
						int hastruck = 0;
						LinkedList<RdRestrictionElement.RdRouteRestriction.RestrictionCondition> rcon2tmp = rout2tmp.getConditions();
						if (rcon2tmp != null)
						{
							for (Iterator<RdRestrictionElement.RdRouteRestriction.RestrictionCondition> resIter3 = rcon2tmp.iterator(); resIter3.hasNext(); )
							 {
								RdRestrictionElement.RdRouteRestriction.RestrictionCondition rescod = resIter3.next();
								if (rescod.getVehicle() == 4 || rescod.getVehicle()== 4294967291L)
								{
									hastruck = 1;
								}
							 }
						}
		
						if ((hastruck==0) && ((outlink2tmp == link3) || (outlink2tmp == link4)))
						{
							outLink2s.add(outlink2tmp);
						} 
		
					}	
				}
				
			}
			
			// The sets are created above, so the size test decides: at least one entry restricts
			// some exit, and at least one entry does not restrict exactly linknum exits. Example:
			// with linknum 2, outLink2s holding link3 and link4 and outLink1s empty, 0 differs
			// from 2 and the flag is set. If both sets hold both exits, nothing is flagged.
			if((outLink1s == null && outLink2s != null) || (outLink1s != null && outLink2s == null) || 
					((outLink1s.size() != 0 || outLink2s.size() != 0)&&
					((outLink1s.size() != linknum) || (outLink2s.size() != linknum ))))
				errorFlag = 1;
		}
		// The flag alone is not reported. A through chain of the crossing must also lead from an
		// entry to an exit that its restrictions leave open.
		if(errorFlag == 1)
		{
			int hascross = 0;
			ObjectArrayList<RoadChain> chains = cross.getGoThroughChain(null);
			ObjectListIterator<RoadChain> chainIter = chains.iterator();
			while(chainIter.hasNext())
			{
				RoadChain roadChain = chainIter.next();
				
				// When some but not all exits are restricted, each restricted exit is swapped for
				// the other exit. A restriction to link3 looks for a chain ending on link4, and
				// any other restriction looks for one ending on link3. An entry that restricts
				// every exit adds nothing.
				if(outLink1s.size() > 0 && outLink1s.size() < linknum)
				{
					ObjectIterator<RdLinkElement> link1sIter = outLink1s.iterator();
					while(link1sIter.hasNext())
					{
						RdLinkElement tmplink = link1sIter.next();
						if(tmplink.equals(link3))
						{
							if(roadChain.get(0).equals(link1) && roadChain.get(roadChain.size() - 1).equals(link4))
								hascross ++;
						}
						else
						{
							if(roadChain.get(0).equals(link1) && roadChain.get(roadChain.size() - 1).equals(link3))
								hascross ++;
						}
					}
				}
				else if(outLink1s.size() == 0 || outLink1s == null)
				{
					if(roadChain.get(0).equals(link1) && roadChain.get(roadChain.size() - 1).equals(link4))
						hascross ++;
					if(roadChain.get(0).equals(link1) && roadChain.get(roadChain.size() - 1).equals(link3))
						hascross ++;
				}
				if(outLink2s.size() > 0 && outLink2s.size() < linknum)
				{
					ObjectIterator<RdLinkElement> link2sIter = outLink2s.iterator();
					while(link2sIter.hasNext())
					{
						RdLinkElement tmplink = link2sIter.next();
						if(tmplink.equals(link3))
						{
							if(roadChain.get(0).equals(link2) && roadChain.get(roadChain.size() - 1).equals(link4))
								hascross ++;
						}
						else
						{
							if(roadChain.get(0).equals(link2) && roadChain.get(roadChain.size() - 1).equals(link3))
								hascross ++;
						}
					}
				}
				else if(outLink2s.size() == 0 || outLink2s == null)
				{
					if(roadChain.get(0).equals(link2) && roadChain.get(roadChain.size() - 1).equals(link4))
						hascross ++;
					if(roadChain.get(0).equals(link2) && roadChain.get(roadChain.size() - 1).equals(link3))
						hascross ++;
				}
			}
			// Example: linknum 2, link2 restricts both exits and link1 restricts none. If
			// getGoThroughChain holds a chain running from link1 to link3, hascross is 1 and one
			// error naming link1 and link2 is written.
			if(hascross > 0)
			{
				item = new ErrorItem(this.taskName, this.ruleId,"主路上有交限则对应辅路也应有交限");
				item.addPartObject("RD_LINK", link1.getId());
				item.addPartObject("RD_LINK", link2.getId());
				if (!dbOutput.AddException(item))
				{
					logger.error(this.ruleId + "结果输出失败，" + " in RestrictCross08017：" + dbOutput.getErrorMessage());
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Any link with neither form 34 nor form 50 counts as main here; isFuLu is not consulted.
	 */
	private boolean isZhuLink(RdLinkElement link)
	{
		if(link.hasForm(34) || link.hasForm(50))
			return false;
		else
			return true;
	}
	
	/**
	 * Returns true as soon as the crossing's joined links include both an auxiliary link and a
	 * main link. Form-50 links are ignored, and because isFuLu is tested first, an auxiliary link
	 * is never also counted as main.
	 */
	private boolean isZhuFuCross(RdCrossElement cross)
	{
		boolean hasZhu = false;
		boolean hasFu = false;
	
		ObjectIterator<RdNodeElement> crossNodeIter = cross.getCrossNodes().iterator();
	
		while(crossNodeIter.hasNext())
		{
			ObjectIterator<RdLinkElement> zhuFuLinkIter = crossNodeIter.next().getJointLinks().iterator();
			
			while(zhuFuLinkIter.hasNext())
			{
				RdLinkElement linkTmp = zhuFuLinkIter.next();
				
				if(!linkTmp.hasForm(50))
				{
					if(linkTmp.isFuLu())
						hasFu = true;
					else if(!linkTmp.hasForm(34))
						hasZhu = true;
					
					if(hasZhu && hasFu)
						return true;
	
				}	
			}
		}
		return false;
	
	}

	//只保留与前一link夹角不大于gcSeLinkAngle的form=50的link
	class CrossFilter extends SearchFilter
	{
		protected Logger logger	= Logger.getLogger(Rule.class);

		/**
		 * Called by PathSearcher with the path so far and the candidate next links. It removes
		 * rejected candidates from outLinks itself and returns that same set. Each angle is
		 * measured at the point where the candidate meets the path's last link, and preLinks must
		 * not be empty, or getLast throws. As an inner class it reads the enclosing rule's
		 * gcSeLinkAngle.
		 */
		@Override
		public ObjectOpenHashSet<RdLinkElement> OutLinkFilter(LinkedList<RdLinkElement> preLinks,
				ObjectOpenHashSet<RdLinkElement> outLinks)
		{
			ObjectIterator<RdLinkElement> outLinkIter = outLinks.iterator();

			RdLinkElement lastLink = preLinks.getLast();
			while(outLinkIter.hasNext())
			{
				RdLinkElement linktmp = outLinkIter.next();
				if (linktmp.hasForm(50))
				{
					if(Math.abs(NaviGeomHelper.link2linkAngle(linktmp, linktmp.getJointPoint(lastLink), lastLink, 
							linktmp.getJointPoint(lastLink)))>gcSeLinkAngle)
						outLinkIter.remove();
				}
				else
				{
					outLinkIter.remove();
				}		

			}

			return outLinks;
		}
	
	}
}
