/*
 * Finds closed rings made of IMI code 2 links in a road link layer and adds them to a sequence
 * layer. For each IMI-2 link not already in a chain, ExtractMlinkChain orients it by its direction
 * code and runs a depth-first search with MChainFilter to collect chains of IMI-2 links. The
 * shortest of those chains is then closed by a second search with IIChainFilter, which must end
 * back at that chain's start node. Each closed pair becomes one or two ImiClosedRing objects that
 * share a ring number and are registered on their member links in the layer. AllMchains lives
 * across the whole loop, so links covered by an earlier chain do not start a new search.
 */
package com.qualatra.navicop.common.graph;

import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.mapcontext.SequenceLayer;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import org.apache.log4j.Logger;

public class ImiRingAchiever {    
	protected static Logger logger = Logger.getLogger(ImiRingAchiever.class);
	
	/**
	 * Always returns true, so results reach the caller only through imiRings and the relationships
	 * registered on links of linkLayer. Ring numbers start at 1 and advance once per closed ring,
	 * not once per ImiClosedRing object.
	 */
	public static boolean getImiRingData(SequenceLayer<ImiClosedRing> imiRings,
			Layer<RdLinkElement> linkLayer) {
		ObjectIterator<RdLinkElement> linkIter = linkLayer
				.iterator();

		// Holds every chain found so far, from all starting links, for the skip check below.
		ObjectArrayList<RoadChain> AllMchains = new ObjectArrayList<RoadChain>();
		
		long lRingnumb = 1;
		while (linkIter.hasNext()) {
			RdLinkElement link = linkIter.next();
			if (link.getImiCode() != 2) {
				continue;
			}

			// Links already covered by an earlier chain are skipped here.
			if (isLinkInChains(AllMchains, link)) {
				continue;
			}

			ObjectArrayList<RoadChain> Mchains = ExtractMlinkChain(null, link);
			if (Mchains == null || Mchains.size() == 0) {
				continue;
			}
			
			AllMchains.addAll(Mchains);
			

			//查找最短的Mchain
			ObjectListIterator<RoadChain> MchainIter = Mchains.iterator();
			RoadChain Mchain = null;
			// Keeps the first chain of smallest size, with minsize == 0 meaning nothing has been
			// chosen yet; for example, sizes 3, 1, 1 pick the second chain.
			int minsize = 0;
			while (MchainIter.hasNext()) {
				RoadChain roadchain = MchainIter.next();
				if (roadchain.size() < minsize || minsize == 0) {
					Mchain = roadchain;
					minsize = roadchain.size();
				}
			}

			// The second search starts from the chain's end node along its last link and targets
			// the chain's start node id, so snode below holds the end node and enode the start
			// node.
			RdLinkElement Mlink = (RdLinkElement) Mchain.getLastLink();


			RdNodeElement snode = Mchain.getEnode();
			RdNodeElement enode = Mchain.getSnode();
			
			ObjectArrayList<RoadChain> IIchains = getIIlinkChain(null, snode,
					Mlink, (int) enode.getId());
			if (IIchains == null || IIchains.size() == 0) {
				continue;
			}
			
			ObjectListIterator<RoadChain> chainIter = IIchains.iterator();
			RoadChain Ichain = null;
			minsize = 0;
			boolean IIring = false;
			while(chainIter.hasNext()) {
				RoadChain roadchain = chainIter.next();
				// Only chains of two or more links that end at the M chain's start node close the
				// ring. Among them, the first of the smallest size wins.
				if (roadchain != null && roadchain.size() >= 2 && roadchain.getEnode().equals(Mchain.getSnode()))
				{
					//选择最短的Ilink
					if (roadchain.size() < minsize || minsize == 0) {
						Ichain = roadchain;
						minsize = roadchain.size();
					}
					IIring = true;
				}
			}
			
			// When no chain returns to the start node, no ring is made, but this link's M chains
			// stay in AllMchains and are not searched again.
			if (!IIring) {
				continue;
			}
			
			// A one-link M chain gives a single ring whose Mlink is the starting link itself.
			if (Mchain.size() == 1) {
				ImiClosedRing ring = null;
				ring = new ImiClosedRing();
				ring.setRingnumb(lRingnumb);
				lRingnumb++;
				ring.setMlink(link);
				ring.setMlinks(Mchain);
				ring.setIlinks(Ichain);
				RdLinkElement linkRegist = null;
				for (RdLinkElement linktmp : Mchain.getLinks()) {
					// Registration uses the layer's own element, looked up by id, and ids the
					// layer does not hold are skipped.
					linkRegist = linkLayer
							.getByElementId(linktmp.getId());
					if (linkRegist == null) {
						continue;
					}
					linkRegist.registerRelationship(ring);
				}
				
				for (RdLinkElement linktmp : Ichain.getLinks()) {
					linkRegist = linkLayer
							.getByElementId(linktmp.getId());
					if (linkRegist == null) {
						continue;
					}
					linkRegist.registerRelationship(ring);
				}
				
				imiRings.add(ring);
				
			}
			else if (Mchain.size() > 1) {
				ImiClosedRing ring1 = null;
				ring1 = new ImiClosedRing();
				
				ImiClosedRing ring2 = null;
				ring2 = new ImiClosedRing();
				
				ring1.setRingnumb(lRingnumb);
				ring2.setRingnumb(lRingnumb);
				lRingnumb++;
				
				ring1.setMlink(Mchain.getFirstLink());
				ring2.setMlink(Mchain.getLastLink());
				ring1.setMlinks(Mchain);
				ring2.setMlinks(Mchain);
				ring1.setIlinks(Ichain);
				ring2.setIlinks(Ichain);
				
				RdLinkElement linkRegist = null;
				for (RdLinkElement linktmp : Mchain.getLinks()) {
					linkRegist = linkLayer
							.getByElementId(linktmp.getId());
					if (linkRegist == null) {
						continue;
					}
					linkRegist.registerRelationship(ring1);
					linkRegist.registerRelationship(ring2);
				}
				
				for (RdLinkElement linktmp : Ichain.getLinks()) {
					linkRegist = linkLayer
							.getByElementId(linktmp.getId());
					if (linkRegist == null) {
						continue;
					}
					linkRegist.registerRelationship(ring1);
					linkRegist.registerRelationship(ring2);
				}
				
				imiRings.add(ring1);
				imiRings.add(ring2);
			}
		}
		return true;
	}
	
