/*
 * Result holder for one connected cluster of kind-8 links. It keeps the cluster's links, the nodes
 * where the cluster meets links of kind 7 or lower, the nodes where it meets kind-9 links, and a
 * gate-coverage code. The setters store the given sets by reference, so later changes to those
 * sets show through the getters. gateinfo defaults to 0 until set, which is the same value as the
 * code for no gate.
 */
package com.qualatra.navicop.check.gdb.rule.helper;

import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

public class Jiont8RankLinks
{
    private ObjectOpenHashSet<RdLinkElement> containLinks;
    /**
     * Filled by getJointNodes; null until then, and extractGateinfo reads it without a check.
     */
    private ObjectOpenHashSet<RdNodeElement> jointNodesWithRoadNet;
    private ObjectOpenHashSet<RdNodeElement> jointNodesWithNine;
    /**
     * Codes 0, 1, 2 and 9, as set by extractGateinfo; the field is package-visible as well as
     * behind the accessors.
     */
    byte gateinfo;
    
    public Jiont8RankLinks()
    {
        
    }
    
    public void setContainLinks( ObjectOpenHashSet<RdLinkElement> containLinks )
    {
        this.containLinks = containLinks;
    }
    
    public ObjectOpenHashSet<RdLinkElement> getContainLinks()
    {
        return containLinks;
    }
    
    public void setJointNodesWithRoadNet( ObjectOpenHashSet<RdNodeElement> jointNodesWithRoadNet )
    {
        this.jointNodesWithRoadNet = jointNodesWithRoadNet;
    }
    
    public ObjectOpenHashSet<RdNodeElement> getJointNodesWithRoadNet()
    {
        return jointNodesWithRoadNet;
    }
    
     
    public void setJointNodesWithNine( ObjectOpenHashSet<RdNodeElement> jointNodesWithNine )
    {
        this.jointNodesWithNine = jointNodesWithNine;
    }
    
    public ObjectOpenHashSet<RdNodeElement> getJointNodesWithNine()
    {
        return jointNodesWithNine;
    }
    
    public void setGateinfo( byte gateinfo )
    {
        this.gateinfo = gateinfo;
    }
    
    public byte getGateinfo()
    {
        return gateinfo;
    }
    
}
