/*
 * Base filter whose checks return true unless a subclass overrides them. Conn subclasses call
 * isValidLink for each link and isValidConnGraph for each component found, and isValidPath takes
 * an in/out node pair. The ready flag is only stored here: subclasses set it, and their clear
 * resets whatever data they hold.
 */
package com.qualatra.navicop.check.gdb.conn.filter;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Conn;
import com.qualatra.navicop.check.gdb.conn.graph.GraphNode;

import java.util.Stack;

/**
 * description: 联通过滤基类
 */

public abstract class ConnFilter {

	public boolean isValidPath(GraphNode inNode, GraphNode outNode, Conn conn) {
		return true;
	}

	public boolean isValidLink(int linkPid, int nDirMask, Conn conn) {
		return true;
	}

	public boolean isValidConnGraph(Stack<GraphNode> subGraph) {
		return true;
	}

	/**
	 * 清空之前的准备数据
	 */
	public void clear() {
	}

	/**
	 * 获取过滤器准备好的标志量（ready 标志量）
	 *
	 * @return 真：已经准备好；假：待初始化的
	 */
	public boolean isReady() {
		return ready;
	}

	/**
	 * 设置过滤器准备好的标志量（ready 标志量）
	 */
	public void setReady(boolean bReady) {
		ready = bReady;
	}

	/**
	 * 得到过滤器描述
	 * @return 过滤器描述
     */
	public String getFilterDesc(){return "";}

	/**
	 * ready 标志量
	 */
	private boolean ready = false;
}
