/*
 * Static helpers that select branch or route-restriction records attached to road links and nodes,
 * and turn the selected records into a RoadGraph of links. The two getBranches overloads collect
 * branches that match an entry link, and in the second also an exit link, then filter them by a
 * numeric type code; getBranchGraph takes such a list. The two getRestrictionRoutes overloads
 * gather restriction routes for an entry link, and getRestrictionGraph builds a graph from them.
 * Graph nodes are looked up by link PID, so a link shared by several records appears once, and an
 * edge is added only if absent.
 */
package com.qualatra.navicop.common.model.gdb;

import com.qualatra.navicop.common.graph.GraphNode;
import com.qualatra.navicop.common.graph.RoadGraph;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RdRestrictionElement;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.LinkedList;

/**
 * @ClassName: GdbModelHelper
 * @Description: 模型辅助操作
 */
public class GdbModelHelper {
	/**
	 * 功能描述: 根据预测箭头查找对应的分歧
	 *
	 */
	public static LinkedList<RdBranchElement> getBranches(RdLinkElement inLink, RdNodeElement inNode, int type) {
		// Candidates are the branches related to the node; a branch is kept only if it also enters
		// through inLink.
		ObjectOpenHashSet<RdBranchElement> nodeBranches = inNode.getRelateElements(RdBranchElement.class);
		if (nodeBranches == null)
			return null;
		ObjectIterator<RdBranchElement> iter = nodeBranches.iterator();
		LinkedList<RdBranchElement> branches = new LinkedList<RdBranchElement>();
		RdBranchElement branch = null;
		while (iter.hasNext()) {
			branch = iter.next();
			if (branch.getInLink().equals(inLink)) {
				branches.add(branch);
			}
		}
		// Null rather than an empty list is returned when nothing matches, both here and after the
		// filtering at the end.
		if (branches.size() == 0)
			return null;
		// Type 1 skips all filtering and returns every branch on inLink at this node.
		if (type == 1)// 全部分歧.
			return branches;
		// The flags record whether any match is a general serial branch and whether any is a
		// special serial one; a general branch is not checked for special.
		boolean bGeralBranch = false;
		boolean bSpecialBranch = false;
		for (RdBranchElement rb : branches) {
			if (rb.isGeneralSerialBranch()) {
				bGeralBranch = true;
				continue;
			}
			if (rb.isSpecialSerialBranch())
				bSpecialBranch = true;
		}

		// Walks backwards so remove(i) does not shift entries still to visit. A single branch
		// stays for type 2, for type 5 when some special serial branch exists, or for type 6 when
		// some general serial branch exists; a general serial one stays for type 4 or 6; a special
		// serial one stays for type 3 or 5; all others go, so codes outside 1..6 empty the list.
		// Example: type 5 with a single and a special branch keeps both; with only a single branch
		// it drops it and returns null.
		for (int i = branches.size() - 1; i >= 0; i--) {
			branch = (RdBranchElement) branches.get(i);
			if (branch.isSingleBranch()) {
				if (type == 2)//单分歧
					continue;
				if (type == 5 && bSpecialBranch)//备选单分歧（包括单分歧+大分歧的主分歧）
					continue;
				if (type == 6 && bGeralBranch)//备选单分歧+简单备选单分歧
					continue;
			}
			if (branch.isGeneralSerialBranch() && (type == 4 || type == 6))//简单大分歧
				continue;
			if (branch.isSpecialSerialBranch() && (type == 3 || type == 5))//大分歧
				continue;
			branches.remove(i);
		}
		return branches.size() > 0 ? branches : null;
	}

