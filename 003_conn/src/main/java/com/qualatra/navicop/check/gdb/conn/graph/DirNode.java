/*
 * Keeps successors per direction: AddChildNode puts an id into sxNodeList for a positive incoming
 * direction and into nxNodeList for zero or negative ones.
 */
package com.qualatra.navicop.check.gdb.conn.graph;

import it.unimi.dsi.fastutil.ints.IntArrayList;

/**
 * 有向图节点
 */
public class DirNode extends GraphNode {
    public DirNode(RoadLink wrapedLink) {
        super(wrapedLink);
    }

    public void AddChildNode(int inLinkDir, int nextNodeId)
    {
        if(inLinkDir>0){
            this.sxNodeList.add(nextNodeId);
        }else {
            this.nxNodeList.add(nextNodeId);
        }
    }

    @Override
    public void clear() {
        super.clear();
        this.nxNodeList.clear();
    }

    /**
     * The new node shares the wrapped link and gets copies of both child lists; dfnCode, state and
     * tag start at their defaults.
     */
    public DirNode originClone()
    {
        DirNode aNode = new DirNode(this.wrapedLink);
        for(int nodeId:this.sxNodeList){
            aNode.sxNodeList.add(nodeId);
        }
        for(int nodeId:this.nxNodeList){
            aNode.nxNodeList.add(nodeId);
        }
        return aNode;
    }

    public IntArrayList nxNodeList = new IntArrayList();
}
