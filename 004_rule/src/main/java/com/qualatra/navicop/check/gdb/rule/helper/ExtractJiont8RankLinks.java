/*
 * Groups the kind-8 links of a road layer into connected clusters and records, for each cluster,
 * the nodes where it touches the wider network. extactContainLinks seeds one cluster per kind-8
 * link not yet visited and grows it with getContainLinks, which pulls node frontiers from
 * getAllNodes. It then calls getJointNodes, which fills the road-net and kind-9 node sets of the
 * Jiont8RankLinks holder. extractGateinfo is a separate step that reads the road-net set and must
 * run after getJointNodes. It classifies gate coverage by asking isHasGate about each node, and
 * isHasGate runs depth-first chain searches pruned by GateChainFilter.
 */
package com.qualatra.navicop.check.gdb.rule.helper;

import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdGateElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.LinkedList;

import org.apache.log4j.Logger;

public class ExtractJiont8RankLinks 
{ 
    static Logger loger = Logger.getLogger(ExtractJiont8RankLinks.class);
    
    /**
     * Builds one Jiont8RankLinks per cluster by scanning the layer once. A link already absorbed
     * into an earlier cluster is skipped, so each successful cluster appears once. If growing or
     * classifying a cluster throws, the link id and message are logged and that cluster is
     * dropped. Its links are then not marked visited, so another member of the cluster can seed it
     * again later in the scan.
     */
    public static ObjectOpenHashSet<Jiont8RankLinks> extactContainLinks( Layer<RdLinkElement> linkLayer )
    {
        ObjectIterator<RdLinkElement> linkIter = linkLayer.iterator(); 
        ObjectOpenHashSet<RdLinkElement> visitedLinks = new ObjectOpenHashSet<RdLinkElement>();//已经处理过的link
        ObjectOpenHashSet<Jiont8RankLinks> jointLinkElements = new ObjectOpenHashSet<Jiont8RankLinks>();
        
        while( linkIter.hasNext() )
        {
            RdLinkElement link = (RdLinkElement) linkIter.next();
            
            if( link.getKind() == 8 && !visitedLinks.contains(link) )
            {                
                // Links of every kind other than 8 never seed a cluster.
                Jiont8RankLinks jointLinkElement = new Jiont8RankLinks();      
                ObjectOpenHashSet<RdLinkElement> containLinks = new ObjectOpenHashSet<RdLinkElement>();//空对象集合
                ObjectOpenHashSet<RdNodeElement> visitedNodes = new ObjectOpenHashSet<RdNodeElement>();
                // The seed link is the only member before expansion, and visitedNodes starts empty
                // for each cluster.
                containLinks.add(link);
                try {
                    getContainLinks(containLinks, visitedNodes);
                    // Marking the whole cluster as visited keeps its other kind-8 links from
                    // starting duplicate clusters later in the layer scan.
                    visitedLinks.addAll(containLinks);
                    jointLinkElement.setContainLinks(containLinks); 
                    // getJointNodes reads the links back through getContainLinks, so
                    // setContainLinks must come first.
                    getJointNodes(jointLinkElement);
                    jointLinkElements.add(jointLinkElement);
                } catch(Exception e) {
                    loger.info(link.getId()+e.getMessage());
                }
            }
        }
        
        return jointLinkElements;
    }
    
    
    /**
     * Flood fill over kind-8 links, one pass per recursion level. Each pass takes the end nodes
     * not yet in visitedNodes, marks them visited, and adds every kind-8 link joined at them.
     * Example with a kind-8 chain A-B-C seeded by A: pass 1 expands A's nodes and adds B, pass 2
     * expands B's new node and adds C, and pass 3 adds nothing and stops. The recursion depth
     * equals the number of passes. containLinks is grown in place and is the result.
     */
    public static void getContainLinks(ObjectOpenHashSet<RdLinkElement> containLinks,ObjectOpenHashSet<RdNodeElement> visitedNodes)
    {
        // All links are rescanned, but nodes expanded in earlier passes are filtered out, so only
        // the new frontier is examined.
        ObjectOpenHashSet<RdNodeElement> allNodes = getAllNodes( containLinks,  visitedNodes);
        RdNodeElement node = null;
        ObjectOpenHashSet<RdLinkElement> jointLinks = null;
        ObjectIterator<RdNodeElement> nodeIter = allNodes.iterator();
        int addlinks = 0;
        
        while( nodeIter.hasNext() )
        {
            node = (RdNodeElement) nodeIter.next();
            // Marking the node here keeps the next pass from expanding it again.
            visitedNodes.add( node);
            jointLinks = node.getJointLinks();
            ObjectIterator<RdLinkElement> jointiter = jointLinks.iterator();
            
            while( jointiter.hasNext() )
            {
                RdLinkElement jointLink = (RdLinkElement) jointiter.next();
                
                if( jointLink.getKind() == 8 && !containLinks.contains(jointLink) )
                {
                    containLinks.add(jointLink);
                    addlinks++;
                }
            }
        }
        
        // Stops once a pass finds no new kind-8 link; the cluster is then closed under node
        // adjacency.
        if( addlinks == 0 )
        {
            return;
        }
        
        getContainLinks( containLinks,  visitedNodes);
        
    }
    
    
    /**
     * Collects the start and end nodes of every given link that are not yet in visitedNodes. The
     * set merges nodes shared by several links, and an empty result means every node was already
     * expanded.
     */
    public static ObjectOpenHashSet<RdNodeElement> getAllNodes( ObjectOpenHashSet<RdLinkElement> containLinks,ObjectOpenHashSet<RdNodeElement> visitedNodes )
    {
        ObjectOpenHashSet<RdNodeElement> nodes = new ObjectOpenHashSet<RdNodeElement>();
        ObjectIterator<RdLinkElement> linkIter = containLinks.iterator();
        RdLinkElement link = null; 
        
        while( linkIter.hasNext() )
        {
            link = (RdLinkElement) linkIter.next();
            
            if( !visitedNodes.contains(link.getEndNode() ) )
            {
                nodes.add(link.getEndNode() );
            }
            
            if( !visitedNodes.contains(link.getStartNode() ) )
            {
                nodes.add(link.getStartNode() );
            }
        }
        
        return nodes;
    }
    
