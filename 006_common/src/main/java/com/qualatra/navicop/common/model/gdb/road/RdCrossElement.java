/*
 * Models a road intersection and derives its topology: the links attached from outside, which of
 * them enter or leave, and the chains of links that cross it. A null innerLinkSet marks a simple
 * cross built around mainNode; otherwise the inner links and crossNodes define a complex cross.
 * getJointLinks feeds the entry and exit filters and getGoThroughChain, which runs a depth-first
 * PathSearcher from each entry link with CrossChainFilter limiting paths to an entry, inner links,
 * exit shape. analyseRoadChain sorts those chains into through, partial entry/exit, parallel
 * multi-digitized and remaining groups, using isDingChain and isMultiChain, while isHCross tests
 * one particular one-inner-link layout.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.geometry.Point;
import com.qualatra.navicop.common.geometry.tool.NaviGeomHelper;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.mapcontext.ElementWithID;
import com.qualatra.navicop.common.model.gdb.Name;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.LinkedList;

/**
 * <p>Title:RdCrossElement</p>
 * 
 * <p>Description:道路路口实体</p>
 */
public class RdCrossElement  extends ElementWithID{
    private byte type; /*道路路口类型*/
    private byte signal;/*交通灯信号机*/    
    private byte electroEye; /*是否有电子眼*/
    /*路口生成的所有LINK*/
    private ObjectOpenHashSet<RdLinkElement> innerLinkSet = null ;
    /*定义路口名称*/
    private LinkedList<Name> crossNames = null; 
    /**
     * Read only when innerLinkSet is null; the links attached to it are then the cross's joint
     * links.
     */
    private RdNodeElement mainNode = null; 
    /**
     * Read only by getJointLinks2, which iterates it without a null check when innerLinkSet is
     * set, so a complex cross needs it assigned before that call.
     */
    private ObjectOpenHashSet<RdNodeElement> crossNodes = null;
    /**
     * Stored and returned as given; no logic in this class reads it.
     */
    private byte nodeCount;
    
    
 
	/**
	 * @return the type
	 */
	public byte getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(byte type) {
		this.type = type;
	}
	/**
	 * @return the signal
	 */
	public byte getSignal() {
		return signal;
	}
	/**
	 * @param signal the signal to set
	 */
	public void setSignal(byte signal) {
		this.signal = signal;
	}
	/**
	 * @return the electroEye
	 */
	public byte getElectroEye() {
		return electroEye;
	}
	/**
	 * @param electroEye the electroEye to set
	 */
	public void setElectroEye(byte electroEye) {
		this.electroEye = electroEye;
	}
    
    public ObjectOpenHashSet<RdLinkElement> getInnerLinkSet() {
		return innerLinkSet;
	}

	public void setInnerLinkSet(ObjectOpenHashSet<RdLinkElement> innerLinkSet) {
		this.innerLinkSet = innerLinkSet;
	}

	public LinkedList<Name> getCrossName() {
		return crossNames;
	}

	public void setCrossName(LinkedList<Name> crossName) {
		this.crossNames = crossName;
	}
	
	public ObjectOpenHashSet<RdNodeElement> getCrossNodes() {
		return crossNodes;
	}

	public void setCrossNodes(ObjectOpenHashSet<RdNodeElement> crossNodes) {
		this.crossNodes = crossNodes;
	}

	/**
	 * A null set counts as zero, so a simple cross reports 0; isHCross relies on this to reject
	 * simple crosses before it touches innerLinkSet.
	 */
	public int innerLinkCount()
    {
    	if(innerLinkSet == null)
    		return 0;
    	else
    		return innerLinkSet.size();
    }
    
