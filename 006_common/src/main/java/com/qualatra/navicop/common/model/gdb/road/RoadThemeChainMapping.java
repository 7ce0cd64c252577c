/*
 * Groups road links into lane chains. loadLaneChain walks every link in a layer and uses
 * getLinkSide to find links at the open end of a stretch of valid road. From each such end, a
 * depth-first path search builds the chains that make up one DetailLaneRoadChain. The filter
 * passed to loadLaneChain is kept in a field that getLinkSide reads, and a set of already chained
 * links keeps a chain from being built again from its other end.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.graph.DetailLaneRoadChain;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.mapcontext.SequenceLayer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.LinkedList;

import org.apache.log4j.Logger;

public class RoadThemeChainMapping {
	protected Logger loger = Logger.getLogger(RoadTheme.class);
	/**
	 * Set by loadLaneChain; getLinkSide calls methods on it, so getLinkSide only works after
	 * loadLaneChain has stored a filter.
	 */
	private SearchFilter filter = null;
	
	// 获取具有端点的link及端点方向
	private byte getLinkSide(RdLinkElement link){
		// 0--无效link 1-- 起点 2--终点 3--始终点都有 4--始终点都无
		boolean isS = false;
		boolean isE = false;
		// An end is open when no valid link other than this one meets its node. For example, a
		// link whose start node has no other link and whose end node joins two valid links gets
		// isS true and isE false, and returns 1.
		int count = 0;
		if (!filter.isValidLink(link)){
			return 0;
		}
		ObjectIterator<RdLinkElement> linkIter = link.getStartNode().getJointLinks().iterator();
		while(linkIter.hasNext()){
			RdLinkElement linkTmp = linkIter.next();
			if (linkTmp == link) continue;
			if (filter.isValidLink(linkTmp))
				count++;
		}
		if (count == 0) isS = true;
		
		//end
		count = 0;
		linkIter = link.getEndNode().getJointLinks().iterator();
		while(linkIter.hasNext()){
			RdLinkElement linkTmp = linkIter.next();
			if (linkTmp == link) continue;
			if (filter.isValidLink(linkTmp))
				count++;
		}
		if (count == 0) isE = true;
		
		if (isS && isE) return 3;
		else if (isS && !isE) return 1;
		else if (!isS && isE) return 2;
		else return 4;
	}
	
	public boolean loadLaneChain(Layer<RdLinkElement> linkLayer,SearchFilter filter,
			SequenceLayer<DetailLaneRoadChain> detailLane){
		// Stored first because getLinkSide, called for each link below, reads this field.
		this.filter = filter;
		
		ObjectIterator<RdLinkElement> linkIter = linkLayer.iterator();
		RdNodeElement node;
		byte linkside = (byte)0;
		RdLinkElement linktmp ;
		RoadChain road;
		ObjectArrayList<RoadChain> roadChains ;
		DetailLaneRoadChain detailLaneChain;
		LinkedList<RdLinkElement> links;
		// Holds every link already placed in a chain, so the far end of a finished chain, which is
		// also an open end, does not start a second copy.
		ObjectOpenHashSet<RdLinkElement> checkedLink = new ObjectOpenHashSet<RdLinkElement>();
		
		while(linkIter.hasNext()){
			linktmp = linkIter.next();
			if (linktmp.getId() == 457756 || linktmp.getId() == 457752)
			loger.info("");
			linkside = getLinkSide(linktmp);
			// 无效link、两端都有相连link的link和已在链中的link不作为链的起点
			if (linkside == 0 || linkside == 4 || checkedLink.contains(linktmp)) continue;
			node = null;
			
			road = new RoadChain();
			roadChains = new ObjectArrayList<RoadChain>();
			detailLaneChain = new DetailLaneRoadChain();
			// A link open at both ends forms a chain of its own with one link and needs no search.
			if (linkside == 3) {
				links = new LinkedList<RdLinkElement>();
				links.add(linktmp);
				road.setLinks(links);
				roadChains.add(road);
				detailLaneChain.setRoadChains(roadChains);
				detailLaneChain.setFirstLink(linktmp);
				detailLane.add(detailLaneChain);
				checkedLink.addAll(links);
				continue;
			}
			else if (linkside == 1 && (linktmp.getDirect() == 1 || linktmp.getDirect() == 2))
				node = linktmp.getEndNode();
			else if (linkside == 2 && (linktmp.getDirect() == 1 || linktmp.getDirect() == 3))
				node = linktmp.getStartNode();
			
			// A search node is set only for a link with direct 1 or 2 at an open start, or direct
			// 1 or 3 at an open end, and it is the node at the link's other end; any other link is
			// dropped here.
			if ( node == null) continue;
			
			PathSearcher searcher = new PathSearcher();
			searcher.registerFilter(filter);
			ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
			// The search starts at linktmp, continues through node and appends the chains it finds
			// to chainList.
			searcher.deepthFirstSearch(linktmp, node, chainList);
			detailLaneChain.setRoadChains(chainList);
			detailLaneChain.setFirstLink(linktmp);
			
			// Marking every link of every found chain keeps later links of the layer from starting
			// a new chain over them.
			for(RoadChain roadtmp : chainList){
				checkedLink.addAll(roadtmp.getLinks());
			}
			detailLane.add(detailLaneChain);
		}
		// Returns true even when no chain was built, since a link that starts no chain is just
		// skipped.
		return true;
	}

}
