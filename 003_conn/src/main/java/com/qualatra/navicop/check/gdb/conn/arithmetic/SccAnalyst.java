/*
 * Callback that Conn.analyseScc calls once for each non-empty component other than the largest,
 * passing its set of link ids.
 */
package com.qualatra.navicop.check.gdb.conn.arithmetic;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

/**
 * description:连通分量分析类
 */

/*
 * 对连通分量进行进一步分析。 子类需要继承此类，并实现analyseScc方法。
 */
public abstract class SccAnalyst {
	abstract public void analyseScc(IntOpenHashSet nodeSet);
}