    /**
     * 获取面状路口外部LINK
     * 复杂路口返回挂接新生成路口面边点的LINK和对应的点
     * 简单路口返回挂接主点的LINK和对应的点
     * @return
     */
	public Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> getJointLinks() {
		// With neither structure set there is nothing to look up, so the result is null rather
		// than an empty map.
		if (innerLinkSet == null && mainNode == null )
			return null;
		Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> jointLinkNodeMap = new Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement>();
		if (innerLinkSet == null) {
			// 简单路口
			ObjectOpenHashSet<RdLinkElement> jointLinks = mainNode.getJointLinks();
			// A main node with no attached links yields null, not an empty map, so callers see the
			// same result as for an undefined cross.
			if (jointLinks != null && jointLinks.size() != 0) {
				ObjectIterator<RdLinkElement> iter = jointLinks.iterator();
				while (iter.hasNext()) {
					jointLinkNodeMap.put(iter.next(), mainNode);
				}
			} else
				return null;
		} else {
			// 复杂路口
			ObjectIterator<RdLinkElement> iter = innerLinkSet.iterator();
			RdLinkElement innerLink = null;
			RdLinkElement link = null;
			ObjectOpenHashSet<RdLinkElement> jointLinks = null;
			ObjectIterator<RdLinkElement> jointIter = null;
			// Both endpoints of every inner link are scanned, and any attached link outside
			// innerLinkSet is external. A link touching two such endpoints is put twice and keeps
			// whichever endpoint was visited last in hash-set order.
			while (iter.hasNext()) {
				innerLink = iter.next();

				jointLinks = innerLink.getStartNode().getJointLinks();
				if (jointLinks != null) {
					jointIter = jointLinks.iterator();
					while (jointIter.hasNext()) {
						link = jointIter.next();
						if (!innerLinkSet.contains(link))
							jointLinkNodeMap.put(link, innerLink.getStartNode());
					}
				}

				jointLinks = innerLink.getEndNode().getJointLinks();
				if (jointLinks != null) {
					jointIter = jointLinks.iterator();
					while (jointIter.hasNext()) {
						link = jointIter.next();
						if (!innerLinkSet.contains(link))
							jointLinkNodeMap.put(link, innerLink.getEndNode());
					}
				}
				// TODO 这里应该处理内部道路未和新生成路口面有拓扑关系的挂接LINK
			}
		}
		return jointLinkNodeMap;
	}
    
	/**
	 * 获取路口和面状路口外部LINK,只返回挂接LINK,不反查挂接LINK对应的路口点
	 * 复杂路口返回挂接路口点的LINK
	 * 简单路口返回挂接主点的LINK
	 * 
	 * @return
	 */
	public ObjectOpenHashSet<RdLinkElement> getJointLinks2() {
		if (innerLinkSet == null && mainNode == null)
			return null;
		ObjectOpenHashSet<RdLinkElement> jointLink = new ObjectOpenHashSet<RdLinkElement>();
		if (innerLinkSet == null) {
			// 简单路口
			ObjectOpenHashSet<RdLinkElement> jointLinks = mainNode.getJointLinks();
			if (jointLinks != null && jointLinks.size() != 0) {
				ObjectIterator<RdLinkElement> iter = jointLinks.iterator();
				while (iter.hasNext()) {
					jointLink.add(iter.next());
				}
			} else
				return null;
		} else {
			// 复杂路口
			ObjectIterator<RdNodeElement> iter = crossNodes.iterator();
			RdLinkElement innerLink = null;
			RdLinkElement link = null;
			RdNodeElement crossnode = null;
			ObjectOpenHashSet<RdLinkElement> jointLinks = null;
			ObjectIterator<RdLinkElement> jointIter = null;
			while (iter.hasNext()) {
				crossnode = iter.next();
				jointLinks = crossnode.getJointLinks();
				if (jointLinks != null) {
					jointIter = jointLinks.iterator();
					while (jointIter.hasNext()) {
						link = jointIter.next();
						if (!innerLinkSet.contains(link))
							jointLink.add(link);
					}
				}
			}
		}
		return jointLink;
	}
 
    /**
     * 获取面状路口外部进入LINK
     * 复杂路口返回挂接新生成路口面边点的LINK和对应的点
     * 简单路口返回挂接主点的LINK和对应的点
     * @return
     */
	public Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> getEntryJointLinks() {
		if (innerLinkSet == null && mainNode == null)
			return null;
		// Reuses getJointLinks, so its simple/complex split and null results carry through
		// unchanged.
		Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> linkNodeMap = getJointLinks();
		if (linkNodeMap == null)
			return null;
		RdLinkElement link = null;
		RdNodeElement node = null;
		byte direct = 0;
		Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> entryLinkNode = new Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement>();
		for (Object2ObjectMap.Entry<RdLinkElement, RdNodeElement> entry : linkNodeMap.object2ObjectEntrySet()) {
			link = entry.getKey();
			direct = link.getDirect();
			node = entry.getValue();
			// Which direct values count as entering depends on which end of the link sits on the
			// cross: start-attached needs 0, 1 or 3, end-attached needs 0, 1 or 2. A
			// start-attached link with direct 2 is left out here but kept by getExitJointLinks. If
			// the recorded node is neither end of the link, the whole call returns null.
			if (link.getStartNode().equals(node))
            {
    			if(direct==0||direct==1||direct==3)
    			    entryLinkNode.put(link, node);
            }
    		else if(link.getEndNode().equals(node))
            {
	    		if(direct==0||direct==1||direct==2)
					entryLinkNode.put(link, node);
    		}
    		else
    		    return null;
		}
		return entryLinkNode;
	}
    
