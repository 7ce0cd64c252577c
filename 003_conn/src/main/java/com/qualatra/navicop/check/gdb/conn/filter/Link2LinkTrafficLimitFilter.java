/*
 * Holds link-to-link traffic limits and rejects graph moves that would complete one. addItem puts
 * records into a list, and setReady(true) indexes every route link to the chains that pass through
 * it and its position in each. The query methods read only that index, so items added after
 * setReady(true) stay unseen until it is called again. Two flags choose whether time-limited
 * chains (those with a non-empty time-domain list) and permanent chains count, and they act at
 * query time, not while indexing.
 */
package com.qualatra.navicop.check.gdb.conn.filter;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Conn;
import com.qualatra.navicop.check.gdb.conn.graph.GraphNode;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import org.apache.log4j.Logger;

public class Link2LinkTrafficLimitFilter extends ConnFilter implements L2LTrafficLimitOpt {

	/**
	 * One limit. When routeLinkList is empty it covers just inLinkPid followed by outLinkPid;
	 * otherwise each list in routeLinkList is an ordered run of link ids.
	 */
	public static class Link2LinkTrafficLimitInfo
	{
		public int inLinkPid;
		public int outLinkPid;
		public ObjectArrayList<IntArrayList> routeLinkList = new ObjectArrayList<IntArrayList>();
		public ObjectArrayList<String> gdfTimeDomainList = new ObjectArrayList<String>();
	}
	
	/**
	 * Index entry for one route. idName is the route's text form, so two chains with the same link
	 * sequence compare equal even when they are built from different records.
	 */
	class L2LChain
	{
		/**
		 * Hashing mixes the outer filter and idName to match equals, so a chain from another
		 * filter instance is a different key.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result
					+ ((idName == null) ? 0 : idName.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			L2LChain other = (L2LChain) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (idName == null) {
				if (other.idName != null)
					return false;
			} else if (!idName.equals(other.idName))
				return false;
			return true;
		}
		IntArrayList route = null;
		ObjectArrayList<String> gdfTimeDomainList = null;
		String idName;
		private Link2LinkTrafficLimitFilter getOuterType() {
			return Link2LinkTrafficLimitFilter.this;
		}
	}
	/**
	 * A move from inNode to outNode is rejected when some chain ends with exactly these two links
	 * and the nodes reached by following preNode back from inNode spell out the rest of that chain
	 * in reverse order.
	 */
	public boolean isValidPath(GraphNode inNode,GraphNode outNode, Conn conn)
	{
		if (inNode == null || outNode == null || conn == null)
			return false;
		Object2IntOpenHashMap<IntArrayList> aMap = this.getLocateL2LConstraint(inNode.wrapedLink.linkPid,outNode.wrapedLink.linkPid);
		if (aMap == null || aMap.size() == 0)
			return true;
		ObjectIterator<Object2IntMap.Entry<IntArrayList>> iter = aMap.object2IntEntrySet().fastIterator();
		Object2IntMap.Entry<IntArrayList> entry = null;
		int len = 0;
		GraphNode preNode = null;
		boolean match = false;
		IntArrayList chain = null;
		while(iter.hasNext())
		{
			entry= iter.next();
			chain = entry.getKey();
			len = chain.size();
			// Only chains whose last two links are inNode and outNode are checked; chains where
			// the pair sits earlier are skipped. For example, chain [3,5,7] with inNode 5 and
			// outNode 7 gives len 3, so i takes only the value 0 and inNode.preNode must hold link
			// 3.
			if (chain.getInt(len - 2) == inNode.wrapedLink.linkPid
					&& chain.getInt(len - 1) == outNode.wrapedLink.linkPid)
			{	
				// walk back along the predecessors to match the rest of the chain
				match = true;
				preNode = inNode.preNode;
				for (int i = len - 3; i >= 0; i--) {
					// Running out of predecessors before reaching the chain's first link means the
					// path so far is shorter than the limit, so the limit does not apply.
					if (preNode == null) {
						match = false;
						break;
					}
					if (preNode.wrapedLink.linkPid != chain.getInt(i)) {
						match = false;
						break;
					}
					preNode = preNode.preNode;
				}
				if (match) {
					return false;
				}	
			}	
		}
		return true;
	}
	
