/*
 * Holds the road chains that one search found from a starting link, and counts as valid only when
 * exactly one chain was found. Two instances are equal when their lists hold equal chains in the
 * same order.
 */
package com.qualatra.navicop.common.graph;

import com.qualatra.navicop.common.mapcontext.ElementBase;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

public class TizuoRoadChain extends ElementBase{
  private ObjectArrayList<RoadChain> roadChains = new ObjectArrayList<RoadChain>();
  
  public int getCount()
  {
    return roadChains.size();
  }

  public boolean isValid() {
    if(roadChains.size()==1)
    {
      return true;
    }
    return false;
  }

  /**
   * Returns the first chain; on an empty list this method and toString throw
   * IndexOutOfBoundsException.
   */
  public RoadChain getRoadChain() {
    return roadChains.get(0);
  }
  /**
   * Keeps the given list itself, so later changes to it show here.
   */
  public void setRoadChains(ObjectArrayList<RoadChain> roadChains) {
    this.roadChains = roadChains;
  }
  public ObjectArrayList<RoadChain> getRoadChains() {
    return roadChains;
  }
  

  @Override
  public String toString() {
    return getRoadChain().toString();
  }
  public boolean issame(TizuoRoadChain utrun)
  {
    if(roadChains.equals(utrun.roadChains))
    {
      return true;
    }
    return false;
    
  }
  @Override
  public boolean equals(Object obj)
  {
    // hashCode is not overridden here.
    return obj instanceof TizuoRoadChain&&issame((TizuoRoadChain)obj);
  }
  
}
