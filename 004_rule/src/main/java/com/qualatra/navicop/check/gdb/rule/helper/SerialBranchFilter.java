/*
 * Extends a search one link at a time toward a branch, then accepts only chains that end on a
 * branch in-link. While extending, it stops at any fork, at a previous link that is the in-link of
 * one of its branches or has a tollgate, and once all previous links plus the candidate exceed
 * length. A length of 0 skips the length and node checks and defers to nextFilter. isValidChain
 * requires a short first link, a branch in-link at the end and a fork beyond it.
 */
package com.qualatra.navicop.check.gdb.rule.helper;

import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RdTollgateElement;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 用于限制往分歧方向的(流动)link数和长度
 * 
 */
public class SerialBranchFilter extends SearchFilter {

	private double length = 0;

	public double getLength() {
		return length;
	}

	public void setLengh(double length) {
		this.length = length;
	}

	@Override
	public ObjectOpenHashSet<RdLinkElement> OutLinkFilter(
			LinkedList<RdLinkElement> preLinks,
			ObjectOpenHashSet<RdLinkElement> outLinks) {
		double currentLen = 0;
		double totalLen = 0;
		// This is read before any check, so preLinks must hold at least one link or getLast
		// throws.
		RdLinkElement preLinkLast = preLinks.getLast();
		// 如果(流动)link不是一个，或前一条link是分歧的进入link或有收费站，则不再延伸
		if (outLinks.size() != 1)
			return null;
		ObjectOpenHashSet<RdBranchElement> branches = new ObjectOpenHashSet<RdBranchElement>();
		branches = preLinkLast.getRelateElements(RdBranchElement.class);
		if (branches != null) {
			ObjectIterator<RdBranchElement> branchIter = branches.iterator();
			while (branchIter.hasNext()) {
				RdBranchElement branch = branchIter.next();
				if (preLinkLast == branch.getInLink())
					return null;
			}
		}
		ObjectOpenHashSet<RdTollgateElement> tollgates = new ObjectOpenHashSet<RdTollgateElement>();
		tollgates = preLinkLast.getRelateElements(RdTollgateElement.class);
		if (tollgates != null)
			if (tollgates.size() != 0)
				return null;

		if (length != 0) {
			// Unlike the other filters, the first link is counted too: with length 150 and
			// previous links of 40 and 60, a 50-long candidate reaches exactly 150 and is kept,
			// while a 51-long one is removed.
			for (Iterator<RdLinkElement> preLinkIter = preLinks.iterator(); preLinkIter
					.hasNext();) {
				RdLinkElement preLink = preLinkIter.next();
				currentLen = preLink.getLength();

				totalLen += currentLen;
			}
			for (ObjectIterator<RdLinkElement> outLinkIter = outLinks
					.iterator(); outLinkIter.hasNext();) {
				RdLinkElement outLink = outLinkIter.next();
				// A joining node related to any number of links other than two rejects the whole
				// set at once rather than removing just this candidate.
				if (outLink.getJointPoint(preLinkLast)
						.getRelatedElementCount(RdLinkElement.class) != 2)
					return null;
				currentLen = outLink.getLength();
				totalLen += currentLen;
				if (totalLen > length) {
					outLinkIter.remove();
					totalLen -= currentLen;
				} else
					totalLen -= currentLen;
			}
			if (outLinks.size() == 0)
				return null;
			else
				return outLinks;
		} else {

			if (nextFilter != null)
				return nextFilter.OutLinkFilter(preLinks, outLinks);
			else
				return outLinks;
		}

	}

	/**
	 * 用于过滤符合条件的RoadChain 满足以下所有条件的RoadChain将被通过
	 */
	@Override
	public boolean isValidChain(RoadChain roadChain) {
		if (roadChain == null) {
			return false;
		}

		// 1.roadChain的第一个link的长度不能超过length
		if (roadChain.get(0).getLength() > length) {
			return false;
		}

		LinkedList<RdLinkElement> chainlist = roadChain.getLinks();
		RdLinkElement lastLink = chainlist.getLast();
		// 2.roadChain的最后一个link包含branch，且branch的inlink为该link

		ObjectOpenHashSet<RdBranchElement> branches = new ObjectOpenHashSet<RdBranchElement>();
		branches = lastLink.getRelateElements(RdBranchElement.class);
		boolean isvalid = false;
		if (branches != null) {
			ObjectIterator<RdBranchElement> branchIter = branches.iterator();
			while (branchIter.hasNext()) {
				RdBranchElement branch = branchIter.next();
				if (lastLink == branch.getInLink()) {
					isvalid = true;
					break;
				}
			}
		}
		if (!isvalid)
			return false;
		// 3.最后一条link不与倒数第二条link相连的端点，连接的RdLink需>2
		if (roadChain.size() == 1)
			return true;
		// For chain A, B, C, midNode is the node C shares with B, and lastNode is the other end of
		// C, start or end. That node must relate to at least three links.
		RdLinkElement preLastLink = chainlist.get(chainlist.size() - 2);
		RdNodeElement midNode = preLastLink.getJointPoint(lastLink);
		RdNodeElement lastNode = null;
		if (midNode == lastLink.getEndNode())
			lastNode = lastLink.getStartNode();
		else
			lastNode = lastLink.getEndNode();
		if (lastNode.getRelatedElementCount(RdLinkElement.class) <= 2)
			return false;

		// Passing all three conditions returns true without consulting nextFilter.
		return true;
	}

}
