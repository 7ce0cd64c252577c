/*
 * Decides whether a search may extend from the last link of preLinks into a single candidate out
 * link, returning outLinks to accept it and null to reject it. With a nonzero length it enforces a
 * cumulative length limit. It also forbids 14401/14402 warning info at the joining node, requires
 * that node to join exactly two links, and requires the out link to pass one of three
 * link-attribute checks. With length 0 only the single-candidate rule applies, and the links then
 * go to nextFilter.
 */
package com.qualatra.navicop.check.gdb.rule.helper;

import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RdWarningInfoElement;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 只沿唯一的(流动)link延伸，累计长度不超过length，
 * 连接点上不能有14401/14402类警示信息，且只连接两条link
 * 
 */
public class RdWarningInfoSearchFilter extends SearchFilter {

	/**
	 * Maximum cumulative length; 0 switches off every check except the one-candidate rule.
	 */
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
		if (outLinks.size() == 0)
			return null;
		if (outLinks.size() > 1)
			return null;

		else {

			if (length != 0) {
				// The first link of preLinks is not counted, but the candidate is: with length 100
				// and preLinks A(50), B(30), C(40) the sum is 70, so a 25-long candidate gives 95
				// and passes while a 35-long one gives 105 and is rejected.
				for (Iterator<RdLinkElement> preLinkIter = preLinks.iterator(); preLinkIter
						.hasNext();) {
					RdLinkElement preLink = preLinkIter.next();
					if (preLinks.indexOf(preLink) == 0) {
						continue;
					}
					currentLen = preLink.getLength();
					totalLen += currentLen;
				}
				RdLinkElement outLink = (RdLinkElement) outLinks.toArray()[0];
				totalLen += outLink.getLength();
				if (totalLen > length)
					return null;
				else {

					RdLinkElement inLink = preLinks.getLast();
					RdNodeElement node = inLink.getJointPoint(outLink);
					ObjectOpenHashSet<RdWarningInfoElement> warningInfos1 = node
							.getRelateElements(RdWarningInfoElement.class);
					ObjectOpenHashSet<RdWarningInfoElement> warningInfos = new ObjectOpenHashSet<RdWarningInfoElement>();
					if (warningInfos1 == null)
						warningInfos = null;
					else {
						ObjectIterator<RdWarningInfoElement> warningInfosIter = warningInfos1
								.iterator();
						while (warningInfosIter.hasNext()) {
							RdWarningInfoElement warningTmp = warningInfosIter
									.next();
							if ("14401".equals(warningTmp.getTypeCode())
									|| "14402".equals(warningTmp.getTypeCode()))
								warningInfos.add(warningTmp);
						}
					}

					if (warningInfos != null && warningInfos.size() != 0)
						return null;

					if (node.getJointLinks().size() != 2)
						return null;
					if ((!outLink.isBenxian()) && (!outLink.isZhilianIC())
							&& (!outLink.isZhilianJCT()))
						return null;
					return outLinks;
				}
			} else {

				if (nextFilter != null)
					return nextFilter.OutLinkFilter(preLinks, outLinks);
				else
					return outLinks;
			}
		}

	}

}