	/**
	 * 功能描述: 根据预测箭头查找对应的经过点的分歧
	 * @param inLink,outLink
	 *
	 */
	public static LinkedList<RdBranchElement> getBranches(RdLinkElement inLink, RdLinkElement outLink, int type) {
		// Candidates come from outLink and must match both inLink and outLink; the type filter
		// below applies the same rules as the node overload.
		ObjectOpenHashSet<RdBranchElement> oLinkBranches = outLink.getRelateElements(RdBranchElement.class);
		if (oLinkBranches == null) {
			return null;
		}

		ObjectIterator<RdBranchElement> iter = oLinkBranches.iterator();
		LinkedList<RdBranchElement> branches = new LinkedList<RdBranchElement>();
		RdBranchElement branch = null;
		while (iter.hasNext()) {
			branch = iter.next();
			if (branch.getInLink().equals(inLink) && branch.getOutLink().equals(outLink)) {
				branches.add(branch);
			}
		}
		if (branches.size() == 0)
			return null;
		if (type == 1)// 全部分歧.
			return branches;

		boolean bGeralBranch = false;
		boolean bSpecialBranch = false;
		for (RdBranchElement rb : branches) {
			if (rb.isGeneralSerialBranch()) {
				bGeralBranch = true;
				continue;
			}
			if (rb.isSpecialSerialBranch())
				bSpecialBranch = true;
		}

		for (int i = branches.size() - 1; i >= 0; i--) {
			branch = (RdBranchElement) branches.get(i);
			if (branch.isSingleBranch()) {
				if (type == 2)//单分歧
					continue;
				if (type == 5 && bSpecialBranch)//备选单分歧（包括单分歧+大分歧的主分歧）
					continue;
				if (type == 6 && bGeralBranch)//备选单分歧+简单备选单分歧
					continue;
			}
			if (branch.isGeneralSerialBranch() && (type == 4 || type == 6))//简单大分歧
				continue;
			if (branch.isSpecialSerialBranch() && (type == 3 || type == 5))//大分歧
				continue;
			branches.remove(i);
		}
		return branches.size() > 0 ? branches : null;
	}

	/**
	 * 功能描述: 分歧列表构建分歧图
	 */
	public static RoadGraph getBranchGraph(LinkedList<RdBranchElement> branches) {
		RdBranchElement branch = null;
		RoadGraph graph = null;
		if (branches == null || branches.size() == 0)
			return null;

		graph = new RoadGraph();
		// Lists from getBranches share one entry link, so the first branch's inLink serves as the
		// root for every branch.
		branch = (RdBranchElement) branches.get(0);
		RdLinkElement inLink = branch.getInLink();
		graph.AddNode(new GraphNode(inLink));

		RdLinkElement outLink = null;
		GraphNode parentNode = null;
		GraphNode gNode = null;
		LinkedList<LinkedList<RdLinkElement>> viaLinksGroup = null;
		for (RdBranchElement b : branches) {
			outLink = b.getOutLink();
			gNode = graph.getNodeById(outLink.getLinkPid());
			if (gNode == null) {
				gNode = new GraphNode(outLink);
				graph.AddNode(gNode);
			}

			viaLinksGroup = b.getViaLinkGroup();
			// A branch without via links gets a direct edge from the root to its exit link.
			if (viaLinksGroup == null) {
				parentNode = graph.getNodeById(inLink.getLinkPid());
				if (!parentNode.hasOuter(gNode))
					parentNode.AddOuter(gNode);
				continue;
			}
			// Each via group forms a chain root, via1, ..., viaN, exit, with nodes reused by PID.
			// Example: groups [A,B] and [A,C] toward exit X give root to A, A to B, A to C, B to
			// X, C to X.
			for (LinkedList<RdLinkElement> links : viaLinksGroup) {
				// An empty group adds no edges at all, not even root to exit.
				if (links.size() == 0)
					continue;
				for (int i = 0; i < links.size(); i++) {
					if (i == 0) {
						parentNode = graph.getNodeById(inLink.getLinkPid());
					} else
						parentNode = graph.getNodeById(((RdLinkElement) (links.get(i - 1))).getLinkPid());

					gNode = graph.getNodeById(((RdLinkElement) (links.get(i))).getLinkPid());
					if (gNode == null) {
						gNode = new GraphNode(links.get(i));
						graph.AddNode(gNode);
					}

					if (!parentNode.hasOuter(gNode))
						parentNode.AddOuter(gNode);
				}
				// The group is non-empty here and the exit node was added earlier in this
				// iteration, so both lookups find nodes.
				parentNode = graph.getNodeById(((RdLinkElement) (links.get(links.size() - 1))).getLinkPid());
				gNode = graph.getNodeById(outLink.getLinkPid());
				if (!parentNode.hasOuter(gNode))
					parentNode.AddOuter(gNode);
			}
		}
		return graph;
	}

