/*
 * Wraps one road link as a graph node that carries traversal bookkeeping (dfn and low codes,
 * state, type, tag, predecessor and a validity flag) beside a child id list. reset restores that
 * bookkeeping between traversals but keeps the link and the children; clear drops the link, tag,
 * predecessor and children. RoadGraph treats state 0 as unvisited. Equality and hashing use only
 * the wrapped link's pid.
 */
package com.qualatra.navicop.check.gdb.conn.graph;

import it.unimi.dsi.fastutil.ints.IntArrayList;

public class GraphNode
{
	public GraphNode(RoadLink wrapedLink)
	{
		this.wrapedLink = wrapedLink;
	}

	//深度优先编码
	public int getDfnCode() {
		return dfnCode;
	}

	public void setDfnCode(int dfnCode) {
		this.dfnCode = dfnCode;
	}
	//最早访问节点编码
	public int getLowCode() {
		return lowCode;
	}

	public void setLowCode(int lowCode) {
		this.lowCode = lowCode;
	}

	//重置
	public void reset()
	{
	    //将节点置为有效
	    this.bValid = true;

		this.dfnCode = 0;
		this.lowCode = 0;
		
		this.preNode = null;
		this.state = 0;
		this.type = 0;
		this.tag = null;
	}
	public void clear()
	{
		this.tag = null;
		this.wrapedLink = null;
		//全局对象,不能在这里删除
		this.preNode = null;

		this.sxNodeList.clear();
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + wrapedLink.linkPid;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// A node whose link has been cleared equals only itself.
		if (this.wrapedLink== null)
			return false;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GraphNode other = (GraphNode) obj;
		if (other.wrapedLink== null)
			return false;
		if (this.wrapedLink.linkPid != other.wrapedLink.linkPid){
			return false;
		}
		return true;
	}

	//状态标识
	public byte state = 0;
	public byte type = 0;
	public Object tag = null;

    public RoadLink wrapedLink = null;
	//剔除标识，子图点标识无效，普通点默认有效
	public boolean bValid = true;

	public int dfnCode = 0;
	public int lowCode = 0;
	public GraphNode preNode = null;
	public IntArrayList sxNodeList = new IntArrayList();
}
