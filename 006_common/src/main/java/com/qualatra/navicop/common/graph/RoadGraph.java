package com.qualatra.navicop.common.graph;

import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

/**
 * className: RoadGraph <br>
 * Description: 路网结构，由一系列有组织关联的Node组成<br>
 */
public class RoadGraph {
	/**
	 * One probe node per thread, so getNodeById needs no allocation and concurrent lookups do not
	 * share a probe.
	 */
	private static final ThreadLocal<GraphNode> nodePresent = new ThreadLocal<GraphNode>() {
		@Override
		protected  GraphNode initialValue() {
			return new GraphNode(new RdLinkElement());
		}
	};
	private ObjectOpenHashSet<GraphNode> nodeSet = new ObjectOpenHashSet<GraphNode>();
	
	/**
	 * clear graph
	 */
	public void clear(){
		// Nodes are cleared before the set is emptied, so any node still held elsewhere is also
		// left empty.
		for(GraphNode node:nodeSet)
			node.clear();
		nodeSet.clear();
	}

	/**
	 * reset graph
	 */
	public void reset(){
		for(GraphNode node:nodeSet)
			node.reset();
	}
	
	/**
	 * add node to roadgraph
	 * @param node
	 */
	public void AddNode(GraphNode node){
		nodeSet.add(node);
	}
	
	/**
	 * get GraphNode by graphnode pid
	 * @param id
	 * @return GraphNode
	 */
	public GraphNode getNodeById(long id){
		GraphNode node = nodePresent.get();
		node.wrapedLink.setLinkPid(id);
		// The lookup relies on GraphNode hashing and equality following the wrapped link's pid;
		// the probe keeps the last pid set.
		return nodeSet.get(node);
	}

	/**
	 * get nodes description used to debug
	 */
	@Override
	public String toString(){
		if (nodeSet.size() == 0)
			return "graph element is not found!";
		
		StringBuilder sb = new StringBuilder();
		
		ObjectIterator<GraphNode> iter = nodeSet.iterator();
		GraphNode node = null;
		
		while ( iter.hasNext() ) {
			node = iter.next();
			sb.append(String.format("nodePid is %d ", node.wrapedLink.getLinkPid()));
			sb.append('\n');
		}
		
		return sb.toString();
	}
	
	/**
	 * get nodes count exist in graph
	 * @return nodes count
	 */
	public int getNodeCount(){
		return nodeSet.size();
	}
	
}
