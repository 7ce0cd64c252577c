/*
 * Accepts a link only when its functional level is among the levels added with AddFcLevel, so with
 * no levels added every link is rejected. The link is found through the Conn's graph, and a null
 * Conn, node or link also rejects. The direction argument is not used.
 */
package com.qualatra.navicop.check.gdb.conn.filter;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Conn;
import com.qualatra.navicop.check.gdb.conn.graph.GraphNode;
import com.qualatra.navicop.check.gdb.conn.graph.RoadLink;

import it.unimi.dsi.fastutil.bytes.ByteOpenHashSet;

/**
 * description:功能等级过滤器
 */

public class FcLevelFilter extends ConnFilter {
	public FcLevelFilter() {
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

		GraphNode node = pConn.getNode(nLinkPid);
		if (node == null) {
			return false;
		}

		RoadLink link = node.wrapedLink;
		if (link == null) {
			return false;
		} else {
			// Example: with levels 1 and 2 added, a link of level 3 is rejected and one of level 2
			// passes.
			return this.fcSet.contains(link.linkFcLevel);
		}
	}

	/**
	 * 添加路段用以功能等级过滤
	 *
	 * @param nFc：功能等级过滤
	 */
	public void AddFcLevel(byte nFc) {
		fcSet.add(nFc);
	}

	/**
	 * 从所有准备的数据删除之前准备的数据
	 */
	@Override
	public void clear() {
		// Only the level set is emptied; the ready flag keeps the value the constructor set.
		fcSet.clear();
	}

	/**
	 * 得到功能等级列表的文本表示
	 * @return 功能等级列表文本
	 */
	@Override
	public String toString() {
		return fcSet.toString();
	}

	/**
	 * 功能等级列表
	 */
	ByteOpenHashSet fcSet = new ByteOpenHashSet();
}
