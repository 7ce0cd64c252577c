/*
 * Restricts each search step after the first to out-links of form 35. It logs every path step onto
 * a link without that form but still accepts it unless a chained filter rejects it. A filter
 * chained after it takes over the out-link decision entirely.
 */
package com.qualatra.navicop.common.graph;

import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.LinkedList;

import org.apache.log4j.Logger;

public class UturnChainFilter extends SearchFilter {
  protected Logger loger =Logger.getLogger(UturnChainFilter.class);

  @Override
  public ObjectOpenHashSet<RdLinkElement> OutLinkFilter(LinkedList<RdLinkElement> preLinks,
      ObjectOpenHashSet<RdLinkElement> outLinks) {

    if(preLinks==null)
    {
      return outLinks;
    }
    
    if(nextFilter==null)
    {
      ObjectIterator<RdLinkElement> outLinkIter = outLinks.iterator();
      while(outLinkIter.hasNext())
      {
        RdLinkElement outLink = outLinkIter.next();
        
        //非调头口
        if(!outLink.hasForm(35))
        {
          // Removes from the caller's own set; if nothing is left, the method returns null instead
          // of an empty set.
          outLinkIter.remove();
        }
    
      }
      if(outLinks.size()==0)
      {
        return null;
      }
        
      return outLinks;
    }
    else if(nextFilter!=null)
    {
      return nextFilter.OutLinkFilter(preLinks, outLinks);
    }
    
    return outLinks;
  }
  @Override
  public boolean isValidPath(LinkedList<RdLinkElement> preLinks, RdLinkElement current) {
    
    // This check only logs; the form never changes the returned value.
    if(!current.hasForm(35))
    {
      loger.info("非调头口link"+current);
    }
    if (nextFilter != null) {
      return nextFilter.isValidPath(preLinks, current);
    }
    return true;
  }
 

}