	/**
	 * 获取面状路口外部退出LINK
	 * 复杂路口返回挂接新生成路口面边点的LINK和对应的点
	 * 简单路口返回挂接主点的LINK和对应的点
	 * @return
	 */
	public Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> getExitJointLinks() {
		if (innerLinkSet == null && mainNode == null)
			return null;
		Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> linkNodeMap = getJointLinks();
		if (linkNodeMap == null)
			return null;
		RdLinkElement link = null;
		RdNodeElement node = null;
		byte direct = 0;
		Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> exitLinkNode = new Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement>();
		for (Object2ObjectMap.Entry<RdLinkElement, RdNodeElement> entry : linkNodeMap.object2ObjectEntrySet()) {
			link = entry.getKey();
			direct = link.getDirect();
			node = entry.getValue();
			// Mirror of the entry test: start-attached with 0, 1 or 2, end-attached with 0, 1 or
			// 3, so links with 0 or 1 appear in both maps.
			if (link.getStartNode().equals(node)) {
				if (direct == 0 || direct == 1 || direct == 2)
					exitLinkNode.put(link, node);
			} else if (link.getEndNode().equals(node)) {
				if (direct == 0 || direct == 1 || direct == 3)
					exitLinkNode.put(link, node);
			} else
				return null;
		}
		return exitLinkNode;
	}
    
	/**
	 * 内部搜索路口过滤器，避免出现进入线在路口上又离开路口内部
	 */
	class CrossChainFilter extends SearchFilter {
		/**
		 * Joint links of the cross; only the key set is consulted, to recognise a path that has
		 * reached an external link.
		 */
		private Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> jointLinkNodeMap = null;

		CrossChainFilter(Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> jointLinkNodeMap) {
			this.jointLinkNodeMap = jointLinkNodeMap;
		}

		/**
		 * 已走过的最后一条LINK为路口挂接LINK时停止继续搜索,否则交给下一个过滤器
		 */
		public ObjectOpenHashSet<RdLinkElement> OutLinkFilter(LinkedList<RdLinkElement> preLinks,
				ObjectOpenHashSet<RdLinkElement> outLinks) {
			// 首先判断当前点是否为起始点，如果是起始点，则不做进一步过滤
			if (preLinks == null || preLinks.size() <= 1) {
				// A path of zero or one link is still on its starting entry link, which is itself
				// a joint link, so it must be allowed to extend.
				return outLinks;
			}
			
			// Once the path has stepped onto another external joint link it has left the cross;
			// returning null ends expansion there, so a path never runs on past its exit.
			if(jointLinkNodeMap!=null && jointLinkNodeMap.containsKey(preLinks.get(preLinks.size() - 1))){
				return null;
			}

			// Filters are chained, so a later filter only sees out-links this one did not already
			// stop.
			if (nextFilter != null)
				return nextFilter.OutLinkFilter(preLinks, outLinks);
			else
				return outLinks;
		}

		/**
		 * isValidChain方法，过滤出符合是路口内的道路方法
		 * 
		 * @param roadChain
		 * @return
		 */
		public boolean isValidChain(RoadChain roadChain) {
			// Accepts only chains whose second element is inner and whose last element is
			// external, i.e. entry link, inner links, exit link. With a null innerLinkSet these
			// checks are skipped and only the next filter decides.
			if (roadChain == null || roadChain.size() <= 1)
				return false;
			if (innerLinkSet != null) {
				RdLinkElement link = roadChain.get(1);
				if (!innerLinkSet.contains(link))
					return false;
				link = roadChain.get(roadChain.size() - 1);
				if (innerLinkSet.contains(link))
					return false;
			}
			if (nextFilter != null)
				return nextFilter.isValidChain(roadChain);
			else
				return true;
		}
	}