    /**
     * Classifies every end node of every cluster link by the kinds of the links joined there. A
     * node that carries any link of kind 7 or lower goes into the road-net set, and a node that
     * carries a kind-9 link goes into the nine set. Because the two tests are independent, a node
     * can land in both sets. A node joined only by kind-8 links lands in neither. Example: a node
     * joined by kinds 8, 3 and 9 is put in both sets.
     */
    public static void getJointNodes( Jiont8RankLinks jelement )
    {
        ObjectOpenHashSet<RdLinkElement> allLinks = jelement.getContainLinks();
        ObjectOpenHashSet<RdNodeElement> roadNetNodes = new ObjectOpenHashSet<RdNodeElement>();  // 跟路网形成节点集合
        ObjectOpenHashSet<RdNodeElement> rankNineNodes = new ObjectOpenHashSet<RdNodeElement>();  // 8级link跟9级形成节点集合
        ObjectIterator<RdLinkElement> linkIter = allLinks.iterator();
        ObjectOpenHashSet<RdLinkElement> slinks = null;
        RdLinkElement link = null;
        RdLinkElement jiontlink = null;
        RdNodeElement snode = null;
        RdNodeElement enode = null;
        
        while( linkIter.hasNext() )
        {
            link = (RdLinkElement) linkIter.next();
            snode = link.getStartNode();
            slinks = snode.getJointLinks();
            ObjectIterator<RdLinkElement> slinkIter = slinks.iterator(); 
            
            while( slinkIter.hasNext() )
            {
                jiontlink = (RdLinkElement) slinkIter.next();
                
                if( jiontlink.getKind() <= 7 ) 
                {
                    roadNetNodes.add(snode);
                }
                
                if( jiontlink.getKind() == 9 ) 
                {
                    rankNineNodes.add(snode);
                }
            }
            
            enode = link.getEndNode();
            ObjectOpenHashSet<RdLinkElement> elinks = null;
            elinks = enode.getJointLinks();
            ObjectIterator<RdLinkElement> elinkIter = elinks.iterator(); 
            while( elinkIter.hasNext() )
            {
                jiontlink = (RdLinkElement) elinkIter.next();
                
                if( jiontlink.getKind() <= 7 )
                {
                    roadNetNodes.add(enode);
                }
                
                if( jiontlink.getKind() == 9 )
                {
                    rankNineNodes.add(enode);
                }
               
            }
            
            
            
        }
        
        
        // These two calls replace any node sets the holder had before.
        jelement.setJointNodesWithRoadNet(roadNetNodes);
        jelement.setJointNodesWithNine(rankNineNodes);
    }
     
    
    public static void extractGateinfo( Jiont8RankLinks jelement )
    {
        /**
         * 出入口信息： 8级跟路网有多个节点时
         *              0:无出入口 
         *              1:部分存在出入口
         *              2：全部存在出入口
         *           8级Link跟路网少于两个节点时：GateInfo=9（特殊状态）
         */
        byte gateinfo = 0;
        int gatecount = 0;
        ObjectOpenHashSet<RdNodeElement> roadNetNodes = jelement.getJointNodesWithRoadNet();
        
        // The road-net set is read without a null check, so getJointNodes must have run on this
        // holder first.
        if( roadNetNodes.size() < 2 )
        {
            gateinfo = 9;
            jelement.setGateinfo(gateinfo);
            
            return;
        }
        
        ObjectIterator<RdNodeElement> nodeIter = roadNetNodes.iterator();
        RdNodeElement snode = null;
        
        while( nodeIter.hasNext() )
        {
            snode = (RdNodeElement) nodeIter.next();
            
            if( isHasGate( snode ) )
            {
                gatecount++;
            }
        }
        
        if( gatecount == 0 )
        {
            gateinfo = 0;
            jelement.setGateinfo(gateinfo);
            
            return;
        }
        
        // Example with 3 road-net nodes: 3 gated nodes give 2, 1 gated node gives 1, and the zero
        // case returned 0 above.
        if( gatecount == roadNetNodes.size() )
        {
            gateinfo = 2;
        }
        else
        {
            gateinfo = 1;
        }
        
        jelement.setGateinfo(gateinfo);
    }
    