	/**
	 * 功能描述: 获取限制禁行点限路
	 *
	 */
	public static LinkedList<RdRestrictionElement.RdRouteRestriction> getRestrictionRoutes(RdLinkElement inLink,
			RdLinkElement outLink) {
		if (inLink == null || outLink == null)
			return null;

		// Route restrictions are read from inLink's related elements and kept only when their exit
		// is outLink; unlike getBranches, an empty list, not null, is returned when none match.
		ObjectIterator<RdRestrictionElement.RdRouteRestriction> iter = inLink
				.getRelateElementIterator(RdRestrictionElement.RdRouteRestriction.class);
		if (iter == null)
			return null;

		RdRestrictionElement.RdRouteRestriction rt = null;
		LinkedList<RdRestrictionElement.RdRouteRestriction> routes = new LinkedList<RdRestrictionElement.RdRouteRestriction>();
		while (iter.hasNext()) {
			rt = (RdRestrictionElement.RdRouteRestriction) iter.next();
			if (rt.getOutLink().equals(outLink))
				routes.add(rt);
		}
		return routes;
	}

	/**
	 * 功能描述: 获取限制禁行点限路
	 *
	 */
	public static LinkedList<RdRestrictionElement.RdRouteRestriction> getRestrictionRoutes(RdLinkElement inLink,
			RdNodeElement inNode) {
		if (inLink == null || inNode == null)
			return null;

		// Whole restriction elements are read from inLink, and all routes of each element whose
		// node is inNode are added.
		ObjectIterator<RdRestrictionElement> iter = inLink
				.getRelateElementIterator(RdRestrictionElement.class);
		if (iter == null)
			return null;
		RdRestrictionElement restriction = null;
		LinkedList<RdRestrictionElement.RdRouteRestriction> routes = new LinkedList<RdRestrictionElement.RdRouteRestriction>();
		while (iter.hasNext()) {
			restriction = (RdRestrictionElement) iter.next();
			if (restriction.getNode().equals(inNode))
				routes.addAll(restriction.getRestrictRoutes());
		}
		return routes;
	}

	/**
	 * 功能描述: 限制禁行点限路构建图
	 */
	public static RoadGraph getRestrictionGraph(LinkedList<RdRestrictionElement.RdRouteRestriction> routes) {
		if (routes == null || routes.size() == 0)
			return null;
		
		// The root is the entry link of the first route's parent restriction; a route without a
		// parent yields null.
		RdRestrictionElement rese = routes.getFirst().getParent();
		if(rese== null)
			return null;
		RdLinkElement link = null;
		RdLinkElement inLink = null;
		RdLinkElement outLink = null;
		inLink = rese.getInLink();
		
		RoadGraph graph = new RoadGraph();
		GraphNode gNode = new GraphNode(inLink);
		graph.AddNode(gNode);
		
		LinkedList<LinkedList<RdLinkElement>> viaLinksGroup = null;
		GraphNode parentNode = null;
		for(RdRestrictionElement.RdRouteRestriction rt : routes){
			outLink = rt.getOutLink();
			gNode = graph.getNodeById(outLink.getLinkPid());
			if(gNode == null){
				gNode = new GraphNode(outLink);
				graph.AddNode(gNode);
			}
			viaLinksGroup = rt.getViaLinksGroup();
			if(viaLinksGroup == null){
				parentNode = graph.getNodeById(inLink.getLinkPid());
				if(!parentNode.hasOuter(gNode))
					parentNode.AddOuter(gNode);
				continue;
			}
			
			for(LinkedList<RdLinkElement> viaLinks : viaLinksGroup){
				if(viaLinks.size() == 0)
					continue;
				
				for(int i=0;i<viaLinks.size();i++){
					link = viaLinks.get(i);
					gNode = graph.getNodeById(link.getLinkPid());
					if(gNode==null){
						gNode = new GraphNode(link);
						graph.AddNode(gNode);
					}
					
					// The via node is created before its parent is looked up, unlike
					// getBranchGraph, but the chain edges come out the same.
					if(i==0)
						parentNode = graph.getNodeById(inLink.getLinkPid());
					else
						parentNode = graph.getNodeById(viaLinks.get(i-1).getLinkPid());
					if(!parentNode.hasOuter(gNode))
						parentNode.AddOuter(gNode);
				}
				// The last via link and the exit node were both added above, so this edge closes
				// the chain.
				parentNode = graph.getNodeById(viaLinks.get(viaLinks.size()-1).getLinkPid());
				gNode = graph.getNodeById(outLink.getLinkPid());
				if(!parentNode.hasOuter(gNode))
					parentNode.AddOuter(gNode);
			}
		}
		return graph;
	}

}
