/*
 * A SearchFilter that applies its own test, then hands over to nextFilter when one is set. It
 * turns away the node whose id equals searchNode during expansion, and accepts a finished chain
 * only when its last link ends at that node. The out-link rule runs only when this is the last
 * filter in the chain; otherwise the decision goes to nextFilter.
 */
package com.qualatra.navicop.common.graph;

import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.LinkedList;

public class IIChainFilter extends SearchFilter {
	
	/**
	 * Zero means no target node is set, and isValidChain then rejects every chain.
	 */
	private int searchNode = 0;

	public void setNode(int searchNode){
		this.searchNode = searchNode;
	}
	
	@Override
	public boolean isValidNode(RdNodeElement node) {
		// The node id is cast to int before comparing, so only its low 32 bits count.
		if((int)node.getId() == searchNode)
			return false;
		if(nextFilter != null)
			return nextFilter.isValidNode(node);
		return true;
	}

	@Override
	public ObjectOpenHashSet<RdLinkElement> OutLinkFilter(LinkedList<RdLinkElement> preLinks, ObjectOpenHashSet<RdLinkElement> outLinks) {		
		if(preLinks == null)
			return outLinks;
		
		if(nextFilter == null){
			ObjectIterator<RdLinkElement> outLinkIter = outLinks.iterator();
			while(outLinkIter.hasNext()){
				RdLinkElement outLink = outLinkIter.next();
				// Keeps only links whose imi code is 1, excluding the link just arrived on.
				// Removal goes through the iterator, so the caller's set is changed in place.
				if(!( outLink.getImiCode() == 1 && !outLink.equals(preLinks.getLast()) ))
					outLinkIter.remove();
			}
			ObjectIterator<RdLinkElement> outLinkI = outLinks.iterator();
			
			// With two or more earlier links, the node joining the first two links of the path is
			// found. If any remaining out-link meets the last link at that same node, the method
			// returns null to stop expanding this path.
			while(outLinkI.hasNext()){
				RdLinkElement outLink = outLinkI.next();
				if(preLinks.size()>1){
					RdNodeElement nodetemp = preLinks.getFirst().getJointPoint(preLinks.get(1));
					if(outLink.getJointPoint(preLinks.getLast()).equals(nodetemp))
						return null;
				}
			}
			// An empty result is reported as null, not as an empty set.
			if(outLinks.size() == 0) return null;
			return outLinks;
		}
		
		if(nextFilter != null)
			return nextFilter.OutLinkFilter(preLinks, outLinks);
		return outLinks;
	}

	@Override
	public boolean isValidChain(RoadChain roadChain) {
		if(roadChain == null || roadChain.size() < 2)
			return false;
		
		// The last link's node shared with the link before it is its near end, so eNode is taken
		// as its other end. The nodes are compared by reference.
		RdNodeElement node = roadChain.get(roadChain.size()-1).getJointPoint(roadChain.get(roadChain.size()-2));
		RdNodeElement eNode = null;
		if(node == roadChain.get(roadChain.size()-1).getStartNode())
			eNode = roadChain.get(roadChain.size()-1).getEndNode();
		else
			eNode = roadChain.get(roadChain.size()-1).getStartNode();
		
		if(searchNode == 0 || searchNode != (int)eNode.getId())
			return false;
		
		if(nextFilter != null)
			return nextFilter.isValidChain(roadChain);
		return true;
	}
}
