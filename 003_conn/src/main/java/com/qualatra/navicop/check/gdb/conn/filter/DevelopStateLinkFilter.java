/*
 * Singleton filter that rejects links whose development state is 2, finding the link by id through
 * the Conn's graph. A null Conn, a missing node or a missing wrapped link also counts as a
 * rejection, so a link absent from the graph never passes.
 */
package com.qualatra.navicop.check.gdb.conn.filter;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Conn;
import com.qualatra.navicop.check.gdb.conn.graph.GraphNode;
import com.qualatra.navicop.check.gdb.conn.graph.RoadLink;

/**
 * description: 开发状态过滤器类
 */

public class DevelopStateLinkFilter extends ConnFilter {

	/**
	 * The constructor is private, so the static instance is the only one. It is ready at once
	 * because it needs no prepared data.
	 */
	private DevelopStateLinkFilter() {
		setReady(true);
	}

	/**
	 * 判断Link(linkID)是否允许通过
	 *
	 * @param nLinkPid
	 *            路段id
	 * @param nDirMask
	 *            路段方向
	 * @param pConn
	 *            已检查的路网处理类
	 * @return true：路段可以通过，false：路段不能通过
	 */
	@Override
	public boolean isValidLink(int nLinkPid, int nDirMask, Conn pConn) {
		if (pConn == null) {
			return false;
		}

		// The direction mask is not used; only the link's own state matters.
		GraphNode node = pConn.getNode(nLinkPid);
		if (node == null) {
			return false;
		}

		RoadLink link = node.wrapedLink;
		if (link == null) {
			return false;
		} else {
			// 开发状态为2（未验证）的路段被认为是联通无效的路段
			if (link.devState == 2) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * 得到此过滤器的单例
	 *
	 * @return DevelopStateLinkFilter 的单实例
	 */
	public static DevelopStateLinkFilter getInstance() {
		return devStateLinkFilter;
	}

	/**
	 * 得到过滤器描述
	 * @return 单连通类型描述
	 */
	@Override
	public String getFilterDesc() {
		return "开发状态为未验证";
	}

	static DevelopStateLinkFilter devStateLinkFilter = new DevelopStateLinkFilter();
}