	/**
	 * Returns the routes in which inLinkPid sits immediately before outLinkPid, each mapped to
	 * inLinkPid's position, or null when either link is in no chain. For example, a record with in
	 * 5, out 7 and no routes indexes [5,7] with 5 at position 0 and 7 at position 1, so the call
	 * (5,7) yields {[5,7]=0} while (7,5) yields an empty map.
	 */
	@Override
	public Object2IntOpenHashMap<IntArrayList> getLocateL2LConstraint(int inLinkPid,int outLinkPid)
	{
		Object2IntOpenHashMap<L2LChain> iMap = getTrafficByLink(inLinkPid);
		if (iMap == null || iMap.size() == 0)
			return null;
		Object2IntOpenHashMap<L2LChain> oMap = getTrafficByLink(outLinkPid);
		if (oMap == null || oMap.size() == 0)
			return null;
		// A missing key then reads as -1, which no position can equal; this setting stays on the
		// stored map.
		oMap.defaultReturnValue(-1);
		Object2IntOpenHashMap<IntArrayList> intersectMap = new Object2IntOpenHashMap<IntArrayList>();
		L2LChain c1 = null;
		int pos1 = 0;
		int pos2 =0;
		ObjectIterator<Object2IntMap.Entry<L2LChain>> iter = iMap.object2IntEntrySet().fastIterator();
		Object2IntMap.Entry<L2LChain> entry1 = null;
		while(iter.hasNext())
		{
			entry1 = iter.next();
			c1 = entry1.getKey();	
			if (c1.gdfTimeDomainList.size() > 0)
			{
				if (bIncludeTimeLimited == false)
					continue;
			}else
			{
				if (bIncludePermanentLimited == false)
					continue;
			}
			// The lookup works across the two maps because chain equality rests on route text, not
			// on object identity.
			pos2 = oMap.getInt(c1);
			if (pos2 < 0)
				continue;
			pos1 = entry1.getIntValue();
			if (pos1 + 1 == pos2)
				intersectMap.put(c1.route,pos1);	
		}
		return intersectMap;
	}
	
	/**
	 * Returns every included chain through linkPid with that link's position in it, or null when
	 * the link is in no chain. The map can be empty when the flags exclude every chain.
	 */
	@Override
	public Object2IntOpenHashMap<IntArrayList> getConstraint(int linkPid) {
		Object2IntOpenHashMap<L2LChain> aMap = getTrafficByLink(linkPid);
		if (aMap == null || aMap.size() == 0)
			return null;
		Object2IntOpenHashMap<IntArrayList> resultMap = new Object2IntOpenHashMap<IntArrayList>();
		ObjectIterator<Object2IntMap.Entry<L2LChain>> iter = aMap.object2IntEntrySet().fastIterator();
		Object2IntMap.Entry<L2LChain> entry =null;
		L2LChain chain = null;
		while(iter.hasNext())
		{
			entry = iter.next();
			chain = entry.getKey();
			if (chain.gdfTimeDomainList.size() > 0)
			{
				if (bIncludeTimeLimited == false)
					continue;
			}else
			{
				if (bIncludePermanentLimited == false)
					continue;
			}
			resultMap.put(chain.route, entry.getIntValue());		
		}		
		return resultMap;
	}

	/**
	 * True as soon as one chain through the link passes the include flags.
	 */
	public boolean isL2LTrafficLimitLink(int linkPid)
	{
		Object2IntOpenHashMap<L2LChain> aMap = getTrafficByLink(linkPid);
		if (aMap == null || aMap.size() == 0)
			return false;
		ObjectIterator<Object2IntMap.Entry<L2LChain>> iter = aMap.object2IntEntrySet().fastIterator();
		Object2IntMap.Entry<L2LChain> entry =null;
		L2LChain chain = null;
		while(iter.hasNext())
		{
			entry = iter.next();
			chain = entry.getKey();
			if (chain.gdfTimeDomainList.size() > 0)
			{
				if (bIncludeTimeLimited == false)
					continue;
			}else
			{
				if (bIncludePermanentLimited == false)
					continue;
			}
			return true;		
		}		
		return false;
	}
	
	private Object2IntOpenHashMap<L2LChain> getTrafficByLink(int linkPid)
	{
		return (Object2IntOpenHashMap<L2LChain>)trafficLinkMap.get(linkPid);
	}
	