	/**
	 * 获取进入线到退出线之间的穿越线路，一般用来得到路口穿越连续进入线到退出线的连续点线
	 * 
	 * @param filter
	 * @return
	 */
	public ObjectArrayList<RoadChain> getGoThroughChain(SearchFilter filter) {
		// The same joint-link map drives both the filter and the choice of start links.
		Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> jointLinkNodeMap = getJointLinks();
		PathSearcher search = new PathSearcher();
		CrossChainFilter crossFilter = new CrossChainFilter(jointLinkNodeMap);
		// The caller's filter runs after crossFilter, so it only sees paths the cross filter let
		// through; passing null means no extra filtering.
		crossFilter.setNext(filter);
		search.registerFilter(crossFilter);
		RdLinkElement link = null;
		RdNodeElement node = null;
		byte direct = 0;
		// 路口的进入线
		Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement> entryLinkNode = new Object2ObjectOpenHashMap<RdLinkElement, RdNodeElement>();
		for (Object2ObjectMap.Entry<RdLinkElement, RdNodeElement> entry : jointLinkNodeMap.object2ObjectEntrySet()) {
			link = entry.getKey();
			direct = link.getDirect();
			node = entry.getValue();
			// Unlike getEntryJointLinks, a node that is not the start is treated as the end
			// without a check, so no null result arises here.
			if (link.getStartNode().equals(node)) {
				if (direct == 0 || direct == 1 || direct == 3)
					entryLinkNode.put(link, node);
			} else {
				// 只要不是起始点就按终点挂接判断
				if (direct == 0 || direct == 1 || direct == 2)
					entryLinkNode.put(link, node);
			}
		}
		ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
		// One depth-first search per entry link, all appending to chainList; reset clears
		// per-search state so the next entry starts fresh.
		for (Object2ObjectMap.Entry<RdLinkElement, RdNodeElement> entry : entryLinkNode.object2ObjectEntrySet()) {
			search.deepthFirstSearch(entry.getKey(), entry.getValue(), chainList);
			search.reset();
		}
		return chainList;
		
	}

	/**
	 * 判断是否为H型路口：唯一的内部LINK两端各有一条上下线分离的进入LINK和退出LINK，且两者夹角不超过10度
	 * @return
	 */
	public boolean isHCross() {
		// Requires exactly one inner link; a simple cross counts as zero and is rejected.
		if (innerLinkCount() != 1)
			return false;
		RdLinkElement innerLink = innerLinkSet.iterator().next();
		// The inner link itself may be reported as an entry at its own node, so it is removed
		// before requiring exactly one other entry link; the same applies to each of the four sets
		// below.
		ObjectOpenHashSet<RdLinkElement> sEntryLinks = PathSearcher.getNodeOfEntryLinks(innerLink.getStartNode());
		sEntryLinks.remove(innerLink);
		if (sEntryLinks.size() != 1)
			return false;
		ObjectIterator<RdLinkElement> iter = sEntryLinks.iterator();
		RdLinkElement link1 = iter.next();
		if (link1.getMultiDigitized() != 1)
			return false;
		ObjectOpenHashSet<RdLinkElement> sExitLinks = PathSearcher.getNodeOfExitLinks(innerLink.getStartNode());
		sExitLinks.remove(innerLink);
		if (sExitLinks.size() != 1)
			return false;
		iter = sExitLinks.iterator();
		RdLinkElement link2 = iter.next();
		if (link2.getMultiDigitized() != 1)
			return false;

		ObjectOpenHashSet<RdLinkElement> eEntryLinks = PathSearcher.getNodeOfEntryLinks(innerLink.getEndNode());
		eEntryLinks.remove(innerLink);
		if (eEntryLinks.size() != 1)
			return false;
		iter = eEntryLinks.iterator();
		RdLinkElement link3 = iter.next();
		if (link3.getMultiDigitized() != 1)
			return false;

		ObjectOpenHashSet<RdLinkElement> eEixtLinks = PathSearcher.getNodeOfExitLinks(innerLink.getEndNode());
		eEixtLinks.remove(innerLink);
		if (eEixtLinks.size() != 1)
			return false;
		iter = eEixtLinks.iterator();
		RdLinkElement link4 = iter.next();
		if (link4.getMultiDigitized() != 1)
			return false;
		// At each end the entry and exit links must lie within 10 degrees of each other, taking
		// the absolute value of link2linkAngle at the shared node.
		float gcAroundAngle = 10;
		if (Math.abs(NaviGeomHelper.link2linkAngle(link1, innerLink.getStartNode(), link2, innerLink.getStartNode())) > gcAroundAngle)
			return false;
		else if (Math.abs(NaviGeomHelper.link2linkAngle(link3, innerLink.getEndNode(), link4, innerLink.getEndNode())) > gcAroundAngle)
			return false;
		return true;
	}

