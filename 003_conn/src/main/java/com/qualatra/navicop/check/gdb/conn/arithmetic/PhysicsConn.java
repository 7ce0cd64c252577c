/*
 * Finds connected components of the road graph by depth-first search. ccSearch takes the graph's
 * unvisited nodes one at a time, and ccDfsFind collects each valid node reachable through
 * sxNodeList. Each group becomes an Scc of link ids. A node's state goes from 0 to 1 to 2, and
 * only nodes in state 0 are entered, so none is collected twice. Nodes the filter rejects get
 * bValid false and are left out. After the loop, components other than the largest that hold the
 * outer node are emptied.
 */
package com.qualatra.navicop.check.gdb.conn.arithmetic;

import com.qualatra.navicop.check.gdb.conn.graph.GraphNode;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.Iterator;
import java.util.Stack;

import org.apache.log4j.Logger;

public class PhysicsConn extends Conn {

	/**
	 * DFS联通检查
	 * @param node 起始搜索路段
	 * @param ccSubList 收集搜索到的路段
	 */
	private void ccDfsFind(GraphNode node, Stack<GraphNode> ccSubList) {
		//如果后台要求停止
		if (wantStop()) {
			return;
		}
		if(node == null || !node.bValid){
			return;
		}
		//将路段状态设置为正在搜索
		node.state = 1;

		//如果设置了联通过滤器,则根据过滤器，对没有进行联通检查的路段进行预判断，
		if (connFilter != null && !graph.isOuterNode(node)) {
			// A link is kept only if the filter accepts it for both direction values 1 and -1, and
			// the outer node is never filtered. A rejected node still gets state 2, so it is not
			// searched again.
			if (!connFilter.isValidLink(node.wrapedLink.linkPid, 1, this)
					|| !connFilter.isValidLink(node.wrapedLink.linkPid, -1, this)) {
				node.bValid = false;
				node.state = 2;
				return;
			}
		}

		//将路段状态设置为搜索结束
		node.state = 2;
		//添加路段到连通分量
		ccSubList.add(node);

		//遍历所有和"node"有几何尾头关系的路段
		GraphNode gNode = null;
		for (int n : node.sxNodeList) {
			if (wantStop()) {
				logger.info("响应用户请求,搜索终止");
				return;
			}

			gNode = graph.getNodeById(n);
			if (gNode == null) {
				continue;
			}

			// 只继续搜索尚未访问的路段
			if (gNode.state == 0) {
				ccDfsFind(gNode, ccSubList);
			}
		}
	}

	/**
	 * DFS联通检查
	 */
	@Override
	public void ccSearch() {
		clear();
		Stack<GraphNode> ccSubList = null;
		GraphNode node = graph.getFirstUnvisitedNode();
		String sccDesc = "孤立网";

		while (node != null) {
			//如果后台要求停止检查
			if (wantStop()) {
				// Partial results are dropped when a stop is requested.
				clear();
				return;
			}

			ccSubList = new Stack<GraphNode>();
			// 递归检查连通性
			ccDfsFind(node, ccSubList);

			if(connFilter != null){
				// A rejected group is skipped, but its nodes stay visited, so they do not appear
				// in later components.
				if(!connFilter.isValidConnGraph(ccSubList)){
					node = graph.getNextUnvisitedNode();
					continue;
				}
			}
			// 将连通图转为连通分量
			IntOpenHashSet ccLinkSet = new IntOpenHashSet();
			Iterator<GraphNode> iter = ccSubList.iterator();
			while (iter.hasNext()) {
				ccLinkSet.add(iter.next().wrapedLink.linkPid);
			}
			ccList.add(new Scc(ccLinkSet, sccDesc));
			// 得到下个结点,并重复上述操作
			node = graph.getNextUnvisitedNode();
		}

		eraseOuterNodeScc();
	}

	Logger logger = Logger.getLogger(PhysicsConn.class);
}
