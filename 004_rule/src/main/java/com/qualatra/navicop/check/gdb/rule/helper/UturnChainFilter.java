/*
 * Keeps only out links with form 35 and returns null when none remain. This filtering runs only
 * when no nextFilter is set; otherwise the links go to nextFilter untouched.
 */
package com.qualatra.navicop.check.gdb.rule.helper;

import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.LinkedList;

/**
 * 只保留形态35的(流动)link
 * 
 */
public class UturnChainFilter extends SearchFilter {

	@Override
	public ObjectOpenHashSet<RdLinkElement> OutLinkFilter(
			LinkedList<RdLinkElement> preLinks,
			ObjectOpenHashSet<RdLinkElement> outLinks) {
		// With no previous links the candidates pass unchanged, regardless of form.
		if (preLinks == null)
			return outLinks;
		if (nextFilter == null) {
			for (ObjectIterator<RdLinkElement> outLinkIter = outLinks
					.iterator(); outLinkIter.hasNext();) {
				RdLinkElement outLink = outLinkIter.next();
				if (!outLink.hasForm(35))
					outLinkIter.remove();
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
