/*
 * Holds one H-shaped turn candidate: two in-link/out-link pairs whose ends sit at sNode and eNode,
 * plus the road chain joining the two nodes. All fields must be set before either validator runs.
 * Both validators dereference every link, both nodes and the chain's first element. isValid checks
 * the straight-through pattern: matching kind, attributes and cross-matching names, with angles of
 * at least 170 degrees measured across the chain. isValid2 drops the name test and instead
 * requires angles of at most 10 degrees between links meeting at the same node.
 */
package com.qualatra.navicop.check.gdb.rule.helper;

import com.qualatra.navicop.common.geometry.tool.NaviGeomHelper;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;

import java.util.Objects;

/**
 *  H型需要转弯，如A = a = b= B,  
 *  下面的两种形式是可以的
 * A = a =b= B=C
 *   C=A =a =b=B
 */
    
public class HTypeUturn
{
    private RdLinkElement inLink1;
    private RdLinkElement outLink1;
    private RdLinkElement inLink2;
    private RdLinkElement outLink2;
    /**
     * Only the first element of this chain is read, so the chain must hold at least one link.
     */
    private RoadChain roadChain;
    private RdNodeElement sNode;
    private RdNodeElement eNode;
    
    public HTypeUturn()
    {
       
    }
    
    
    public void setInLink1( RdLinkElement inLink1 )
    {
        this.inLink1 = inLink1;
    }
    
    public RdLinkElement getInLink1()
    {
        return inLink1;
    }
    
    
    public void setOutLink1( RdLinkElement outLink1 )
    {
        this.outLink1 = outLink1;
    }

    public RdLinkElement getOutLink1()
    {
        return outLink1;
    }
    
    
    public void setInLink2( RdLinkElement inLink2 )
    {
        this.inLink2 = inLink2;
    }

    public RdLinkElement getInLink2()
    {
        return inLink2;
    }

    
    public void setOutLink2( RdLinkElement outLink2 )
    {
        this.outLink2 = outLink2;
    }

    public RdLinkElement getOutLink2()
    {
        return outLink2;
    }

    
    public void setRoadChain( RoadChain roadChain )
    {
        this.roadChain = roadChain;
    }

    public RoadChain getRoadChain()
    {
        return roadChain;
    }

    
    public void setSnode( RdNodeElement sNode )
    {
        this.sNode = sNode;
    }

    public RdNodeElement getSnode()
    {
        return sNode;
    }

    
    public void setEnode( RdNodeElement eNode )
    {
        this.eNode = eNode;
    }

    public RdNodeElement getEnode()
    {
        return eNode;
    }
   /**
    * 验证H:
    * 角度〉=170*
    * 种别、属性一样
    * 中文地址一样
    */
    public boolean isValid()
    {
        /*
         * 中文地址一样
         *种别、属性一样
        */
       if( !inLink1.isSameKind(outLink1) || !inLink1.isSameAttr(outLink1) || !inLink2.isSameKind(outLink2) || !inLink2.isSameAttr(outLink2)
               || !Objects.equals( inLink1.getFirstOfficalChineseName(), outLink2.getFirstOfficalChineseName() ) ||
                !Objects.equals( inLink2.getFirstOfficalChineseName(), outLink1.getFirstOfficalChineseName() ) ) 
       {
           return false;
       }
       
        // Angles are measured from an in-link at one node to the out-link at the other node, and
        // Math.abs keeps the sign out of the threshold test. Example: 175 and -172 both pass,
        // while 165 fails.
        double angle1 = Math.abs(NaviGeomHelper.link2linkAngle(inLink1, sNode, outLink2, eNode));
        double angle2 = Math.abs(NaviGeomHelper.link2linkAngle(inLink2, eNode, outLink1, sNode));
        
        // The isNaN tests are needed because any comparison with NaN is false, so a NaN angle
        // would otherwise slip past the 170 threshold.
        if( (angle1 < 170) || (angle2 < 170) || Double.isNaN(angle1) || Double.isNaN(angle2))
        {
            return false;
        }
       
        // The first chain link only has to share its kind with one of the four links. Example: if
        // it is kind 3 and only outLink2 is kind 3, the candidate is still valid.
        if(roadChain.get(0).getKind() != inLink1.getKind()
                && roadChain.get(0).getKind() != inLink2.getKind()
                && roadChain.get(0).getKind() != outLink1.getKind()
                && roadChain.get(0).getKind() != outLink2.getKind())
        {
            return false;
        }
        
        return true;
    }
    
    
    /**
     * Same kind and attribute test as isValid, without the name match. Here both links of a pair
     * meet at one node, and their angle must be 10 degrees or less.
     */
    public boolean isValid2()
    {
        if( !inLink1.isSameKind(outLink1) || !inLink1.isSameAttr(outLink1) || !inLink2.isSameKind(outLink2) || !inLink2.isSameAttr(outLink2) ) 
        {
            return false;
        }
       
        // Unlike isValid, each angle is taken with both links at the same node, sNode for pair 1/2
        // and eNode for the other.
        double angle1 = Math.abs(NaviGeomHelper.link2linkAngle(inLink1, sNode, outLink2, sNode));
        double angle2 = Math.abs(NaviGeomHelper.link2linkAngle(inLink2, eNode, outLink1, eNode));
        
        if( (angle1 > 10)|| (angle2 > 10) || Double.isNaN(angle1) || Double.isNaN(angle2))
        {
            return false;
        }
        
        if(roadChain.get(0).getKind() != inLink1.getKind()
                && roadChain.get(0).getKind() != inLink2.getKind()
                && roadChain.get(0).getKind() != outLink1.getKind()
                && roadChain.get(0).getKind() != outLink2.getKind())
        {
            return false;
        }
        
        return true;
    }
    
}
