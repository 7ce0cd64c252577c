/*
 * Limits the depth-first road search to runs of IMI code 2 links and accepts only runs that close
 * on themselves. When its own test passes, each method defers to nextFilter if one is set; the
 * exception is OutLinkFilter at the start of the search, which returns at once.
 */
package com.qualatra.navicop.common.graph;

import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.LinkedList;

public class MChainFilter extends SearchFilter {
	@Override
	public ObjectOpenHashSet<RdLinkElement> OutLinkFilter(
			LinkedList<RdLinkElement> preLinks,
			ObjectOpenHashSet<RdLinkElement> outLinks) {
		// At the search start there is no path yet, so all out links pass unchanged and the next
		// filter is not consulted.
		if (preLinks == null) {
			return outLinks;
		}

		if (outLinks != null) {
			ObjectIterator<RdLinkElement> outLinkIter = outLinks.iterator();
			while (outLinkIter.hasNext()) {
				RdLinkElement outLink = (RdLinkElement) outLinkIter.next();
				// Only IMI code 2 links survive, apart from the link just traversed.
				if (outLink.getImiCode() == 2) {
					if (outLink.equals(preLinks.getLast())) {
						outLinkIter.remove();
					}
				} else {
					outLinkIter.remove();
				}
			}

			// 若回到链首两条线的连接点，即形成闭合环，停止扩展
			ObjectIterator<RdLinkElement> outLinkM = outLinks.iterator();
			while (outLinkM.hasNext()) {
				RdLinkElement outLink = (RdLinkElement) outLinkM.next();
				// Example: path A, B, C where A and B meet at node n; if any remaining out link
				// meets C at n, null ends this branch instead of extending it.
				if (preLinks.size() > 1) {
					RdNodeElement nodetemp = (RdNodeElement) preLinks.getFirst()
							.getJointPoint(preLinks.get(1));
					if (outLink.getJointPoint(preLinks.getLast())
							.equals(nodetemp)) {
						return null;
					}
				}
			}

			// A set left empty by filtering also returns null, so the branch ends.
			if (outLinks.size() == 0){
				return null;
			}
			else if (this.nextFilter != null) {
				return this.nextFilter.OutLinkFilter(preLinks, outLinks);
			}
			else {
				return outLinks;
			}
		} else if (this.nextFilter != null) {
			return this.nextFilter.OutLinkFilter(preLinks, outLinks);
		} else {
			return outLinks;
		}
	}

  @Override
	public boolean isValidChain(RoadChain roadChain) {
		// A valid chain needs at least two links whose first and last links meet at the first
		// link's start node, e.g. A from s to n and the last link touching s.
		if (roadChain == null || roadChain.size() < 2) {
			return false;
		}
		RdNodeElement node = roadChain.get(0).getJointPoint(roadChain.get(roadChain.size() - 1));
		if (node == null ||!node.equals(roadChain.get(0).getStartNode()))
		{
			return false;
		}
		if (this.nextFilter != null) {
			return this.nextFilter.isValidChain(roadChain);
		} else {
			return true;
		}
	}
	
	@Override
	public boolean isValidNode(RdNodeElement node) {
		// 连接路为两条或以上时，该节点无效
		ObjectOpenHashSet<RdLinkElement> Links = node
				.getRelateElements(RdLinkElement.class);
		// A node with two or more links that are neither IMI-2 nor form 50 is rejected before the
		// next filter is asked.
		if (Links.size() > 0) {
			ObjectIterator<RdLinkElement> linkIter = Links.iterator();
			int iSize = 0;
			while (linkIter.hasNext()) {
				RdLinkElement link = (RdLinkElement) linkIter.next();
				// 不计IMI代码为2或形态为50的道路
				if (link.getImiCode() != 2 && !link.hasForm(50)) {
					iSize++;
				}
			}
			if (iSize >= 2) {
				return false;
			}
		}
		if (this.nextFilter != null) {
			return this.nextFilter.isValidNode(node);
		} else {
			return true;
		}
	}
}