	/**
	 * <br>
	 * 最重要的就是定个入口和出口
	 * <br>1.进入线和退出线间所有挂接角度都大于gcJointAngle且进入线和退出线间的角度不大于gcSeLinkAngle的认作贯穿线<br>2.进入线和退出线平行且都为上下线分离的按多生处理<br>3.从进入线或退出线起挂接角度连续大于gcPartialJointAngle的部分按顶线判断
	 * @param gcSeLinkAngle
	 * @param gcJointAngle
	 * @param gcPartialJointAngle
	 * @param gcChainList
	 * @param entrySubChainList
	 * @param exitSubChainList
	 * @param MultiDigitizedChainList
	 * @param otherChain
	 * @return
	 */
	public boolean analyseRoadChain(double gcSeLinkAngle, double gcJointAngle, double gcPartialJointAngle,
			ObjectArrayList<RoadChain> gcChainList, ObjectArrayList<RoadChain> entrySubChainList,
			ObjectArrayList<RoadChain> exitSubChainList, ObjectArrayList<RoadChain> MultiDigitizedChainList,
			ObjectArrayList<RoadChain> otherChain) {
		// A simple cross counts as success and leaves every output list untouched.
		if (innerLinkSet == null) // 简单路口不处理
			return true;
		// chainList.clear() empties the list below, so it must not be shared with other callers;
		// exit sub-chains are trimmed on copies.
		ObjectArrayList<RoadChain> chainList = getGoThroughChain(null);
		// No crossing chains at all is a failure. A chain of fewer than two links further down
		// also returns false, leaving whatever was already added to gcChainList in place.
		if (chainList == null || chainList.size() == 0)
			return false;

		/* 已经检查过且可选取的LINK集合 */
		ObjectOpenHashSet<RdLinkElement> checkedLinkSet = new ObjectOpenHashSet<RdLinkElement>();
		// Maps an entry link (for entry-side parts) or an exit link (for exit-side parts) to the
		// longest partial chain found for it.
		Object2ObjectOpenHashMap<RdLinkElement, RoadChain> sxChecked = new Object2ObjectOpenHashMap<RdLinkElement, RoadChain>();
		// Chains whose ends are near-opposite and both multi-digitized, held back for the
		// multi-digitized step.
		ObjectArrayList<RoadChain> sxFenlichainList = new ObjectArrayList<RoadChain>();

		ObjectListIterator<RoadChain> iter = chainList.iterator();
		RoadChain chain = null;
		RoadChain reverseChain = null;
		double angle = 0;
		double jointAngle = 0;
		// 多生准则
		double parallelMinAngle = 170;
		double parallelMaxAngle = 180;
		while (iter.hasNext()) {
			chain = iter.next();
			if (chain.size() == 1 || chain.size() == 0)
				return false;
			// 进入线和退出线间的角度
			RdLinkElement link1 = chain.get(0);
			RdLinkElement link2 = chain.get(1);
			RdLinkElement link3 = chain.get(chain.size() - 2);
			RdLinkElement link4 = chain.get(chain.size() - 1);
			// End-to-end angle: the entry link measured at its joint with the second link against
			// the exit link measured at its joint with the second-to-last link.
			angle = Math.abs(NaviGeomHelper.link2linkAngle(link1, link1.getJointPoint(link2), link4,
					link4.getJointPoint(link3)));
			// 平行路处理
			if (parallelMinAngle <= angle && angle <= parallelMaxAngle && link1.getMultiDigitized() == 1
					&& link4.getMultiDigitized() == 1) {
				// 放入平行Chain
				sxFenlichainList.add(chain);
				continue;
			}

			// 挂接角度都大于gcJointAngle且进入线和退出线间的角度不大于gcSeLinkAngle时认作贯穿线
			DoubleArrayList angleList = new DoubleArrayList();
			int szIndex = 0;
			// angleList holds the turn between link i and i+1, so a chain of n links has n-1
			// angles; szIndex counts how many of them exceed gcJointAngle.
			for (int i = 0; i < chain.size() - 1; i++) {
				link1 = chain.get(i);
				link2 = chain.get(i + 1);
				jointAngle = Math.abs(NaviGeomHelper.link2linkAngle(link1, link2));
				angleList.add(jointAngle);
				if (jointAngle > gcJointAngle)
					szIndex++;
			}
			// Through chain: every joint is above gcJointAngle and the ends lie within
			// gcSeLinkAngle. A chain whose reverse is already kept is skipped; otherwise its
			// middle links are claimed so later steps cannot reuse them.
			if (szIndex == angleList.size() && angle <= gcSeLinkAngle) {
				reverseChain = chain.reverseRoadChain();
				if (gcChainList.contains(reverseChain)) {
					// 已经考虑，需要抛弃
					continue;
				} else {
					for (int i = 1; i < chain.size() - 1; i++) {
						checkedLinkSet.add(chain.get(i));
					}
					gcChainList.add(chain);
				}
				continue;
			}

			//// 准则(2)进入点和退出点的多生,挂接角度大于gcPartialJointAngle也考虑
			szIndex = 0;
			// Counts leading joints above gcPartialJointAngle, stopping at the first joint that is
			// not.
			for (int i = 0; i < angleList.size(); i++) {
				if (angleList.get(i) > gcPartialJointAngle)
					szIndex++;
				else
					break;
			}
			if (szIndex > 0) {
				LinkedList<RdLinkElement> list = new LinkedList<RdLinkElement>();
				// Takes links 0 to szIndex but never the exit link. For example, with 5 links and
				// angles above the limit at joints 0 and 1 but not 2, szIndex is 2 and the part
				// holds links 0, 1 and 2.
				for (int i = 0; i <= szIndex; i++) {
					if (i == chain.size() - 1)
						break;
					list.add(chain.get(i));
				}
				RoadChain newChain = new RoadChain(list);
				link1 = chain.get(0);
				RoadChain tc = sxChecked.get(link1);
				// The longest part per entry link wins; a part of equal length does not replace
				// the stored one.
				if (tc != null) {
					if (tc.size() < newChain.size())
						sxChecked.put(link1, newChain);
				} else
					sxChecked.put(link1, newChain);
			}
			// 准则(2)从退出线往回挂接角度大于gcPartialJointAngle时也做判断
			szIndex = chain.size() - 1;
			// The same count from the exit side: szIndex starts at the last index and drops once
			// for each trailing joint above the limit.
			for (int i = angleList.size() - 1; i >= 0; i--) {
				if (angleList.get(i) > gcPartialJointAngle)
					szIndex--;
				else
					break;
			}
			if (szIndex < chain.size() - 1) {
				// This trims a copy of chain, so the list entry used later for otherChain stays
				// whole; the RoadChain constructor copies the links.
				chain = new RoadChain(chain.getLinks());
				// Drops the leading links before the qualifying tail. When every joint is above
				// the limit, szIndex reaches 0, the loop removes nothing, and the front link is
				// the external entry link, which the next check then removes.
				for (int i = 0; i < szIndex; i++) {
					chain.removeFirst();
				}
				if (!innerLinkSet.contains(chain.get(0))) {
					chain.removeFirst(); // 注意remove掉的进入线的Link
				}

				link4 = chain.get(chain.size() - 1);
				// Exit parts are keyed by their last, external link, again keeping the longest.
				RoadChain tc = sxChecked.get(link4);
				if (tc != null) {
					if (tc.size() < chain.size())
						sxChecked.put(link4, chain);
				} else
					sxChecked.put(link4, chain);
			}

		}

		boolean valid = true;
		// Entries are visited in the map's own order, so when two parts share a link the one
		// visited first claims it.
		for (Object2ObjectMap.Entry<RdLinkElement, RoadChain> entry : sxChecked.object2ObjectEntrySet()) {
			RdLinkElement link1 = entry.getKey();
			chain = entry.getValue();
			valid = true;
			// A part stored under its own first link is an entry part; otherwise the key is its
			// last link and it is an exit part.
			boolean entryGuanchuan = link1.equals(chain.get(0));
			// 取点,如果是点以上挂接的点就是从1到(size-1),如果点以下点的从0到size-2
			int from = 0;
			int to = 0;
			// The range skips the external link at whichever end it sits, so only inner links are
			// checked and claimed.
			if (entryGuanchuan) {
				from = 1;
				to = chain.size() - 1;
			} else {
				from = 0;
				to = chain.size() - 2;
			}

			for (int i = from; i <= to; i++) {
				if (checkedLinkSet.contains(chain.get(i))) {
					valid = false;
					break;
				}
			}

			// A part is accepted only if none of its inner links is claimed and its free end
			// passes isDingChain: type 1 checks the far end of an entry part, type 2 the far end
			// of an exit part.
			if (valid && isDingChain(chain, entryGuanchuan ? 1 : 2)) {
				if (entryGuanchuan)
					entrySubChainList.add(chain);
				else
					exitSubChainList.add(chain);

				for (int i = from; i <= to; i++) {
					checkedLinkSet.add(chain.get(i));
				}
			}
		}

		// 重新回到SxChainList对邻近的样式进行归类处理
		LinkedList<RoadChain> sortedList = new LinkedList<RoadChain>();
		RoadChain curChain = null;
		RoadChain achain = null;
		boolean hasSame = false;
		// Groups parallel chains that share the same first and last link pid. Matches of a chain
		// go to the back, followed by the chain itself, while a chain with no match goes to the
		// front, so unmatched chains are tried first, in reverse order of discovery.
		for (int i = 0; i < sxFenlichainList.size(); i++) {
			curChain = sxFenlichainList.get(i);
			if (curChain != null) {
				hasSame = false;
				for (int j = i + 1; j < sxFenlichainList.size(); j++) {
					achain = sxFenlichainList.get(j);
					if (achain != null && curChain.get(0).getLinkPid() == achain.get(0).getLinkPid()
							&& curChain.get(curChain.size() - 1).getLinkPid() == achain.get(achain.size() - 1)
									.getLinkPid()) {
						hasSame = true;
						sortedList.addLast(achain);
						sxFenlichainList.set(j, null); // 不移动切引用置为空,避免遍历的大计算量
					}
				}
				// 有相同的优先从最后面放，无的放置到前端
				if (hasSame)
					sortedList.addLast(curChain);
				else
					sortedList.addFirst(curChain);
			}
		}

		// 最后加一个准则判断点上的挂接线夹的线是否正确,本处理只要有一个可行则认为是多生
		for (int k = 0; k < sortedList.size(); k++) {
			// Only middle links are tested. The first chain that passes isMultiChain with no
			// claimed middle link claims them, which blocks later chains sharing those links.
			achain = sortedList.get(k);
			valid = true;
			for (int i = 1; i < achain.size() - 1; i++) {
				if (checkedLinkSet.contains(achain.get(i))) {
					valid = false;
					break;
				}
			}
			// 路口内部已经选取的中间LINK中没有
			if (valid && isMultiChain(achain)) {
				MultiDigitizedChainList.add(achain);
				for (int i = 1; i < achain.size() - 1; i++) {
					checkedLinkSet.add(achain.get(i));
				}
			}
		}
		// 处理背靠背通用，即保留LINK中间点都没有选取的点，特殊的是进入和退出是同一条LINK的点
		iter = chainList.iterator();
		// Every chain from the full list, parallel ones included, goes to otherChain when no
		// middle link was claimed by an earlier step. A two-link chain has no middle links, so it
		// always qualifies.
		while (iter.hasNext()) {
			chain = iter.next();
			valid = true;
			for (int i = 1; i < chain.size() - 1; i++) {
				if (checkedLinkSet.contains(chain.get(i))) {
					valid = false;
					break;
				}
			}
			if (valid) {
				otherChain.add(chain);
			}
		}

		// 清空临时集合
		sxFenlichainList.clear();
		sxChecked.clear();
		checkedLinkSet.clear();
		chainList.clear();
		return true;
	}

