/*
 * Filters candidate out links by cumulative length and excludes forms 50, 37 and 38, both while
 * extending and when checking a finished chain. Extension from only the start link is never
 * filtered, and a length of 0 hands extension to nextFilter. isValidChain looks only at the second
 * link of the chain before deferring to nextFilter.
 */
package com.qualatra.navicop.check.gdb.rule.helper;

import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 按累计长度过滤(流动)link，排除形态50、37、38的link
 * 
 */
public class RoadChainExTiyouTizuoChain extends SearchFilter {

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
		if (preLinks == null)
			return outLinks;
		if (preLinks.size() > 1) {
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
				// Each candidate is judged on its own, because its length is added and then taken
				// back out. With a previous-link sum of 70 (the first link excluded) and length
				// 100, candidates of 25 and 40 give 95, kept unless form 50, 37 or 38, and 110,
				// removed.
				for (ObjectIterator<RdLinkElement> outLinkIter = outLinks
						.iterator(); outLinkIter.hasNext();) {
					RdLinkElement outLink = outLinkIter.next();
					currentLen = outLink.getLength();
					totalLen += currentLen;
					if (totalLen > length) {
						outLinkIter.remove();
						totalLen -= currentLen;
					} else {
						totalLen -= currentLen;
						if (outLink.hasForm(50)) {
							outLinkIter.remove();
						} else if (outLink.hasForm(37)) {
							outLinkIter.remove();
						} else if (outLink.hasForm(38)) {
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
		} else {
			return outLinks;
		}
	}

	@Override
	public boolean isValidChain(RoadChain roadChain) {
		if ((roadChain == null) || (roadChain.size() <= 1))
			return false;
		RdLinkElement secondLink = roadChain.get(1);
		if (secondLink.hasForm(50) || secondLink.hasForm(37) || secondLink.hasForm(38)) {
			return false;
		}
		// With the default length of 0, any second link of positive length fails here.
		if (secondLink.getLength() > length) {
			return false;
		}
		if (nextFilter != null)
			return nextFilter.isValidChain(roadChain);
		else
			return true;
	}

}
