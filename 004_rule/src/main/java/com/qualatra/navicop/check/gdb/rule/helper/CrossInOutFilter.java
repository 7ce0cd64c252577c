/*
 * Search filter whose out-link step lets the candidate out-links through unchanged only at the
 * start of a path, when a single link has been walked, or when the last walked link has form 50.
 * In every other case it returns null instead of the set.
 */
package com.qualatra.navicop.check.gdb.rule.helper;

import com.qualatra.navicop.check.core.Rule;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.LinkedList;

import org.apache.log4j.Logger;

public class CrossInOutFilter extends SearchFilter {    
    
    protected Logger logger = Logger.getLogger(Rule.class);
    
    public CrossInOutFilter(){
        
    }

    /* (non-Javadoc)
     * @see com.qualatra.navicop.common.graph.SearchFilter#OutLinkFilter(java.util.LinkedList, it.unimi.dsi.fastutil.objects.ObjectOpenHashSet)
     */
    public ObjectOpenHashSet<RdLinkElement> OutLinkFilter( LinkedList<RdLinkElement> preLinks,ObjectOpenHashSet<RdLinkElement> outLinks )
    {
         
        // preLinks must hold at least one link, because getLast throws on an empty list before the
        // size test is reached.
        RdLinkElement preLink = (RdLinkElement)preLinks.getLast();
         if (preLinks.size() == 1 )
         {      
             return outLinks;
         }
         
         if ( preLink.hasForm(50) )  //交流中心挂接
         {
             return outLinks;
         }
         else 
         {
            return null;
         }
     
    }
    
}
