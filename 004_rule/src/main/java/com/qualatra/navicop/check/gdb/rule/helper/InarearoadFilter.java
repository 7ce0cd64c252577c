/*
 * Breadth step over road links. For each given link it collects every link with form 52 that is
 * joined at either of that link's end nodes, and returns them together as one set. The input link
 * itself is included when it has form 52. getNodes supplies the end nodes, and an empty result is
 * returned as null.
 */
package com.qualatra.navicop.check.gdb.rule.helper;

import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.mapcontext.IElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

public class   InarearoadFilter extends SearchFilter {

    public InarearoadFilter() {
    }

    /* (non-Javadoc)
     * @see com.qualatra.navicop.common.graph.SearchFilter#getAjointSet(it.unimi.dsi.fastutil.objects.ObjectOpenHashSet)
     */
    @SuppressWarnings("unchecked")
    public <T extends IElement> ObjectOpenHashSet<T> getAjointSet( ObjectOpenHashSet<T> t) {
        // The generic set is cast to links, so callers must pass a set of RdLinkElement.
        ObjectOpenHashSet<RdLinkElement> elementSet  = (ObjectOpenHashSet<RdLinkElement>) t;
        ObjectOpenHashSet<RdLinkElement> ajointSet   = new ObjectOpenHashSet<RdLinkElement>();
        ObjectIterator<RdLinkElement>    linkIter    = elementSet.iterator();
        RdNodeElement node = null;
        ObjectOpenHashSet<RdLinkElement> jointLinks = null;
        RdLinkElement jointLink = null;
        ObjectIterator<RdLinkElement> jointiter = null;
        RdLinkElement                 link      = null;
        ObjectOpenHashSet<RdNodeElement> visitedNodes = null;
        ObjectOpenHashSet<RdNodeElement> Nodes = null;
        ObjectIterator<RdNodeElement> nodeIter = null;
        byte addlinks=0;
        
        while( linkIter.hasNext() )
        {
            link = (RdLinkElement) linkIter.next();
            // visitedNodes is recreated empty for every link, so getNodes returns both end nodes
            // each time, or one when start and end coincide. A node shared by several input links
            // is scanned again for each of them, and the result set absorbs the repeats.
            visitedNodes = new ObjectOpenHashSet<RdNodeElement>();
            Nodes = getNodes( link,  visitedNodes);
            nodeIter = Nodes.iterator();
            addlinks = 0;
            while( nodeIter.hasNext() )
            {
                node = (RdNodeElement) nodeIter.next();
                visitedNodes.add( node);
                jointLinks = node.getJointLinks();
                jointiter = jointLinks.iterator();
                
                while( jointiter.hasNext() )
                {
                    jointLink = (RdLinkElement) jointiter.next();
                    
                    // Only form decides membership; the link's kind and direction are not checked.
                    if( jointLink.hasForm( 52 ))
                    {
                        ajointSet.add(jointLink);
                    }
                }
            }
         }

        // An empty result is returned as null rather than as an empty set.
        if ((ajointSet == null) || (ajointSet.size() == 0)) {
            return null;
        } else {
            return (ObjectOpenHashSet<T>) ajointSet;
        }
    }
    
    /**
     * Returns the link's end and start nodes that are not already in visitedNodes, as a set, so a
     * loop link whose two ends are the same node yields one node.
     */
    private ObjectOpenHashSet<RdNodeElement> getNodes( RdLinkElement link,ObjectOpenHashSet<RdNodeElement> visitedNodes )
    {
        ObjectOpenHashSet<RdNodeElement> nodes = new ObjectOpenHashSet<RdNodeElement>();
        if( !visitedNodes.contains(link.getEndNode() ) )
        {
            nodes.add(link.getEndNode() );
        }
        
        if( !visitedNodes.contains(link.getStartNode() ) )
        {
            nodes.add(link.getStartNode() );
        }
        
        return nodes;
    }
}
