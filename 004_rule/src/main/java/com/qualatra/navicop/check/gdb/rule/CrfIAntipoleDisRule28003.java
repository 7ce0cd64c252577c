/*
 * Flags RdInterElement objects whose nodes, grouped into pairs on multi-digitized links, lie too
 * far apart along the road. runCheck walks the intersection layer and writes an error record for
 * each one whose measured offset reaches 25. Elements with exactly two nodes are measured by
 * getTwoPairNodeDis, which projects one node onto the multi links leaving the other. Elements with
 * other node counts go through getPairNode, which pairs the nodes lying on one straight multi-link
 * chain, and through calDistance. Chains come from isOnSameLink, which runs PathSearcher
 * depth-first searches pruned by MDRoadChainFilter. Records are queued by output and written only
 * by dbOutput.commit.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.common.geometry.Point;
import com.qualatra.navicop.common.geometry.tool.NaviGeomHelper;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdInterElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;
import com.qualatra.navicop.common.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * CRF-A-CRFI对称点之间距离检查
 * 28003_CRF
 */

public class CrfIAntipoleDisRule28003 extends GdbBussiRule {
	/**
	 * Returns false when the road theme is missing or any commit fails, and true otherwise.
	 * Records that getTwoPairNodeDis or getPairNode queue through output are flushed only by the
	 * next commit here: either after the next threshold hit or after the loop.
	 */
	@Override
	public boolean runCheck() {
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(CRF-A-CRFI对称点之间距离检查)执行开始");
		
		RoadTheme rdTheme = gdbModel.getRoadTheme();
		if (rdTheme == null) {
			logger.error("获取道路专题层失败");
			return false;
		}
		
		Layer<RdInterElement> interlayer = rdTheme.getInterLayer();
		
		ObjectIterator<RdInterElement> objIter = interlayer.iterator();
		
		while (objIter.hasNext()) {
			RdInterElement inter = objIter.next();
			if (inter.getId() == 1143875896) {
				logger.info(1143875898);
			}
			//CRFI中存在2个Node:Node点或两个Node中点所做的垂线之间距离≥25米
			if (inter.getNodes().size() == 2) {
				// getTwoPairNodeDis returns 0 for every case it skips, so a skipped element never
				// reaches the threshold.
				double maxDistance = getTwoPairNodeDis(inter);
				if (maxDistance >= 25) {
					String ruleDesc = "CRFI中Node点或两个Node中点所做的垂线之间距离应小于25米";
					output(ruleDesc, inter);
					if (!dbOutput.commit()) {
						logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
						return false;
					}
				}				
			}else {
				//非2个Node的情况
				Pair<Pair<Point, Point>, Point>threeNodes = getPairNode(inter);
				// null means the element was skipped, no pairing matched, or the node count is 0,
				// 1 or more than 4.
				if (threeNodes != null) {
					// (x0,y0) is first.second, the leftover node or the other pair's midpoint.
					// (x1,y1) is first.first, the pair midpoint. (x2,y2) is second, a member of
					// that same pair in every branch of getPairNode. The result is therefore how
					// far along the pair's line the other point projects from the midpoint.
					double distance = calDistance(threeNodes.getFirst().getSecond().x(), threeNodes.getFirst().getSecond().y(), 
							threeNodes.getFirst().getFirst().x(), threeNodes.getFirst().getFirst().y(), 
							threeNodes.getSecond().x(), threeNodes.getSecond().y());
					if (distance >= 25) {
						//结果输出
						String ruleDesc = "CRFI中Node点或两个Node中点所做的垂线之间距离应小于25米";
						output(ruleDesc, inter);
						if (!dbOutput.commit()) {
							logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
							return false;
						}
					}
				}
			}
		}
		// Final commit flushes records queued by output calls that no later threshold hit
		// committed, such as same-chain records from the last elements.
		if (!dbOutput.commit()) {
			logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
			return false;
		}
	
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(CRF-A-CRFI对称点之间距离检查)执行完成");
		
		return true;
	}
	/**
	 * Returns 0 to mean "not checked". Node order comes from hash-set iteration, so node1 and
	 * node2 are arbitrary. Both directions are measured and the larger value is kept, so the
	 * result does not depend on that order.
	 */
	public double getTwoPairNodeDis(RdInterElement inter) {
		//判断是否是对称点
		ObjectOpenHashSet<RdNodeElement>interNodes = inter.getNodes();
		ObjectOpenHashSet<RdLinkElement>interLinks = inter.getLinks();
		
		LinkedList<RdNodeElement> nodes = new LinkedList<>();
		nodes.addAll(interNodes);
		LinkedList<RdLinkElement> links = new LinkedList<>();
		links.addAll(interLinks);		
		RdNodeElement nodee = null;
		// Every node must touch at least one multi-digitized link; getMultiNode serves only as
		// that test.
		for (int i = 0; i < interNodes.size(); i++) {
			nodee = nodes.get(i);
			if (getMultiNode(nodee) != null) {
				continue;
			}else {
				return 0;
			}
		}
		//link有形态33或特殊交通的则不检查
		if (interLinks.size() > 0) {
			RdLinkElement link = null;
			for (int i = 0; i < interLinks.size(); i++) {
				link = links.get(i);
				if (link.hasForm(33) || link.getSpecialTraffic()==1) {
					return 0;
				} 									
			}			
		}
		//计算距离，如果成立，则不质检
		RdNodeElement node1 = nodes.get(0);
		RdNodeElement node2 = nodes.get(1);
		// Both nodes lie on one straight multi-link chain: a separate record with its own
		// description is queued, and the distance check is skipped.
		if (isOnSameLink(nodes)) {
			String ruleDesc = "CRFI中2点同在一条上下线分离LINK";
			output(ruleDesc, inter);
			return 0;
		}
		
		// A straight run through the direct connecting link into non-multi-digitized links also
		// skips the check.
		if (isThroughout(node1, node2)) {
			return 0;
		}
		double relateDis1 = getMaxDistance(node1, node2);//node1与node2间最大垂直距离
		double relateDis2 = getMaxDistance(node2, node1);//node2与node1间最大垂直距离
		
		return Math.max(relateDis1, relateDis2);
	}
	/**
	 * Projects (x0,y0) onto the line through (x1,y1) and (x2,y2) and returns the distance from
	 * that foot to (x1,y1), which is the length of the projection onto the line. Example:
	 * (x1,y1)=(0,0), (x2,y2)=(10,0), (x0,y0)=(30,5) give dx=10, dy=0 and denominator 100, so the
	 * foot is (30,0) and the result is 30. The two line points must differ, or the denominator is
	 * zero.
	 */
	public double calDistance(double x0, double y0, double x1, double y1, double x2, double y2) {
		double distance = 0.0;
		//计算垂足
		double x = (x0 * (x2 - x1) * (x2 - x1) + x2 * (y2 - y1) * (y2 - y1) +
				(y0 - y2) * (y2 - y1) * (x2 - x1)) / ((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
		double y = (y2 * (x2 - x1) * (x2 - x1) + y0 * (y2 - y1) * (y2 - y1) +
				(x0 - x2) * (y2 - y1) * (x2 - x1)) / ((y2 - y1) * (y2 - y1) + (x2 - x1) * (x2 - x1));
		Point p1 = new Point(x, y);
		Point p2 = new Point(x1, y1);
		distance = NaviGeomHelper.distance(p1, p2);
		return distance;
	}
	/**
	 * Result layout: first.first is the midpoint of a pair of nodes on one chain. first.second is
	 * the remaining node when there are three nodes, or the other pair's midpoint when there are
	 * four. second is a member of the first pair and gives the line's direction. Two-node input
	 * passes the size check but matches neither branch, so it returns null.
	 */
	public Pair<Pair<Point, Point>, Point> getPairNode(RdInterElement inter) {
		Pair<Pair<Point, Point>, Point> threeNodes = new Pair<Pair<Point,Point>, Point>();
		Pair<Point, Point> PairNode = new Pair<Point, Point>();
		
		ObjectOpenHashSet<RdNodeElement>interNodes = inter.getNodes();
		ObjectOpenHashSet<RdLinkElement>interLinks = inter.getLinks();
		
		LinkedList<RdNodeElement> nodes = new LinkedList<>();
		nodes.addAll(interNodes);
		LinkedList<RdLinkElement> links = new LinkedList<>();
		links.addAll(interLinks);
		//只有2个、3个或4个node的，进行下一步计算
		if (interNodes.size() != 2 && interNodes.size() != 3 && interNodes.size() != 4) {
			return null;
		}
		//所有node都须连接上下线分离link
		RdNodeElement nodee = null;
		for (int i = 0; i < interNodes.size(); i++) {
			nodee = nodes.get(i);
			if (getMultiNode(nodee) != null) {
				continue;
			}else {
				return null;
			}
		}
		
		//如果inter中有4个node，5个link，且5个link都是形态50的多线，那么不应该质检这个inter
		if (interNodes.size() == 4 && interLinks.size() == 5) {
			boolean skipCheck = true;
			for (int i = 0; i < interLinks.size(); i++) {
				RdLinkElement link = null;
				link = links.get(i);
				if (link.hasForm(50) && link.getMultiDigitized() == 1) {
					continue;				
				}else {
					skipCheck = false;
					break;
				}
			}	
			if (skipCheck) {
				return null;
			}
		}
		
		//link有形态33或特殊交通的则不检查
		if (interLinks.size() > 0) {
			RdLinkElement link = null;
			for (int i = 0; i < interLinks.size(); i++) {
				link = links.get(i);
				if (link.hasForm(33) || link.getSpecialTraffic()==1) {
					return null;
				} 									
			}			
		}
		//3个node的情况
		if (interNodes.size() == 3) {
			RdNodeElement node1 = nodes.get(0);
			RdNodeElement node2 = nodes.get(1);
			RdNodeElement node3 = nodes.get(2);
			Point p1 = (Point)node1.geometry();
			Point p2 = (Point)node2.geometry();
			Point p3 = (Point)node3.geometry();
			//如果3个node都在一条上下线，则不应该质检
			if (isOnSameLink(nodes)) {
				String ruleDesc = "CRFI中3点同在一条上下线分离LINK";
				output(ruleDesc, inter);
				return null;
			}
			// Pairs are tried in the order (1,2), (1,3), (2,3). The first pair found on one chain
			// wins, and the leftover node is measured against its midpoint.
			LinkedList<RdNodeElement> nodes1 = new LinkedList<>();//此时nodes1代表2个node
			nodes1.add(node1);
			nodes1.add(node2);
			if (isOnSameLink(nodes1)) {
				PairNode.setFirst(new Point((p1.x() + p2.x()) / 2.0, 
						(p1.y() + p2.y()) / 2.0));//Node1与Node2的中点
				PairNode.setSecond(p3);//Node3
				threeNodes.setFirst(PairNode);
				threeNodes.setSecond(p1);//不是对称点的
				return threeNodes;
			}
			nodes1 = new LinkedList<>();//此时nodes1代表2个node
			nodes1.add(node1);
			nodes1.add(node3);
			if (isOnSameLink(nodes1)) {
				PairNode.setFirst(new Point((p1.x() + p3.x()) / 2.0, 
						(p1.y() + p3.y()) / 2.0));//Node1与Node3的中点
				PairNode.setSecond((Point)node2.geometry());//Node2
				threeNodes.setFirst(PairNode);
				threeNodes.setSecond(p1);//不是对称点的
				return threeNodes;
			}
			nodes1 = new LinkedList<>();//此时nodes1代表2个node
			nodes1.add(node2);
			nodes1.add(node3);
			if (isOnSameLink(nodes1)) {
				PairNode.setFirst(new Point((p2.x() + p3.x()) / 2.0, 
						(p2.y() + p3.y()) / 2.0));//Node2与Node3的中点
				PairNode.setSecond((Point)node1.geometry());//Node1
				threeNodes.setFirst(PairNode);
				threeNodes.setSecond(p2);//不是对称点的
				return threeNodes;
			}
		}
		//4个node的情况
		if (interNodes.size() == 4) {
			RdNodeElement node1 = nodes.get(0);
			RdNodeElement node2 = nodes.get(1);
			RdNodeElement node3 = nodes.get(2);
			RdNodeElement node4 = nodes.get(3);
			Point p1 = (Point)node1.geometry();
			Point p2 = (Point)node2.geometry();
			Point p3 = (Point)node3.geometry();
			Point p4 = (Point)node4.geometry();
			//如果4个点有3个点在一条线上，则不进行质检
			LinkedList<RdNodeElement> nodes1 = new LinkedList<>();
			nodes1.add(node1);
			nodes1.add(node2);
			nodes1.add(node3);
			LinkedList<RdNodeElement> nodes2 = new LinkedList<>();
			nodes2.add(node1);
			nodes2.add(node2);
			nodes2.add(node4);
			LinkedList<RdNodeElement> nodes3 = new LinkedList<>();
			nodes3.add(node1);
			nodes3.add(node3);
			nodes3.add(node4);
			LinkedList<RdNodeElement> nodes4 = new LinkedList<>();
			nodes4.add(node2);
			nodes4.add(node3);
			nodes4.add(node4);
			if (isOnSameLink(nodes1) || isOnSameLink(nodes2) || isOnSameLink(nodes3) || isOnSameLink(nodes4)) {
				String ruleDesc = "CRFI中3点同在一条上下线分离LINK";
				output(ruleDesc, inter);
				return null;
			}
			
			//如果上面4个点能两两在一条线上
			nodes1 = new LinkedList<>();
			nodes1.add(node1);
			nodes1.add(node2);
			nodes2 = new LinkedList<>();
			nodes2.add(node3);
			nodes2.add(node4);
			if (isOnSameLink(nodes1) && isOnSameLink(nodes2)) {
				// If both cross pairs are joined by straight runs into non-multi-digitized links,
				// the element is not measured.
				if (isThroughout(node1, node3) && isThroughout(node2, node4)
						|| isThroughout(node1, node4) && isThroughout(node2, node3)) {
					return null;
				}
				PairNode.setFirst(new Point((p1.x() + p2.x()) / 2.0, 
						(p1.y() + p2.y()) / 2.0));//Node1与Node2的中点
				PairNode.setSecond(new Point((p3.x() + p4.x()) / 2.0, 
						(p3.y() + p4.y()) / 2.0));//Node3与Node4的中点
				threeNodes.setFirst(PairNode);
				threeNodes.setSecond(p1);//不是对称点的
				return threeNodes;
			}
			nodes1 = new LinkedList<>();
			nodes1.add(node1);
			nodes1.add(node3);
			nodes2 = new LinkedList<>();
			nodes2.add(node2);
			nodes2.add(node4);
			if (isOnSameLink(nodes1) && isOnSameLink(nodes2)) {
				if (isThroughout(node1, node2) && isThroughout(node3, node4)
						|| isThroughout(node1, node4) && isThroughout(node2, node3)) {
					return null;
				}
				PairNode.setFirst(new Point((p1.x() + p3.x()) / 2.0, 
						(p1.y() + p3.y()) / 2.0));//Node1与Node3的中点
				PairNode.setSecond(new Point((p2.x() + p4.x()) / 2.0, 
						(p2.y() + p4.y()) / 2.0));//Node2与Node4的中点
				threeNodes.setFirst(PairNode);
				threeNodes.setSecond(p1);//不是对称点的
				return threeNodes;
			}
			nodes1 = new LinkedList<>();
			nodes1.add(node1);
			nodes1.add(node4);
			nodes2 = new LinkedList<>();
			nodes2.add(node2);
			nodes2.add(node3);
			if (isOnSameLink(nodes1) && isOnSameLink(nodes2)) {
				if (isThroughout(node1, node2) && isThroughout(node3, node4)
						|| isThroughout(node1, node3) && isThroughout(node2, node4)) {
					return null;
				}
				PairNode.setFirst(new Point((p1.x() + p4.x()) / 2.0, 
						(p1.y() + p4.y()) / 2.0));//Node1与Node4的中点
				PairNode.setSecond(new Point((p2.x() + p3.x()) / 2.0, 
						(p2.y() + p3.y()) / 2.0));//Node2与Node3的中点
				threeNodes.setFirst(PairNode);
				threeNodes.setSecond(p1);//不是对称点的
				return threeNodes;
			}			
		}
		return null;
	}
	
	/**
	 * Finds a link of node1 whose ends are node1 and node2 in either orientation, and returns null
	 * when the nodes are not directly joined. If several links match, the first in hash order is
	 * returned.
	 */
	public RdLinkElement getJointLink(RdNodeElement node1, RdNodeElement node2) {
		ObjectOpenHashSet<RdLinkElement> jointLinks1 = node1.getJointLinks();
		ObjectIterator<RdLinkElement> jlinkIter = jointLinks1.iterator();
		while (jlinkIter.hasNext()) {
			RdLinkElement link = jlinkIter.next();
			if ((link.getStartNode().equals(node1) && link.getEndNode().equals(node2))
				|| (link.getEndNode().equals(node1) && link.getStartNode().equals(node2))) {
				return link;
			}
		}
		return null;				
	}
	
	/**
	 * True only when both link-to-link angles have a magnitude of 160 or more. The NaN test is
	 * needed because every comparison with NaN is false, so a NaN angle would otherwise pass the <
	 * 160 tests.
	 */
	public boolean isThroughoutLink(RdLinkElement link1, 
				RdLinkElement link2, RdLinkElement link3) {
		double angle1 = Math.abs(NaviGeomHelper.link2linkAngle(link1, link2));
		double angle2 = Math.abs(NaviGeomHelper.link2linkAngle(link2, link3));
		
		if ((angle1 < 160) || (angle2 < 160) || 
			Double.isNaN(angle1) || Double.isNaN(angle2)) {
			return false;
		}
		return true;
	}
	
	/**
	 * True when the link directly joining the two nodes (link2) continues straight at both ends.
	 * That requires some non-multi link1 at node1 and some non-multi link3 at node2, each
	 * different from link2, with link1, link2, link3 passing isThroughoutLink. Without a direct
	 * link the result is false.
	 */
	public boolean isThroughout(RdNodeElement node1,
					RdNodeElement node2) {
		RdLinkElement link2 = getJointLink(node1, node2);
		
		ObjectOpenHashSet<RdLinkElement> jointLinks1 = node1.getJointLinks();
		ObjectOpenHashSet<RdLinkElement> jiontLinks2 = node2.getJointLinks();
		if (link2 != null) {
			ObjectIterator<RdLinkElement> jlinkIter = jointLinks1.iterator();
			while (jlinkIter.hasNext()) {
				RdLinkElement link1 = jlinkIter.next();
				if (link1.getMultiDigitized() == 0 && !link1.equals(link2)) {
					ObjectIterator<RdLinkElement> jlinkIter2 = jiontLinks2.iterator();
					while (jlinkIter2.hasNext()) {
						RdLinkElement link3 = jlinkIter2.next();
						if (link3.getMultiDigitized() == 0 && !link3.equals(link2)) {
							if (isThroughoutLink(link1, link2, link3)) {
								return true;
							}
						}					
					}
				}			
			}
		}
		return false;				
	}
	/**
	 * For each far end of node1's multi-digitized links, projects node2 onto the line from node1
	 * to that end and measures from node1 to the foot. Returns the largest distance if no foot
	 * lies on the far end's side, the single distance if exactly one does, and 0 if two or more
	 * do. Example: node1 (0,0), far end (10,10), node2 (20,0) give foot (10,10) and distance about
	 * 14.14 on the same side, so 14.14. No multi links gives 0.
	 */
	public double getMaxDistance(RdNodeElement node1, 
			RdNodeElement node2) {
		//获取node1上所有多线link的另一端点
		double maxDistance = 0.0;
		// A set, so a far end reached by two links is measured once.
		ObjectOpenHashSet<RdNodeElement> chooseNodes= new ObjectOpenHashSet<>();
		ObjectOpenHashSet<RdLinkElement> jointLinks1 = node1.getJointLinks();
		if (jointLinks1 == null) {
			return maxDistance;
		}
		ObjectIterator<RdLinkElement>jlinkIter = jointLinks1.iterator();//Node1上的link
		while (jlinkIter.hasNext()) {
			RdLinkElement link1 = jlinkIter.next();
			if (link1.getMultiDigitized() == 1) {
				if (link1.getStartNode().equals(node1)) {
					chooseNodes.add(link1.getEndNode());
				}else {
					chooseNodes.add(link1.getStartNode());
				}
			}
		}
		//计算所有最大的垂直距离
		ObjectIterator<RdNodeElement> cnodeIter = chooseNodes.iterator();
		
		// pt0 is node2 and pt1 is node1, matching x0/y0 and x1/y1 in the same foot formula used by
		// calDistance.
		Point pt0 = (Point) node2.geometry();
		Point pt1 = (Point) node1.geometry();
		double x0 = pt0.x();
		double y0 = pt0.y();
		double x1 = pt1.x();
		double y1 = pt1.y();
		
		int rightCount = 0;//垂足与端点在node1同一方向的个数
		double validDistance = 0.0;
		while (cnodeIter.hasNext()) {
			RdNodeElement node = cnodeIter.next();
			Point pt2 = (Point) node.geometry();			
			double x2 = pt2.x();
			double y2 = pt2.y();
			//计算垂足
			double x = (x0 * (x2 - x1) * (x2 - x1) + x2 * (y2 - y1) * (y2 - y1) +
					(y0 - y2) * (y2 - y1) * (x2 - x1)) / ((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
			double y = (y2 * (x2 - x1) * (x2 - x1) + y0 * (y2 - y1) * (y2 - y1) +
					(x0 - x2) * (y2 - y1) * (x2 - x1)) / ((y2 - y1) * (y2 - y1) + (x2 - x1) * (x2 - x1));
			Point fp = new Point(x, y);
			double distance = NaviGeomHelper.distance(fp, pt1);
			if (distance > maxDistance) {
				maxDistance = distance;
			}
			//和另一个点在同一侧时
			if (isOnSameDirect(fp, pt1, pt2)) {
				rightCount++;
				validDistance = distance;
			}
		}
		
		if (rightCount == 0) {//垂足没有和连接点在任何一侧，则返回最大距离
			return maxDistance;
		}
		
		if (rightCount == 1) {
			return validDistance;
		}
		
		// With two or more same-side links 0 is returned, which stays below the 25 threshold.
		return 0.0;
	}
	/**
	 * True when pt and pt2 lie strictly on the same side of pt1 in x and also in y. Equality on
	 * either axis gives false, so a far end level with pt1, such as pt1 (0,0) and pt2 (10,0),
	 * never counts.
	 */
	private boolean isOnSameDirect(Point pt, Point pt1, Point pt2) {
		if (((pt2.x() > pt1.x() && pt.x() > pt1.x()) ||
				(pt2.x() < pt1.x() && pt.x() < pt1.x())) &&
				((pt2.y() > pt1.y() && pt.y() > pt1.y()) ||
						(pt2.y() < pt1.y() && pt.y() < pt1.y()))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the far end of the first multi-digitized link in node1's joint links, or null if
	 * there is none or the set is null. Which link comes first depends on hash order; the callers
	 * here only test for non-null.
	 */
	public RdNodeElement getMultiNode(RdNodeElement node1) {
		ObjectOpenHashSet<RdLinkElement> jointLinks1 = node1.getJointLinks();
		if (jointLinks1 == null) {
			return null;
		}
		ObjectIterator<RdLinkElement>jlinkIter = jointLinks1.iterator();//link
		while (jlinkIter.hasNext()) {
			RdLinkElement link1 = jlinkIter.next();
			if (link1.getMultiDigitized() == 1) {
				if (link1.getStartNode().equals(node1)) {
					return link1.getEndNode();
				}else {
					return link1.getStartNode();
				}			
			}
		}
		return null;
	}
	/**
	 * Queues one record keyed by the element id; nothing is written until dbOutput.commit. Logs
	 * the failure and returns false if queuing fails; callers in this class ignore the result.
	 */
	private boolean output(String ruleDesc, RdInterElement inter) {
		ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);
		item.addPartObject("RD_INTER", inter.getId());
		if (dbOutput.AddException(item) == false) {
			logger.error(ruleId + "结果输出失败, in CrfIAntipoleDisRule28003: " + dbOutput.getErrorMessage());
			return false;
		}
		return true;
		
	}
	/**
	 * True only when no multi-digitized link joins node1 or node2 to node3 or node4, and node3 and
	 * node4 are joined directly by a multi-digitized link.
	 */
	public boolean isValidMulti(RdNodeElement node1, 
			RdNodeElement node2, 
			RdNodeElement node3,
			RdNodeElement node4) {
		RdLinkElement multiLink1 = getJointLink(node1, node3);
		RdLinkElement multiLink2 = getJointLink(node1, node4);
		RdLinkElement multiLink3 = getJointLink(node2, node3);
		RdLinkElement multiLink4 = getJointLink(node2, node4);
		RdLinkElement multiLink5 = getJointLink(node3, node4);
		if (multiLink1 != null && multiLink1.getMultiDigitized() == 1 ||
				multiLink2 != null && multiLink2.getMultiDigitized() == 1 ||
				multiLink3 != null && multiLink3.getMultiDigitized() == 1 ||
				multiLink4 != null && multiLink4.getMultiDigitized() == 1 ||
				multiLink5 == null || multiLink5.getMultiDigitized() != 1) {
			return false;
		}
		return true;
	}
	/**
	 * Decides whether every listed node lies on one straight run of multi-digitized links through
	 * the first node. That node needs an entering and an exiting multi link meeting at an angle of
	 * 160 or more. The method then gathers nodes from a forward search along the exit link and a
	 * reverse search along the entry link, and requires each listed node to be among them. The
	 * list must not be empty.
	 */
	public boolean isOnSameLink(LinkedList<RdNodeElement> nodes) {
		RdNodeElement node1 = (RdNodeElement) nodes.toArray()[0];
		ObjectOpenHashSet<RdLinkElement> jointLinks1 = PathSearcher.getNodeOfEntryLinks(node1);//终点Link列表
		ObjectIterator<RdLinkElement> jIter = jointLinks1.iterator();
		while (jIter.hasNext()) {
			RdLinkElement curLink = jIter.next();
			if (curLink.getMultiDigitized() == 0) {
				jIter.remove();
			}
		}
		
		ObjectOpenHashSet<RdLinkElement> jointLinks2 = PathSearcher.getNodeOfExitLinks(node1);//起点Link列表
		ObjectIterator<RdLinkElement> jIter2 = jointLinks2.iterator();
		while (jIter2.hasNext()) {
			RdLinkElement curLink = jIter2.next();
			if (curLink.getMultiDigitized() == 0) {
				jIter2.remove();
			}
		}
		
		RdLinkElement inlink = null;
		RdLinkElement outlink = null;
		ObjectIterator<RdLinkElement> inlinkIter = jointLinks1.iterator();
		double angle = 0;
		// Stops at the first entry/exit pair with an angle of 160 or more, so inlink and outlink
		// hold that pair afterward.
		while (inlinkIter.hasNext()) {
			inlink = inlinkIter.next();
			ObjectIterator<RdLinkElement> outlinkIter = jointLinks2.iterator();
			angle = 0;
			while (outlinkIter.hasNext()) {
				outlink = outlinkIter.next();
				angle = Math.abs(NaviGeomHelper.link2linkAngle(inlink, outlink));
				if (angle >= 160) {
					break;
				}
			}
			if (angle >= 160) {
				break;
			}
		}
		//有一条进入Link和一条输出Link形成直行约束
		if (angle < 160) {
			return false;
		}
		//形成图径
		//先遍历outlink
		RdNodeElement enode = null;
		enode = outlink.getStartNode();
		// Identity comparison picks the end of the link away from node1 as the search start.
		if (enode == node1) {
			enode = outlink.getEndNode();
		}
		ArrayList<RdNodeElement> nodesChain = getMDRoadChain(null, outlink, enode);
		enode = inlink.getStartNode();
		if (enode == node1) {
			enode = inlink.getEndNode();
		}
		// Forward and reverse chain nodes are merged; duplicates do not affect the contains test
		// below.
		nodesChain.addAll(getMDRoadChainByReverse(null, inlink, enode));
		
		Iterator<RdNodeElement>jIterNode = nodes.iterator();
		while (jIterNode.hasNext()) {
			RdNodeElement node2 =  jIterNode.next();
			if (!nodesChain.contains(node2)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Prunes a path search's candidate out-links so a path grows only along multi-digitized links,
	 * never turns back onto its last link, keeps an angle of 160 or more, and stays within length
	 * (the first link is excluded from the total). A length of 0 disables this pruning and defers
	 * to the next filter.
	 */
	public class MDRoadChainFilter extends SearchFilter {
		
		private double length = 0.0;

		public double getLength() {
			return length;
		}

		public void setLengh(double length) {
			this.length = length;

		}

		@Override
		public ObjectOpenHashSet<RdLinkElement> OutLinkFilter(LinkedList<RdLinkElement> preLinks,
				ObjectOpenHashSet<RdLinkElement> outLinks) {
			double currentLen = 0.0;
			double totalLen = 0.0;
			// No path yet: every candidate is kept.
			if (preLinks == null) {
				return outLinks;
			}
			if (length != 0.0) {
				Iterator<RdLinkElement> preLinkIter = preLinks.iterator();
				RdLinkElement preLink = null;
				while (preLinkIter.hasNext()) {
					preLink = preLinkIter.next();
					// indexOf returns the first position, so the starting link, and any repeat of
					// it, is left out of the total.
					if (preLinks.indexOf(preLink) == 0) {
						continue;
					}
					currentLen = preLink.getLength();
					totalLen += currentLen;
				}
				
				//去掉原路返回、超出长度、非多线及非直行的link
				ObjectIterator<RdLinkElement> outLinkIter = outLinks.iterator();
				// Each candidate's length is added tentatively and then subtracted, so every
				// candidate is judged alone against the same path total. Example with length 1000:
				// path links of 100, 300 and 400 give 700 once the first is skipped. A 250
				// candidate reaches 950 and survives if it is multi and straight; a 350 candidate
				// reaches 1050 and is removed.
				while (outLinkIter.hasNext()) {
					RdLinkElement outLink = outLinkIter.next();
					currentLen = outLink.getLength();
					totalLen += currentLen;
					if (preLink.getId() == outLink.getId()) {//原路返回
						outLinkIter.remove();
					} else if (totalLen > length) {
						outLinkIter.remove();
						totalLen -= currentLen;
					} else {
						totalLen -= currentLen;
						if (outLink.getMultiDigitized() == 0) {//只需要多线的
							outLinkIter.remove();
						} else {
							double angle = Math.abs(NaviGeomHelper.link2linkAngle(preLinks.getLast(), outLink));
							if (angle < 160) {//保持方向直行
								outLinkIter.remove();
							}
						}
					}
				}				
				
				// null, not an empty set, is returned when every candidate was removed.
				if (outLinks.size() == 0) {
					return null;
				}
			} else {
				// With length 0, pruning goes to nextFilter if there is one; when length is set,
				// nextFilter is never consulted.
				if (nextFilter != null) {
					return nextFilter.OutLinkFilter(preLinks, outLinks);
				}
			}
			return outLinks;
		}
	}
	/**
	 * Runs a forward depth-first search from rdLink at rdNode, pruned by an MDRoadChainFilter of
	 * length 1000 chained to filter, and flattens every chain into nodes. For each chain it adds
	 * the joint point between each link and the one before it, starting from rdLink. It then adds
	 * both ends of the last link and of rdLink if they are not yet listed. No chains gives an
	 * empty list.
	 */
	public ArrayList<RdNodeElement> getMDRoadChain(SearchFilter filter, RdLinkElement rdLink, RdNodeElement rdNode) {
		MDRoadChainFilter roadChainFliter = new MDRoadChainFilter();
		roadChainFliter.setNext(filter);
		roadChainFliter.setLengh(1000);

		PathSearcher searcher = new PathSearcher();
		searcher.registerFilter(roadChainFliter);

		ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
		searcher.deepthFirstSearch(rdLink, rdNode, chainList);
		ArrayList<RdNodeElement> nodeList  = new ArrayList<RdNodeElement>();
		
		for (ObjectIterator iterator = chainList.iterator(); iterator.hasNext();) {
			RoadChain chain = (RoadChain) iterator.next();

			Iterator<RdLinkElement> rdLinkIter = chain.iterator();
			RdLinkElement linkElement1 = rdLink, linkElement = null;
			while (rdLinkIter.hasNext()) {
				linkElement = rdLinkIter.next();
				// rdLink entries are skipped, so linkElement1 stays rdLink until the first other
				// link.
				if (linkElement.equals(rdLink)) {
					continue;
				}
				nodeList.add(linkElement.getJointPoint(linkElement1));
				linkElement1 = linkElement;
			}
			if (!nodeList.contains(linkElement.getStartNode())) {
				nodeList.add(linkElement.getStartNode());
			}
			if (!nodeList.contains(linkElement.getEndNode())) {
				nodeList.add(linkElement.getEndNode());
			}
			
			if (!nodeList.contains(rdLink.getStartNode())) {
				nodeList.add(rdLink.getStartNode());
			}
			
			if (!nodeList.contains(rdLink.getEndNode())) {
				nodeList.add(rdLink.getEndNode());
			}
		}

		return nodeList;
	}
	/**
	 * Collects nodes exactly as getMDRoadChain does, but over chains from
	 * deepthFirstSearchByAdverse.
	 */
	public ArrayList<RdNodeElement> getMDRoadChainByReverse(SearchFilter filter, RdLinkElement rdLink, RdNodeElement rdNode) {
		MDRoadChainFilter roadChainFliter = new MDRoadChainFilter();
		roadChainFliter.setNext(filter);
		roadChainFliter.setLengh(1000);

		PathSearcher searcher = new PathSearcher();
		searcher.registerFilter(roadChainFliter);

		ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
		searcher.deepthFirstSearchByAdverse(rdLink, rdNode, chainList);
		ArrayList<RdNodeElement> nodeList  = new ArrayList<RdNodeElement>();
		
		for (ObjectIterator iterator = chainList.iterator(); iterator.hasNext();) {
			RoadChain chain = (RoadChain) iterator.next();

			Iterator<RdLinkElement> rdLinkIter = chain.iterator();
			RdLinkElement linkElement1 = rdLink, linkElement = null;
			while (rdLinkIter.hasNext()) {
				linkElement = rdLinkIter.next();
				if (linkElement.equals(rdLink)) {
					continue;
				}
				nodeList.add(linkElement.getJointPoint(linkElement1));
				linkElement1 = linkElement;
			}
			if (!nodeList.contains(linkElement.getStartNode())) {
				nodeList.add(linkElement.getStartNode());
			}
			if (!nodeList.contains(linkElement.getEndNode())) {
				nodeList.add(linkElement.getEndNode());
			}
			
			if (!nodeList.contains(rdLink.getStartNode())) {
				nodeList.add(rdLink.getStartNode());
			}
			
			if (!nodeList.contains(rdLink.getEndNode())) {
				nodeList.add(rdLink.getEndNode());
			}
		}

		return nodeList;
	}
}
