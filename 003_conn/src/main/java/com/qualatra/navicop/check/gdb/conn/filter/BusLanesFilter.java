package com.qualatra.navicop.check.gdb.conn.filter;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Conn;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

/**
 *
 * @Description: 公交专用道过滤
 * @Dependencies: 无
 */
public class BusLanesFilter extends ConnFilter {

	/**
	 * 判断Link(linkID)是否允许通过
	 *
	 * @param linkPid
	 *            路段id
	 * @param nDirMask
	 *            路段方向
	 * @param conn
	 *            已检查的路网处理类
	 * @return boolean true：路段可以通过，false：路段不能通过
	 */
	@Override
	public boolean isValidLink(int linkPid, int nDirMask, Conn conn) {
		// Only membership decides; the direction mask and conn are not used.
		if (appInfoLinks.contains(linkPid)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 得到过滤器描述 公交专用车道
	 * 
	 * @return 过滤器类型描述
	 */
	@Override
	public String getFilterDesc() {
		return "公交专用道";
	}

	/**
	 * 添加路段用以 公交专用车道指定路段判断
	 *
	 * @param linkpid
	 *            路段PID
	 */
	public void AddLink(int linkpid) {
		appInfoLinks.add(linkpid);
	}

	/**
	 * 清空之前的准备数据
	 */
	@Override
	public void clear() {
		// Clearing resets the ready flag along with the link set.
		setReady(false);
		appInfoLinks.clear();
	}

	/**
	 * 得到公交专用车道数目
	 *
	 * @return 公交专用车道数目
	 */
	public int getCount() {
		return appInfoLinks.size();
	}

	/**
	 * 存储被检查关系
	 */
	IntOpenHashSet appInfoLinks = new IntOpenHashSet();
}
