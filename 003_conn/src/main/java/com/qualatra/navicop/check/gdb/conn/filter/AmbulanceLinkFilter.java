package com.qualatra.navicop.check.gdb.conn.filter;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Conn;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

/**
 * description:急救车道过滤器，用以过滤步行或者急救车道
 */

public class AmbulanceLinkFilter extends ConnFilter {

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
		// The direction and conn are ignored; a link is rejected only if it is in the set.
		return !amLinkSet.contains(linkPid);
	}

	/**
	 * 添加路段用以急救车道指定路段判断
	 *
	 * @param linkpid
	 *            路段PID
	 */
	public void AddLink(int linkpid) {
		amLinkSet.add(linkpid);
	}

	/**
	 * 清空之前的准备数据
	 */
	@Override
	public void clear() {
		// Clearing also marks the filter as not ready, so the caller must refill it.
		setReady(false);
		amLinkSet.clear();
	}

	/**
	 * 得到急救车道数目
	 *
	 * @return 急救车道数目
	 */
	public int getCount() {
		return amLinkSet.size();
	}

	/**
	 * 得到过滤器描述
	 * @return 过滤器类型描述
	 */
	@Override
	public String getFilterDesc() {
		return "步行或急救车道";
	}

	/**
	 * 急救车道列表
	 */
	private IntOpenHashSet amLinkSet = new IntOpenHashSet();
}
