/*
 * A chain of search filters: each check or filtering step hands its input to the filter set by
 * setNext and returns that filter's answer, and with no next filter it accepts everything or
 * returns the given set unchanged. Subclasses override single steps and read nextFilter to pass
 * work along the chain.
 */
package com.qualatra.navicop.common.graph;

import com.qualatra.navicop.common.mapcontext.IElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.LinkedList;

public class SearchFilter {
  /**
   * Link过滤
   */
  public boolean isValidLink(RdLinkElement element)
  {
    if(nextFilter!=null)
    {
      return nextFilter.isValidLink(element);
    }
    return true;
   
  }
  
  /**
   * Node过滤
   */
  public boolean isValidNode(RdNodeElement element)
  {
    if(nextFilter!=null)
    {
      return nextFilter.isValidNode(element);
    }
    return true;
  }
  
  /**
   * Path过滤
   */
  public boolean isValidPath(LinkedList<RdLinkElement> preLinks,RdLinkElement current)
  {
    if(nextFilter!=null)
    {
      return nextFilter.isValidPath(preLinks, current);
    }
    return true;
  }


  

  /**
   * Returns the links allowed to follow preLinks; the base version keeps them all, while
   * subclasses may shrink the given set or return null.
   */
  public ObjectOpenHashSet<RdLinkElement> OutLinkFilter(LinkedList<RdLinkElement> preLinks,ObjectOpenHashSet<RdLinkElement> outLinks)
  {
    if(nextFilter!=null)
    {
      return nextFilter.OutLinkFilter(preLinks, outLinks);
    }
    return outLinks;
  }
  
  public boolean isValidChain(RoadChain roadChain) {
    if(nextFilter!=null)
    {
      return nextFilter.isValidChain(roadChain);
    }
    return true;
    
  }
  /**
   * 获取邻接元素
   */
  public <T extends IElement> ObjectOpenHashSet<T> getAjointSet(ObjectOpenHashSet<T> elementSet)
  {
    return null;
  }
  
  /**
   * 出集过滤 默认实现
   */
  public <T extends IElement> ObjectOpenHashSet<T> outSetFilter(ObjectOpenHashSet<T> resultSet,ObjectOpenHashSet<T> graySet)
  {
    if(nextFilter!=null)
    return nextFilter.outSetFilter(resultSet, graySet);
    return  graySet;
  }
  /**
   * Replaces any filter already linked here; passing null ends the chain at this filter.
   */
  public void setNext(SearchFilter nextFilter) {
    this.nextFilter = nextFilter;
    
  }
  protected SearchFilter nextFilter=null;
 
 
  

  
}