	/**
	 * 判断顶线的方法
	 * 
	 * @param chain
	 * @param type
	 *            : 1进入顶;2退出顶
	 * @return
	 */
	public boolean isDingChain(RoadChain chain, int type) {
		// Type 1 inspects the last link of an entry part and type 2 the first link of an exit
		// part; any other type is rejected.
		if (chain == null || chain.size() < 2)
			return false;
		RdLinkElement alink = null;
		RdLinkElement link = null;
		RdNodeElement node = null;
		RdNodeElement jointNode = null;
		if (type == 1) {
			alink = chain.get(chain.size() - 1);
			link = chain.get(chain.size() - 2);
		} else if (type == 2) {
			alink = chain.get(0);
			link = chain.get(1);
		} else
			return false;

		// node becomes the end of that link away from its neighbour in the chain, which is the
		// free end of the part.
		jointNode = alink.getJointPoint(link);
		if (jointNode.equals(alink.getStartNode()))
			node = alink.getEndNode();
		else
			node = alink.getStartNode();
		ObjectOpenHashSet<RdLinkElement> relateLinks = node.getRelateElements(RdLinkElement.class);
		// Exactly two links at that node means the road simply continues, which counts as a valid
		// end.
		if (relateLinks.size() == 2)
			return true;
		else if (relateLinks.size() == 3) {
			// 此处会计算少量角度
			ObjectIterator<RdLinkElement> iter = relateLinks.iterator();
			RdLinkElement link1 = null;
			RdLinkElement link2 = null;
			// After this loop link1 and link2 are the two links other than alink: the loop breaks
			// on the second link that is not alink, whatever the set's order.
			while (iter.hasNext()) {
				link1 = iter.next();
				if (link1.equals(alink))
					continue;
				if (link2 != null)
					break;
				link2 = link1;
			}
			float gcAngle = 170;
			// The two other links must run nearly straight through, above 170 degrees; for example
			// 175 passes and 120 does not. Any link count other than 2 or 3 returns false.
			if (Math.abs(NaviGeomHelper.link2linkAngle(link1, link2)) > gcAngle)
				return true;
		}
		return false;
	}

