/*
 * Wraps the results of one search for each starting link of form 38 in the link layer and adds
 * them to the given layer. A form-38 link counts as a start at a node when none of the entry links
 * found there has form 38. From each start, a depth-first search restricted by TizuoChainFilter
 * collects chains into a TizuoRoadChain. Links with direct 2 or 3 are tested at one end only, and
 * other links are tested at both ends.
 */
package com.qualatra.navicop.common.graph;

import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.mapcontext.SequenceLayer;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import org.apache.log4j.Logger;

public class TizuoChainExtracter {
  protected Logger loger =Logger.getLogger(TizuoChainExtracter.class);
  public void getTizuoRoadChain(SequenceLayer<TizuoRoadChain> TizuoRoadChains, Layer<RdLinkElement> linkLayer)
  {
    // With no link layer, nothing is added and the target layer is left as it was.
    if(linkLayer==null)
    {
      loger.info("无法获取调头口路链:道路link未加载");
      return;
    }
    ObjectIterator<RdLinkElement> linkIter = linkLayer.iterator();
    while(linkIter.hasNext())
    {
      RdLinkElement link = linkIter.next();
      if(link.getId()==286502)
        loger.info(link.getId());
        
      RdNodeElement snode=null;
      if(!link.hasForm(38))
        continue;
      // For direct 2 the start node is tested and the search runs from the end node; for direct 3
      // the two nodes swap roles.
      if(link.getDirect()==2||link.getDirect()==3)
      {
        RdNodeElement eNode =null;
        if(link.getDirect()==2)
        {
          snode = link.getStartNode();
          eNode = link.getEndNode();
        }
        else
        {
          snode = link.getEndNode();
          eNode = link.getStartNode();
        }
        
        ObjectOpenHashSet<RdLinkElement> inLinks = PathSearcher.getLinkOfEntryLinks(snode, link);
        ObjectIterator<RdLinkElement> inLinkIter = inLinks.iterator();
        // Stays true only if no entry link has form 38, so an empty entry set also makes this link
        // a start.
        boolean isStartLink=true;
        while(inLinkIter.hasNext())
        {
          RdLinkElement inllink = inLinkIter.next();
          if(inllink.hasForm(38))
          {
            isStartLink=false;
            break;
          }
        }
        if(isStartLink)
        {
          TizuoRoadChain chain = new TizuoRoadChain();
          chain.setRoadChains(getTizuoChain(null, eNode, link));
          TizuoRoadChains.add(chain);
        }
      }
      else
      {
        snode = link.getStartNode();
        ObjectOpenHashSet<RdLinkElement> inLinks = PathSearcher.getLinkOfEntryLinks(snode, link);
        ObjectIterator<RdLinkElement> inLinkIter = inLinks.iterator();
        boolean isStartLink=true;
        while(inLinkIter.hasNext())
        {
          RdLinkElement inllink = inLinkIter.next();
          if(inllink.hasForm(38))
          {
            isStartLink=false;
            break;
          }
        }
        if(isStartLink)
        {
          TizuoRoadChain chain = new TizuoRoadChain();
          chain.setRoadChains(getTizuoChain(null, link.getEndNode(), link));
          TizuoRoadChains.add(chain);
        }
        
        // Test for the other end: a hit at the end node seeds a search running from the start
        // node.
        snode = link.getEndNode();
        ObjectOpenHashSet<RdLinkElement> eInLinks = PathSearcher.getLinkOfEntryLinks(snode, link);
        ObjectIterator<RdLinkElement> eInLinkIter = eInLinks.iterator();
        boolean eIsStartLink=true;
        while(eInLinkIter.hasNext())
        {
          RdLinkElement inllink = eInLinkIter.next();
          if(inllink.hasForm(38))
          {
            eIsStartLink=false;
            break;
          }
        }
        if(eIsStartLink)
        {
          TizuoRoadChain chain = new TizuoRoadChain();
          chain.setRoadChains(getTizuoChain(null, link.getStartNode(), link));
          TizuoRoadChains.contains(chain);
          // Only this second-end chain is checked against the layer before adding; the first-end
          // chain above is added without a check.
          if(!TizuoRoadChains.contains(chain))
            TizuoRoadChains.add(chain);
        }
      }
    }
  }
  
  /**
   * Builds a fresh PathSearcher with a TizuoChainFilter at the head, followed by the given filter,
   * and returns the list passed to the search. With null, as the extractor passes, the form-38
   * restriction applies; a non-null filter takes over the out-link decision entirely.
   */
  public ObjectArrayList<RoadChain> getTizuoChain(SearchFilter filter,RdNodeElement sNode,RdLinkElement sLink)
  {
    TizuoChainFilter TizuoChainFliter = new TizuoChainFilter();
    TizuoChainFliter.setNext(filter);
    PathSearcher searcher = new PathSearcher();
    searcher.registerFilter(TizuoChainFliter);
    ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
    searcher.deepthFirstSearch(sLink, sNode, chainList);
    return chainList;
  }
}