	/**
	 * Drops both the raw records and the index; the setReady(false) call rebuilds nothing.
	 */
	public void clear()
	{
		this.setReady(false);
		l2lTrafficLimitedList.clear();
		trafficLinkMap.clear();
	}
	
	/**
	 * Rebuilding starts from an empty index, so entries from an earlier build do not linger.
	 */
	public void setReady(boolean bReady)
	{
		if (bReady)
		{	
			trafficLinkMap.clear();
			IntArrayList L2LLimit = null;
			for(Link2LinkTrafficLimitInfo aInfo:l2lTrafficLimitedList)
			{
				// A record without routes becomes a fresh two-link list, with inLinkPid at
				// position 0 and outLinkPid at position 1.
				if (aInfo.routeLinkList.size() == 0)
				{
					L2LLimit = new IntArrayList();
					L2LLimit.add(aInfo.inLinkPid);
					L2LLimit.add(aInfo.outLinkPid);
					this.addLinkMapItem(aInfo.inLinkPid,L2LLimit,0,aInfo.gdfTimeDomainList);
					this.addLinkMapItem(aInfo.outLinkPid,L2LLimit,1,aInfo.gdfTimeDomainList);
				}else
				{
					// Every link of every route is indexed with its offset j, so a lookup on any
					// link of the route finds the chain.
					for(int i = 0;i < aInfo.routeLinkList.size();i++)
					{
						for(int j = 0;j < aInfo.routeLinkList.get(i).size();j++)
						{
							this.addLinkMapItem(aInfo.routeLinkList.get(i).get(j),aInfo.routeLinkList.get(i),j,aInfo.gdfTimeDomainList);
						}
					}
				}
			}
		}	
		super.setReady(bReady);
	}
	
	/**
	 * Chains are equal when their route text matches. So when one link occurs twice in a route, or
	 * two records share a route, the later put replaces the earlier position in that link's map.
	 */
	private void addLinkMapItem(int linkPid,IntArrayList L2LLimit,int pos,ObjectArrayList<String> gdfTimeDomainList)
	{
		Object2IntOpenHashMap<L2LChain> map = null;
		L2LChain chain = new L2LChain();
		chain.gdfTimeDomainList = gdfTimeDomainList;
		chain.route = L2LLimit;
		chain.idName = L2LLimit.toString();
		if (trafficLinkMap.containsKey(linkPid))
		{
			map = trafficLinkMap.get(linkPid);
			map.put(chain, pos);
		}else
		{
			map = new Object2IntOpenHashMap<L2LChain>();
			map.put(chain, pos);
			trafficLinkMap.put(linkPid, map);
		}
	}
	
	public int getCount()
	{
		return l2lTrafficLimitedList.size();
	}
	
	public void addItem(Link2LinkTrafficLimitInfo aInfo)
	{
		l2lTrafficLimitedList.add(aInfo);
	}
	
	/**
	 * Linear search over the raw records that returns the first one with this in and out pair,
	 * whether or not setReady has run.
	 */
	public Link2LinkTrafficLimitInfo getItem(int inLink,int outLink)
	{
		for(Link2LinkTrafficLimitInfo fo:l2lTrafficLimitedList)
		{
			if (fo.inLinkPid == inLink && fo.outLinkPid == outLink)
				return fo;
		}
		return null;
	}
	
	public void setIncludeTimeLimited(boolean bInclude)
	{
		this.bIncludeTimeLimited = bInclude;
	}
	
	public void setIncludePermanentLimited(boolean bInclude)
	{
		this.bIncludePermanentLimited = bInclude;
	}
	
	@Override
	public String getFilterDesc()
	{
		return "线线交限";
	}
	
	Logger logger = Logger.getLogger(Link2LinkTrafficLimitFilter.class);
	ObjectArrayList<Link2LinkTrafficLimitInfo> l2lTrafficLimitedList = new ObjectArrayList<Link2LinkTrafficLimitInfo>();
	Int2ObjectOpenHashMap<Object2IntOpenHashMap<L2LChain>> trafficLinkMap = new Int2ObjectOpenHashMap<Object2IntOpenHashMap<L2LChain>>();
	/**
	 * Both flags start true, so by default every chain counts.
	 */
	boolean bIncludeTimeLimited = true;
	boolean bIncludePermanentLimited = true;
}
