/*
 * Limits extension to a single out link within a 200-unit cumulative budget, which can be given a
 * head start through setInitLength. A candidate is rejected when the node it shares with the last
 * previous link joins more than two links. A candidate that fits the budget is still dropped if it
 * has form 35, and a set emptied this way becomes null.
 */
package com.qualatra.navicop.check.gdb.rule.helper;

import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 用于限制(流动)link数和累计长度，排除形态35的link
 * 
 */
public class RealimageFilter extends SearchFilter {
	/**
	 * Fixed budget; no setter changes it.
	 */
	private double length = 200;
	private double initlength = 0;

	public void setInitLength(double length) {
		this.initlength = length;
	}

	@Override
	public ObjectOpenHashSet<RdLinkElement> OutLinkFilter(
			LinkedList<RdLinkElement> preLinks,
			ObjectOpenHashSet<RdLinkElement> outLinks) {
		double currentLen = 0;
		double totalLen = 0;
		totalLen += initlength;
		if (preLinks == null)
			return outLinks;
		if (length != 0) {
			for (Iterator<RdLinkElement> preLinkIter = preLinks.iterator(); preLinkIter
					.hasNext();) {
				RdLinkElement preLink = preLinkIter.next();
				if (preLinks.indexOf(preLink) == 0) {
					continue;
				}
				currentLen = preLink.getLength();
				totalLen += currentLen;
			}
			if (outLinks.size() > 1)
				return null;
			// preLinks must not be empty here, since getLast throws on an empty list.
			RdLinkElement preLastLink = preLinks.getLast();
			for (ObjectIterator<RdLinkElement> outLinkItertmp = outLinks
					.iterator(); outLinkItertmp.hasNext();) {
				RdLinkElement tempoutLink = outLinkItertmp.next();
				RdNodeElement jointNode = preLastLink
						.getJointPoint(tempoutLink);
				if (jointNode.getJointLinks().size() > 2)
					return null;
			}
			// Example: initlength 50 plus previous links after the first totalling 80 gives 130; a
			// 60-long candidate reaches 190 and passes, while an 80-long one reaches 210, is
			// removed, and the method returns null.
			for (ObjectIterator<RdLinkElement> outLinkIter = outLinks
					.iterator(); outLinkIter.hasNext();) {
				RdLinkElement outLink = outLinkIter.next();
				currentLen = outLink.getLength();
				totalLen += currentLen;
				if (totalLen > length) {
					outLinkIter.remove();
					totalLen -= currentLen;
				} else {
					if (outLink.hasForm(35)) {
						outLinkIter.remove();
					}
				}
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

}
