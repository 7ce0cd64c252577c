package com.qualatra.navicop.common.graph;

import com.qualatra.navicop.common.mapcontext.ElementBase;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * className: RoadChain <br>
 * Description: 路径类,由一串有序的Link组成 <br>
 */
public class RoadChain extends ElementBase {
	
	private LinkedList<RdLinkElement> links = new LinkedList<RdLinkElement>();

	/**
	 * 默认构造函数
	 */
	public RoadChain() {
	}

	/**
	 * 带加入路径的构造函数
	 * @param links
	 */
	public RoadChain(LinkedList<RdLinkElement> links) {
		// The links are copied, so later changes to the given list, such as preLinks backtracking
		// in PathSearcher, do not affect this chain.
		setLinks(links);
	}

	/**
	 * 路径迭代器
	 * @return LinkedList<RdLinkElement>迭代器
	 */
	public Iterator<RdLinkElement> iterator() {
		return links.iterator();
	}

	/**
	 * 路径中link的个数
	 * @return
	 */
	public int size() {
		return links.size();
	}

	/**
	 * get random link of chain
	 * @param index
	 * @return link at index
	 */
	public RdLinkElement get(int index) {
		return links.get(index);
	}

	public void setLinks(LinkedList<RdLinkElement> links) {
		this.links.addAll(links);
	}

	/**
	 * remove link at index
	 * @param index
	 */
	public void remove(int index) {
		links.remove(index);
	}

	/**
	 * remove last link
	 */
	public void removeLast() {
		links.removeLast();
	}

	public void removeFirst() {
		links.removeFirst();
	}

	/**
	 * get road chain string
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append('[');
		for (RdLinkElement link : links) {
			sb.append(link.getLinkPid()+",");
		}
		// For an empty chain this deletes the '[' just added, giving "]".
		sb.deleteCharAt(sb.length() - 1);
		sb.append(']');
		return sb.toString();
	}

	/**
	 * get snode of roadchain
	 * @return snode of roadchain
	 */
	public RdNodeElement getSnode() {
		// A one-link chain has no neighbour to orient it, so the link's direction is used: 3 runs
		// end to start.
		if (links.size() == 1) {
			if (links.get(0).getDirect() != 3)
				return links.get(0).getStartNode();
			else
				return links.get(0).getEndNode();
		}

		// With two or more links, the start node is the end of the first link not shared with the
		// second.
		if (links.get(0).getJointPoint(links.get(1))
				.equals(links.get(0).getStartNode()))
			return links.get(0).getEndNode();
		else
			return links.get(0).getStartNode();
	}

	/**
	 * get enode of roadchain
	 * @return enode of roadchain
	 */
	public RdNodeElement getEnode() {
		if (links.size() == 1) {
			if (links.get(0).getDirect() != 3)
				return links.get(0).getEndNode();
			else
				return links.get(0).getStartNode();
		}

		// The end node is the end of the last link not shared with the previous link.
		if (links.get(links.size() - 1)
				.getJointPoint(links.get(links.size() - 2))
				.equals(links.get(links.size() - 1).getStartNode()))
			return links.get(links.size() - 1).getEndNode();
		else
			return links.get(links.size() - 1).getStartNode();
	}

	/**
	 * get kind of roadchain
	 * @return kind of roadchain
	 */
	public byte getKind() {
		RdLinkElement chainLink = links.get(0);
		return chainLink.getKind();
	}

	/**
	 * get first link of chain
	 * @return first link
	 */
	public RdLinkElement getFirstLink() {
		return links.getFirst();
	}

	/**
	 * get last link of chain
	 * @return last link
	 */
	public RdLinkElement getLastLink() {
		return links.getLast();
	}

	/**
	 * revert rodchain
	 * @return
	 */
	public RoadChain reverseRoadChain() {
		RoadChain roachain = new RoadChain();
		Iterator<RdLinkElement> desInter = links.descendingIterator();
		while (desInter.hasNext()) {
			roachain.links.add(desInter.next());
		}
		return roachain;
	}

	@Override
	public boolean equals(Object obj) {
		// A chain equals its reverse: the link lists are compared both forward and backward.
		if(!(obj instanceof RoadChain))
			return false;
		
		RoadChain rroadChain = ((RoadChain) obj).reverseRoadChain();
		return (links.equals(((RoadChain) obj).links) || links
						.equals(rroadChain.links));
	}

	/**
	 * get length of chain
	 * @return  length of chain
	 */
	public double getChainLen() {
		
		double totalLen = 0;
		double linkLen = 0;
		
		for (RdLinkElement linktmp : links){
			linkLen = linktmp.getLength();
			totalLen += linkLen; 
		}
		
		return totalLen;
	}
	
	/**
	 * 判断当前路径长度是否为合法的路径
	 * @param lowLen
	 * @param highLen
	 * @return
	 */
	public boolean isValidRoadChain(double lowLen, double highLen){
		double len = getChainLen();
		// A bound of 0 means that side is not checked; for example with low 0 and high 500, a
		// chain of 20+30 = 50 passes.
		if ( lowLen != 0 && len < lowLen )
			return false;
		if(highLen != 0 && len > highLen)
			return false;
		
		return true;
	}
	
	/**
	 * is link contained in chain
	 * @param chainLink
	 * @return true if contain, else false
	 */
	public boolean contains(RdLinkElement chainLink) {
		
		Iterator<RdLinkElement> iter = iterator();
		while (iter.hasNext()) {
			if (iter.next().equals(chainLink))
				return true;
		}
		return false;
	}

	/**
	 * 获取路径的成员信息
	 * @return
	 */
	public LinkedList<RdLinkElement> getLinks() {
		// Returns the live list; changes made through it change this chain.
		return links;
	}
	
}
