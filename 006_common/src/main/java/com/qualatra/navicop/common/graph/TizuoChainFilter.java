/*
 * Restricts each search step after the first to out-links of form 38, unless another filter is
 * chained after it, in which case the decision passes on unchanged.
 */
package com.qualatra.navicop.common.graph;

import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.LinkedList;

public class TizuoChainFilter extends SearchFilter {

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
        
        if(!outLink.hasForm(38))
        {
          // Removes through the iterator, so the caller's own set shrinks.
          outLinkIter.remove();
        }
      }
      // A step with no form-38 successor yields null instead of an empty set.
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
}
