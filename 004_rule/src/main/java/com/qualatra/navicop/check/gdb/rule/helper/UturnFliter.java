/*
 * Allows a search to extend only through a plain continuation of the same road, and limits
 * finished chains to one to five links. When no nextFilter is set, the single candidate must meet
 * the last previous link at a node joining exactly two links. It must also have kind at most 8,
 * have null attributes or form 50, and share attributes and kind with that previous link. With a
 * nextFilter set, the decision is passed on unchecked.
 */
package com.qualatra.navicop.check.gdb.rule.helper;

import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.LinkedList;

public class UturnFliter extends SearchFilter {

	@Override
	public ObjectOpenHashSet<RdLinkElement> OutLinkFilter(
			LinkedList<RdLinkElement> preLinks,
			ObjectOpenHashSet<RdLinkElement> outLinks) {
		if (preLinks == null)
			return outLinks;
		if (nextFilter == null) {
			if (outLinks.size() != 1)
				return null;

			ArrayList<RdLinkElement> outLinksList = new ArrayList<RdLinkElement>();
			outLinksList.addAll(outLinks);
			RdLinkElement outLink = outLinksList.get(0);
			RdLinkElement preLink = preLinks.getLast();

			RdNodeElement node = outLink.getJointPoint(preLink);

			ObjectOpenHashSet<RdLinkElement> jointLinks = node.getJointLinks();

			if (jointLinks.size() != 2)
				return null;

			if (outLink.getKind() > 8)
				return null;

			if (!outLink.isNullAtrr() && !outLink.hasForm(50))
				return null;

			if (!outLink.isSameAttr(preLink))
				return null;
			if (!outLink.isSameKind(preLink))
				return null;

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

	@Override
	public boolean isValidChain(RoadChain roadChain) {
		if (roadChain == null)
			return false;
		// A chain of six links is rejected, as is an empty one.
		if ((roadChain.size() < 1) || (roadChain.size() > 5))
			return false;
		if (nextFilter != null)
			return nextFilter.isValidChain(roadChain);
		else
			return true;
	}
}
