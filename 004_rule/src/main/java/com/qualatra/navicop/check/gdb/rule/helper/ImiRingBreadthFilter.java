/*
 * Breadth step over closed rings. Given a set of rings, it returns every other ring that shares a
 * link with one of them, and flags each returned ring as checked. Neighbours are found through
 * each link's related ImiClosedRing elements. Null is returned instead of an empty set.
 */
package com.qualatra.navicop.check.gdb.rule.helper;

import com.qualatra.navicop.common.graph.ImiClosedRing;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.mapcontext.IElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.LinkedList;

public class ImiRingBreadthFilter extends SearchFilter{

    public ImiRingBreadthFilter() {
    }

    /**
     * The generic set is cast to rings, so callers must pass a set of ImiClosedRing. A ring in the
     * input can itself be returned as the neighbour of another input ring, because only the ring
     * currently being walked is excluded.
     */
    public <T extends IElement> ObjectOpenHashSet<T> getAjointSet(ObjectOpenHashSet<T> t){
        ObjectOpenHashSet<ImiClosedRing> elementSet  = (ObjectOpenHashSet<ImiClosedRing>) t;
        ObjectOpenHashSet<ImiClosedRing> ajointSet   = new ObjectOpenHashSet<ImiClosedRing>();
        ObjectIterator<ImiClosedRing>    elementIter = elementSet.iterator();
        ImiClosedRing                             ring        = null;
        ImiClosedRing ringTmp = null;
        while (elementIter.hasNext()) {
            ring = (ImiClosedRing) elementIter.next();
            LinkedList<RdLinkElement>             listTmp = ring.getIlinks().getLinks();
            for(RdLinkElement link:listTmp){
                for(ObjectIterator<ImiClosedRing> ajointIter = link.getRelateElementIterator(ImiClosedRing.class);ajointIter.hasNext();){
                    ringTmp = (ImiClosedRing) ajointIter.next();
                    // setHasChecked runs only when a ring is first added, so each neighbour is
                    // flagged once per call even if it shares several links.
                    if (!ajointSet.contains(ringTmp))
                        if(!ringTmp.equals(ring)){
                            ringTmp.setHasChecked(true);
                            ajointSet.add(ringTmp);
                        }
                }
            }
            
        }
        // An empty result comes back as null, so callers must treat null as having no neighbours.
        if (ajointSet == null || ajointSet.size() == 0) {
            return null;
        } else {
            return (ObjectOpenHashSet<T>) ajointSet;
        }
    }
}
