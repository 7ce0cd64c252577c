/*
 * Stores graph nodes in insertion order and maps each wrapped link pid to its list index, so a
 * node can be fetched by pid or by index. An optional virtual outer node is added like any other
 * node and remembered for pid comparison. Unvisited scans look for state 0 and keep a cursor:
 * getFirstUnvisitedNode scans from the front, and getNextUnvisitedNode resumes after the node last
 * returned. reset clears node bookkeeping and the cursor, and clear also empties the graph.
 */
package com.qualatra.navicop.check.gdb.conn.graph;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

public class RoadGraph {

	public RoadGraph()
	{
		// An unknown pid comes back as -1, which getNodeById turns into null.
		nodeIdMap.defaultReturnValue(-1);
	}

	public void clear()
	{
        this.outerNode = null;

        for(GraphNode node:nodeList){
            node.clear();
        }
		nodeList.clear();
		nodeIdMap.clear();
	}
	public void reset()
	{
        for(GraphNode node:nodeList){
            node.reset();
        }
		nIndexVisitedMark = 0;
	}
	
	public void AddNode(GraphNode node)
	{
        nodeList.add(node);
		// The index is the size minus one after the add; a repeated pid overwrites the map entry,
		// so the earlier node stays reachable only by index.
		this.nodeIdMap.put(node.wrapedLink.linkPid,nodeList.size()-1);
	}
	
	public GraphNode getFirstUnvisitedNode()
	{
		if(nodeList.size() == 0){
			return null;
		}

		for(int i = 0;i<nodeList.size();i++)
		{
			if(nodeList.get(i).state == 0){
				nIndexVisitedMark = i+1;
				return nodeList.get(i);
			}
		}

		return null;
	}
	public GraphNode getNextUnvisitedNode()
	{	
		if(nodeList.size() == 0){
			return null;
		}
		
		// Starts after the node last returned: after index 2 is returned the cursor is 3, so
		// indexes 0 to 2 are not rechecked even if still unvisited.
		for(int i = nIndexVisitedMark;i<nodeList.size();i++)
		{
			if(nodeList.get(i).state == 0){
				nIndexVisitedMark = i+1;
				return nodeList.get(i);	
			}
		}
		
    	return null;
	}
	public GraphNode getNodeById(int nodeId)
	{
		int pos = this.nodeIdMap.get(nodeId);
		if(pos < 0){
			return null;
		}
		return nodeList.get(pos);
	}
    public GraphNode getNodeByIndex(int index)
    {
        if(nodeList.size() == 0 || index < 0 || index>= nodeList.size()){
            return null;
        }
        return nodeList.get(index);
    }

	@Override
	public String toString()
	{
	    if(nodeList.size() == 0){
	        return "graph element is not found!";
        }

        StringBuilder sb = new StringBuilder();
        for(int i=0;i<nodeList.size();i++){
            sb.append(String.format("nodePid is %d, dfsCode %d lowCode %d",
                    nodeList.get(i).wrapedLink.linkPid,
                    nodeList.get(i).getDfnCode(),
                    nodeList.get(i).getLowCode()));
            sb.append('\n');
        }

        return sb.toString();
	}
	public int getNodeCount()
	{
		return nodeList.size();
	}

    public void addVirtualOuterNode(GraphNode node)
    {
        this.outerNode = node;
        AddNode(node);
    }
    public GraphNode getOuterNode()
    {
        return this.outerNode;
    }
    public boolean isOuterNode(GraphNode node)
    {
        if(this.outerNode == null || node == null){
            return false;
        }
        return this.outerNode.wrapedLink.linkPid == node.wrapedLink.linkPid;
    }

	int nIndexVisitedMark = 0;     //最新访问节点(用于快速查找非访问节点)
	ObjectArrayList<GraphNode> nodeList = new ObjectArrayList<GraphNode>();
	Int2IntOpenHashMap nodeIdMap = new Int2IntOpenHashMap();
	GraphNode outerNode = null;  //图中的虚拟外部节点
}