	/**
	 * Linear scan over all collected chains, so each check costs more as more chains are found.
	 */
	private static boolean isLinkInChains(ObjectArrayList<RoadChain> chains, RdLinkElement link) {
		for (RoadChain chain : chains) {
			if (chain.contains(link)) {
				return true;
			}
		}
		return false;
	}
	
	//by Ilink side found whole I chain
	public static ObjectArrayList<RoadChain> getIIlinkChain(
			SearchFilter filter, RdNodeElement sNode, RdLinkElement sLink,int eNode) {

		// IIChainFilter is placed in front of the caller's filter, which may be null. It is given
		// the target node id, and the search gathers every accepted chain that starts from sLink
		// at sNode.
		IIChainFilter iichainFilter = new IIChainFilter();
		iichainFilter.setNext(filter);
		iichainFilter.setNode(eNode);
		
		PathSearcher searcher = new PathSearcher();
		searcher.registerFilter(iichainFilter);

		ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
		searcher.deepthFirstSearchNondir(sLink, sNode, chainList);
		return chainList;
	}
	
	public static ObjectArrayList<RoadChain> ExtractMlinkChain(SearchFilter filter,RdLinkElement link) {
		RdNodeElement snode = null;
		RdNodeElement enode = null;
		ObjectArrayList<RoadChain> chains = new ObjectArrayList<RoadChain>();
		// Direction codes up to 2 keep the digitized start node as the chain start, and larger
		// codes swap the two nodes. The search then runs from enode, the far end.
		if (link.getDirect() <= 2) {
			snode = (RdNodeElement) link.getStartNode();
			enode = (RdNodeElement) link.getEndNode();
		} else {
			snode = (RdNodeElement) link.getEndNode();
			enode = (RdNodeElement) link.getStartNode();
		}

		// 统计起点处的连接路条数
		boolean bDoSearch = false;
		// Counts links at the start node that are neither IMI-2 nor form 50. Two or more such
		// links let the search run without the entry check below; MChainFilter.isValidNode uses
		// the same count.
		ObjectOpenHashSet<RdLinkElement> Links = snode
				.getRelateElements(RdLinkElement.class);
		if (Links.size() > 0) {
			ObjectIterator<RdLinkElement> linkIter = Links.iterator();
			int iSize = 0;
			while (linkIter.hasNext()) {
				RdLinkElement linktmp = (RdLinkElement) linkIter.next();
				// 不计IMI代码为2或形态为50的道路
				if (linktmp.getImiCode() != 2 && !linktmp.hasForm(50)) {
					iSize++;
				}
			}
			if (iSize >= 2) {
				bDoSearch = true;
			}
		}

		// 连接路少于两条时，若有IMI代码为2的进入线则不提取
		if (!bDoSearch) {
			// With fewer than two counted links, any IMI-2 entry link at the start node makes this
			// return null, which the caller treats like an empty result.
			ObjectOpenHashSet<RdLinkElement> inLinks = PathSearcher.getLinkOfEntryLinks(snode, link);
			ObjectIterator<RdLinkElement> inLinkIter = inLinks.iterator();
			while (inLinkIter.hasNext()) {
				RdLinkElement inLink = (RdLinkElement) inLinkIter.next();
				if (inLink.getImiCode() == 2) {
					return null;
				}
			}
		}
		chains = getMlinkChain(null, enode, link);
		return chains;
	}
	
	public static ObjectArrayList<RoadChain> getMlinkChain(
			SearchFilter filter, RdNodeElement sNode, RdLinkElement sLink) {

		// MChainFilter runs first, and the caller's filter, possibly null, is chained after it
		// through setNext.
		MChainFilter MchainFilter = new MChainFilter();
		MchainFilter.setNext(filter);
		PathSearcher searcher = new PathSearcher();
		searcher.registerFilter(MchainFilter);

		ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
		searcher.deepthFirstSearchNondir(sLink, sNode, chainList);
		return chainList;
	}
}