	/**
	 * 判断是否为多生的点线，
	 * 从进入点起点判断除了非进入点和点线上多的所有点分歧点是数字化，
	 * 同时需满足分歧的子线间的角度为从分歧点越往外越发散远离点线
	 * 
	 * @param chain
	 * @return
	 */
	public boolean isMultiChain(RoadChain chain) {
		// Fewer than three links leaves no inner link between entry and exit to test.
		if (chain == null || chain.size() < 3)
			return false;
		RdLinkElement alink = null;
		RdLinkElement link = null;
		RdNodeElement node = null;
		ObjectIterator<RdLinkElement> iter = null;
		// With a single inner link, every other link touching either of its ends must have a
		// multi-digitized value of 1.
		if (chain.size() == 3) {
			alink = chain.get(1);
			node = alink.getStartNode();
			if (node == null)
				return false;
			iter = node.getRelateElementIterator(RdLinkElement.class);
			while (iter.hasNext()) {
				link = iter.next();
				if (!link.equals(alink) && link.getMultiDigitized() != 1)
					return false;
			}
			node = alink.getEndNode();
			if (node == null)
				return false;
			iter = node.getRelateElementIterator(RdLinkElement.class);
			while (iter.hasNext()) {
				link = iter.next();
				if (!link.equals(alink) && link.getMultiDigitized() != 1)
					return false;
			}
			return true;
		}

		RdNodeElement jointNode = null;
		RdLinkElement link3 = null;
		RdLinkElement link4 = null;
		byte fuluForm = 34;
		RdNodeElement curNode = null;
		RdNodeElement nextNode = null;
		ObjectOpenHashSet<RdLinkElement> relateLinks = null;
		// node0 is the exit point, where the exit link meets the last inner link; the distance
		// tests below are measured from it.
		RdNodeElement node0 = chain.get(chain.size() - 1).getJointPoint(chain.get(chain.size() - 2));
		Point point0 = (Point) node0.geometry();
		// Walks consecutive inner pairs only, skipping the entry and exit links: for 5 links, i
		// takes 1 and 2, pairing links 1 with 2 and 2 with 3.
		for (int i = 1; i < chain.size() - 2; i++) {
			alink = chain.get(i);
			link = chain.get(i + 1);
			if (alink.getMultiDigitized() != 1 || link.getMultiDigitized() != 1)
				return false;
			jointNode = alink.getJointPoint(link);
			relateLinks = jointNode.getRelateElements(RdLinkElement.class);
			// Each inner joint must be either a plain continuation with 2 links or a crossing with
			// exactly two side links, making 4.
			if (relateLinks.size() != 2 && relateLinks.size() != 4)
				return false;

			if (relateLinks.size() == 4) {
				iter = relateLinks.iterator();
				link3 = null;
				link4 = null;
				// Leaves link4 as the first side link and link3 as the second, using the same
				// break-on-second pattern as isDingChain.
				while (iter.hasNext()) {
					link3 = iter.next();
					if (link3.equals(alink) || link3.equals(link))
						continue;
					if (link4 != null)
						break;
					link4 = link3;
					link3 = null;
				}
				curNode = alink.getJointPoint(link);
				if (curNode.equals(link.getStartNode()))
					nextNode = link.getEndNode();
				else
					nextNode = link.getStartNode();
				// Squared distances to node0 are compared, which keeps their order without square
				// roots. Example: node0 at (0,0), the current point at (3,4) gives 25 and the next
				// at (1,1) gives 2, so the step moves toward the exit and the side links are
				// checked; steps that move away pass unchecked.
				Point curPoint = (Point) curNode.geometry();
				Point nextPoint = (Point) nextNode.geometry();
				// 当前点比下一点离退出点更远时，挂接的线须都为上下线分离或都为辅路
				if ((curPoint.x() - point0.x()) * (curPoint.x() - point0.x())
						+ (curPoint.y() - point0.y()) * (curPoint.y() - point0.y()) > (nextPoint.x() - point0.x())
								* (nextPoint.x() - point0.x())
								+ (nextPoint.y() - point0.y()) * (nextPoint.y() - point0.y())) {
					// Both side links multi-digitized, or both carrying the form value held in
					// fuluForm, lets the walk continue; a mixed pair fails the chain.
					if (link3.getMultiDigitized() == 1 && link4.getMultiDigitized() == 1)
						continue;
					else if (link3.hasForm(fuluForm) && link4.hasForm(fuluForm))
						continue;
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * @return the mainNode
	 */
	public RdNodeElement getMainNode() {
		return mainNode;
	}

	/**
	 * @param mainNode the mainNode to set
	 */
	public void setMainNode(RdNodeElement mainNode) {
		this.mainNode = mainNode;
	}

	/**
	 * @return the nodeCount
	 */
	public byte getNodeCount() {
		return nodeCount;
	}

	/**
	 * @param nodeCount the nodeCount to set
	 */
	public void setNodeCount(byte nodeCount) {
		this.nodeCount = nodeCount;
	}





}
