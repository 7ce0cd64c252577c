/*
 * Combines registered filters into one. Each check runs them in registration order and fails at
 * the first filter that rejects, so the result is the AND of all of them. On a link or path
 * rejection it records that filter's description plus the ids in brackets, and getFilterDesc
 * returns this text until the next rejection or clear. Filters are looked up and removed by class
 * name.
 */
package com.qualatra.navicop.check.gdb.conn.filter;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Conn;
import com.qualatra.navicop.check.gdb.conn.graph.GraphNode;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Stack;

/**
 * description:联通判断过滤器
 */

public class ConnJudgerFilter extends ConnFilter {

	@Override
	public boolean isValidPath(GraphNode inNode, GraphNode outNode, Conn conn) {
		String limitDesc = "";
		for (ConnFilter filter : filterList) {
			if (!filter.isValidPath(inNode, outNode, conn)) {
				limitDesc = filter.getFilterDesc();
				if (!limitDesc.isEmpty()) {
					// Example: a rejecting filter described as X, with in link 10 and out link 20,
					// gives "X[10:20]". An empty description leaves filterDesc empty.
					filterDesc = limitDesc + "[" + inNode.wrapedLink.linkPid + ":" + outNode.wrapedLink.linkPid + "]";
				} else {
					filterDesc = "";
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * 判断Link(linkID)是否允许通过
	 *
	 * @param linkPid
	 *            路段id
	 * @param linkDir
	 *            路段方向
	 * @param conn
	 *            已检查的路网处理类
	 * @return true：路段可以通过，false：路段不能通过
	 */
	@Override
	public boolean isValidLink(int linkPid, int linkDir, Conn conn) {
		String limitDesc = "";
		for (ConnFilter filter : filterList) {
			// The same linkDir goes to each filter, so direction-aware filters see the caller's
			// value unchanged.
			if (!filter.isValidLink(linkPid, linkDir, conn)) {
				limitDesc = filter.getFilterDesc();
				if (!limitDesc.isEmpty()) {
					filterDesc = limitDesc + "[" + linkPid + "]";
				} else {
					filterDesc = "";
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * 根据当前搜索到的图和过滤项目的集合，如果有任一项认为图是无效的。 则此图无效
	 * 
	 * @param connGraph
	 *            当前正在检查的图
	 * @return true：图有效， false：图无效
	 */
	@Override
	public boolean isValidConnGraph(Stack<GraphNode> connGraph) {
		for (ConnFilter filter : filterList) {
			// Graph rejections leave filterDesc unchanged.
			if (!filter.isValidConnGraph(connGraph)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 根据过滤器类名，得到联通过滤器对象,如果没有找到,返回null
	 * @param className 过滤器类名
	 * @return 联通过滤器对象
	 */
	public ConnFilter getFilter(String className) {
		for (ConnFilter filter : filterList) {
			// getClass().getName() is the fully qualified name. The first registered match is
			// returned, so with duplicates unRegistFilter removes one instance per call.
			if (filter.getClass().getName().equals(className)) {
				return filter;
			}
		}

		return null;
	}

	/**
	 * 删除过滤器
	 * @param className 过滤器类名
	 */
	public void unRegistFilter(String className) {
		ConnFilter filter = getFilter(className);
		if (filter != null) {
			filterList.remove(filter);
		}
	}

	/**
	 * 添加过滤器
	 *
	 * @param filter 联通过滤器
     */
	public void registFilter(ConnFilter filter) {
		filterList.add(filter);
	}

	/**
	 * 获得过滤器的个数
	 *
	 * @return 过滤器的个数
	 */
	public int getFilterCount() {
		return filterList.size();
	}

	/**
	 * 清空之前的准备数据
	 */
	@Override
	public void clear() {
		filterDesc = "";
		// Only this list and the description are emptied; the registered filters keep their own
		// data.
		filterList.clear();
	}

	/**
	 * 得到单连通对象异常描述
	 * @return 单连通对象异常描述
     */
	@Override
	public String getFilterDesc() {
		return filterDesc;
	}

	String filterDesc = "";
	// 用以检查时需要满足的几何特征检查条件集
	ObjectArrayList<ConnFilter> filterList = new ObjectArrayList<>();
}