    /**
     * Decides whether a gate is reachable from node along kind-8 links. It runs one depth-first
     * search per kind-8 exit link, starting at that link's far node, and one per kind-8 entry
     * link, starting at node itself. GateChainFilter prunes each search. It returns true on the
     * first chain whose chosen end node has a related RdGateElement. A node with no kind-8 exit or
     * entry links yields no chains and returns false.
     */
    public static boolean isHasGate( RdNodeElement node ) //判断是否有出入口
    {
        GateChainFilter gateChainFilter = new GateChainFilter();
        // With no next filter, GateChainFilter applies its own gate and kind checks instead of
        // delegating.
        gateChainFilter.setNext(null);
        PathSearcher searcher = new PathSearcher();
        searcher.registerFilter(gateChainFilter);
        ObjectOpenHashSet<RdLinkElement> jiontlinks = null;
        ObjectIterator<RdLinkElement> linkIter =null;
        ObjectArrayList<RoadChain> allchains = new ObjectArrayList<RoadChain>();
        RoadChain chain = null;
        
        RdNodeElement snode = null; 
        RdLinkElement jlink = null;
        RdLinkElement slink = null;
        
        jiontlinks = PathSearcher.getNodeOfExitLinks(  node ); //检查出口（是否有门）
        linkIter = jiontlinks.iterator();
         
        while(linkIter.hasNext())
        {
            jlink = (RdLinkElement) linkIter.next();
            
            if( jlink.getKind() != 8 ) continue;
            
            slink = jlink;
            
            // The search for an exit link begins at the end of the link that is not node.
            if( jlink.getStartNode().equals( node ) )
            {
                snode = jlink.getEndNode();
            }
            else 
            {
                snode = jlink.getStartNode();
            }
            
            ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
            searcher.deepthFirstSearch(slink, snode, chainList);
            allchains.addAll(chainList);
        }
        
        ObjectOpenHashSet<RdLinkElement> ejiontlinks = null;
        ObjectIterator<RdLinkElement> elinkIter =null;
        ejiontlinks = PathSearcher.getNodeOfEntryLinks(  node ); //检查入口（是否有门）
        elinkIter =ejiontlinks.iterator();
        
        while(elinkIter.hasNext())
        {
            RdLinkElement ejlink = (RdLinkElement) elinkIter.next();
            
            if( ejlink.getKind() != 8 ) continue;
            
            slink = ejlink;
            snode = node;
            
            ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
            // The searcher adds the chains it finds to chainList, which are then merged into
            // allchains.
            searcher.deepthFirstSearch(slink, snode, chainList);
            allchains.addAll(chainList);
        }
        
        ObjectListIterator<RoadChain> chainIter = allchains.iterator();
        RdNodeElement enode = null;
        RdNodeElement gatenode = null;
        
        while( chainIter.hasNext() )
        {
            chain = (RoadChain) chainIter.next();
            enode = chain.getEnode();
            
            gatenode = chain.getEnode();
            
            // snode still holds the start node of the last search launched, which is node itself
            // if any kind-8 entry link was searched. When a chain ends there, its start node is
            // tested for a gate instead of its end node.
            if( enode.equals(snode) )
            {
                gatenode = chain.getSnode();
            }
            else
            {
                gatenode = chain.getEnode();
            }
            
            if( gatenode.getRelatedElementCount(RdGateElement.class) != 0 )
            {
                return true;
            }
        }
        
        return false;
    }
    
    
    /**
     * Out-link filter used by isHasGate. When nextFilter is null, it rejects the whole step, by
     * returning null, if any candidate meets the last walked link at a node with a gate. It also
     * rejects the step if any candidate has kind 7 or lower. It otherwise keeps only kind-8
     * candidates, removing the rest from outLinks in place, and returns null if none remain. When
     * a next filter is set, the step is delegated to it unchanged. A null preLinks passes
     * everything through.
     */
    public static class GateChainFilter extends SearchFilter {    

