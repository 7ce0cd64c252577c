package com.qualatra.navicop.check.gdb.conn.filter;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Conn;
import com.qualatra.navicop.check.gdb.conn.graph.GraphNode;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * @Description: 路口交限过滤
 * @Dependencies: 无
 */
public class CrossTrafficLimitFilter extends ConnFilter {

	/**
	 * 判断路段inNode/outNode的组合是否允许通过
	 *
	 * @param inNode
	 *            入线路段
	 * @param outNode
	 *            出线路段
	 * @return boolean true：路段可以通过，false：路段不能通过
	 */
	@Override
	public boolean isValidPath(GraphNode inNode, GraphNode outNode, Conn conn) {
		// A missing link on either side counts as impassable.
		if (inNode == null || outNode == null) {
			return false;
		} else {
			String strFind = buildCrossMark(inNode.wrapedLink.linkPid, outNode.wrapedLink.linkPid);
			ArrayList<String> timeList = crossTraffifLimitedMap.get(strFind);
			if (timeList == null) {
				return true;
			} else {
				// A non-empty time list counts as a timed restriction, and an empty one as
				// permanent. A pair that is not in the map always passes.
				if (timeList.size() > 0) {
					return !bIncludeTimeLimited;
				} else {
					return !bIncludePermanentLimited;
				}
			}
		}
	}

	/**
	 * 根据inNode/outNode生成一个交限标识符
	 *
	 * @param inLink
	 *            :入线
	 * @param outLink
	 *            :出线
	 * @return 交限标识符
	 */
	private String buildCrossMark(int inLink, int outLink) {
		// For example, links 12 and 34 give the key "12-34"; the order of in and out matters.
		return inLink + "-" + outLink;
	}

	/**
	 * 清空之前的准备数据
	 */
	@Override
	public void clear() {
		setReady(false);
		crossTraffifLimitedMap.clear();
	}

	/**
	 * 添加路段inNode/outNode的组合
	 *
	 * @param timeList
	 *            交限信息列表
	 * @param inLink
	 *            :入线
	 * @param outLink
	 *            :出线
	 */
	public void addItem(int inLink, int outLink, ArrayList<String> timeList) {
		String strFind = buildCrossMark(inLink, outLink);

		// Adding the same pair again replaces its time list.
		crossTraffifLimitedMap.put(strFind, timeList);
	}

	/**
	 * 得到待过滤交限数目
	 *
	 * @return 待过滤交限数目
	 */
	public int getCount() {
		return crossTraffifLimitedMap.size();
	}

	/**
	 * 设置是否将时间交限包括在内
	 * @param bInclude :true:包括时间交限; false:不包括时间交限
     */
	public void setIncludeTimeLimited(boolean bInclude) {
		bIncludeTimeLimited = bInclude;
	}

	/**
	 * 设置是否将永久交限包括在内
	 * @param bInclude :true:包括永久交限; false:不包括永久交限
	 */
	public void setIncludePermanentLimited(boolean bInclude) {
		bIncludePermanentLimited = bInclude;
	}

	/**
	 * 得到过滤器描述
	 * @return 过滤器描述文本，交限
	 */
	@Override
	public String getFilterDesc() {
		return "路口交限";
	}

	private HashMap<String, ArrayList<String>> crossTraffifLimitedMap = new HashMap<>();

	boolean bIncludeTimeLimited = true;
	boolean bIncludePermanentLimited = true;
}
