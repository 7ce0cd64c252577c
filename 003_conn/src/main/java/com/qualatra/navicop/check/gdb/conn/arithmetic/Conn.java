/*
 * Base for connectivity checks over a RoadGraph: a subclass's ccSearch fills ccList with Scc
 * components, and the other methods read, prune or report them. The graph must be set through
 * setGraph before searching, and a ConnFilter is optional, read by subclasses through connFilter.
 * The main component is the one with the most link ids; eraseOuterNodeScc, toString and analyseScc
 * all skip it. The search reads isToStop, so stop() ends it early, and reset clears the results,
 * the filter and the stop flag together.
 */
package com.qualatra.navicop.check.gdb.conn.arithmetic;

import com.qualatra.navicop.check.gdb.conn.filter.ConnFilter;
import com.qualatra.navicop.check.gdb.conn.graph.GraphNode;
import com.qualatra.navicop.check.gdb.conn.graph.RoadGraph;

import java.util.ArrayList;

/**
 * description:根据联通算法基类
 */

public abstract class Conn {
	public abstract void ccSearch();

	public void setGraph(RoadGraph graphArg) {
		graph = graphArg;
	}

	/**
	 * 得到此联通算法所使用的路网图
	 *
	 * @return 此联通算法所使用的路网图
	 */
	RoadGraph getGraph() {
		return graph;
	}

	/**
	 * 设置联通过滤器
	 */
	public void setConnFilter(ConnFilter cnnFilter) {
		connFilter = cnnFilter;
	}

	/**
	 * @return 得到联通过滤器
	 */
	ConnFilter getConnFilter() {
		return connFilter;
	}

	/**
	 * 清空检查结果
	 */
	public void clear() {
		// Each set is emptied before the list is dropped, so any Scc a caller still holds from
		// getCheckResult is emptied too, since that method returns this same list.
		for (Scc c : ccList) {
			if (c.sccSet != null) {
				c.sccSet.clear();
			}
		}

		ccList.clear();

		// 清空留下来的引用
		System.gc();
	}

	/**
	 * 重置联通算法
	 */
	public void reset() {
		clear();
		connFilter = null;
		isToStop = false;
	}

	/**
	 * 外部要求停止
	 *
	 * @return true需要停止，false不要求停止
	 */
	public boolean wantStop() {
		return isToStop;
	}

	/**
	 * 要求停止检查
	 */
	public void stop() {
		isToStop = true;
	}

	/**
	 * 通过路段ID得到相应节点
	 *
	 * @param nodeId
	 *            :路段ID
	 * @return :GraphNode
	 */
	public GraphNode getNode(int nodeId) {
		if (graph == null) {
			return null;
		} else {
			return graph.getNodeById(nodeId);
		}
	}

	/**
	 * 得到计算得到的连通分量数目
	 *
	 * @return 连通分量数目
	 */
	public int getCcCount() {
		int nCount = 0;
		for (Scc c : ccList) {
			// Components emptied by eraseOuterNodeScc stay in the list, so only non-empty sets are
			// counted.
			if (c.sccSet.size() > 0) {
				nCount++;
			}
		}

		return nCount;
	}

	/**
	 * 得到主分量ID
	 * 
	 * @return 主分量索引
	 */
	protected int getMainSccIndex() {

		int nMaxRec = 0;
		int nIndex = -1;
		// Strict less-than keeps the first of equally sized components. Example: sizes {3,5,5}
		// give index 1. The result is -1 when the list is empty or every set is empty.
		for (int i = 0; i < ccList.size(); i++) {
			if (nMaxRec < ccList.get(i).sccSet.size()) {
				nMaxRec = ccList.get(i).sccSet.size();
				nIndex = i;
			}
		}

		return nIndex;

	}

	/**
	 * 从所有的独立路网中删除包括外网挂接点的独立路网
	 */
	protected void eraseOuterNodeScc() {
		GraphNode node = graph.getOuterNode();

		if (node == null) {
			return;
		}

		// Components hold link ids, so the outer node is matched by its wrapped link's linkPid.
		int nodeId = node.wrapedLink.linkPid;
		int nMainSccIndex = getMainSccIndex();

		for (int i = 0; i < ccList.size(); i++) {
			// The main component keeps the outer node. Other components that contain it are
			// emptied in place rather than removed, so indexes stay stable.
			if (i != nMainSccIndex) {
				if (ccList.get(i).sccSet.contains(nodeId)) {
					ccList.get(i).sccSet.clear();
				}
			}
		}
	}

	/**
	 * 得到联通分量列表(完整列表，包括主路网)
	 *
	 * @return 联通分量列表
	 */
	public ArrayList<Scc> getCheckResult() {
		return ccList;
	}

	/**
	 * 得到计算结果的文本表示(不包括主路网)
	 *
	 * @return 结果的文本信息
	 */
	@Override
	public String toString() {
		if (ccList.size() == 0) {
			return "no scc found!";
		}

		int nMaxRec = getMainSccIndex();

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ccList.size(); i++) {
			if (i != nMaxRec) {
				if (ccList.get(i).sccSet.size() > 0) {
					sb.append(ccList.get(i).sccSet.toString());
					sb.append('\n');
				}
			}
		}

		return sb.toString();
	}

	public void analyseScc(SccAnalyst analyst) {
		int nMainSccIndex = getMainSccIndex();

		for (int i = 0; i < ccList.size(); i++) {
			if (i != nMainSccIndex) {
				if (ccList.get(i).sccSet.size() != 0) {
					analyst.analyseScc(ccList.get(i).sccSet);
				}
			}
		}
	}

	/**
	 * 路网图
	 */
	protected RoadGraph graph = null;

	/**
	 * 联通过滤器
	 */
	protected ConnFilter connFilter = null;

	/**
	 * 存储的联通分量列表
	 */
	protected ArrayList<Scc> ccList = new ArrayList<Scc>();

	/**
	 * 停止标志
	 */
	protected boolean isToStop = false;

}