        /* (non-Javadoc)
         * @see com.qualatra.navicop.common.graph.SearchFilter#OutLinkFilter(java.util.LinkedList, it.unimi.dsi.fastutil.objects.ObjectOpenHashSet)
         */
        public ObjectOpenHashSet<RdLinkElement> OutLinkFilter( LinkedList<RdLinkElement> preLinks,ObjectOpenHashSet<RdLinkElement> outLinks )
        {
            if( preLinks == null ) 
            {
                return outLinks;
            }
           
            ObjectIterator<RdLinkElement> outLinkI = outLinks.iterator();
            if ( nextFilter == null )
            {
                RdLinkElement outLink = null;
                RdNodeElement node = null;
                 
                while (outLinkI.hasNext()) 
                {                   
                    outLink = (RdLinkElement) outLinkI.next();
                    node = null;
                    // Each candidate is tested at the node it shares with the last walked link. A
                    // gate there ends the search step before any kind check.
                    node = outLink.getJointPoint(preLinks.getLast());
                    
                    if(node.getRelatedElementCount(RdGateElement.class) != 0)
                    {
                        return null;  //在找曾在的出入口的时候不能有门存在
                    }
                }
                
                ObjectIterator<RdLinkElement> outLinkIter = outLinks.iterator();
                
                while( outLinkIter.hasNext() )
                {
                    RdLinkElement outLink1 = (RdLinkElement) outLinkIter.next();
                    
                    // The kind-7-or-lower test runs inside the same pass that removes other kinds,
                    // so one such candidate rejects the step even if kind-8 candidates exist.
                    // Example: candidates of kinds 8, 9 and 3 return null, while kinds 8 and 9
                    // return just the kind-8 link.
                    if( outLink1.getKind() <= 7 )
                    {
                        return null;  //出入口之间不能存在非8级路
                    }
                    
                    if( outLink1.getKind() != 8 )
                    {
                        outLinkIter.remove(); //只保留8级路
                    }
                }
                
                if ( outLinks.size() == 0 )
                {
                    return null;
                }
                
                return outLinks;
            }
            else
            {
                if ( nextFilter != null )
                {
                    return nextFilter.OutLinkFilter(preLinks, outLinks);
                }
                else
                {
                    return outLinks;
                }
            }
            
        }
        
    }
    
}
