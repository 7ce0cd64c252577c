/*
 * Holds one component as a set of link ids, a description and an entry/exit mark. setInOutMark
 * merges marks: ENTRY and EXIT, received in either order, give INOUT, and any other new mark
 * replaces the old one. getInOutDesc turns the current mark into its text label.
 */
package com.qualatra.navicop.check.gdb.conn.arithmetic;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

/**
 * description:联通结果类
 */

public class Scc {
	/**
	 * 方向信息
	 */
	public static enum DirMark {
		ISOLATE, // 孤立网
		ENTRY, // 可进不可出
		EXIT, // 可出不可进
		INOUT, // 可进可出
	};

	/**
	 * 构造函数
	 */
	public Scc() {
		sccSet = null;
		sccDesc = "";
		inOutMark = DirMark.ISOLATE;
	}

	/**
	 * 通过属性构造函数
	 *
	 * @param aSet
	 *            独立网构成信息
	 * @param desc
	 *            独立网类型描述
	 */
	public Scc(IntOpenHashSet aSet, String desc) {
		sccSet = aSet;
		sccDesc = desc;
		inOutMark = DirMark.ISOLATE;
	}

	/**
	 * 设置进出方向信息
	 *
	 * @param mark
	 *            DirMark类型的进出方向信息
	 */
	public void setInOutMark(DirMark mark) {
		// Example: ENTRY then EXIT gives INOUT, but INOUT then ENTRY gives ENTRY, because only the
		// ENTRY/EXIT pair combines.
		if ((inOutMark == DirMark.ENTRY && mark == DirMark.EXIT)
				|| (inOutMark == DirMark.EXIT && mark == DirMark.ENTRY)) {
			inOutMark = DirMark.INOUT;
		} else {
			inOutMark = mark;
		}
	}

	/**
	 * 获取进出方向信息
	 *
	 * @return 进出方向说明信息的文本表示
	 */
	public String getInOutDesc() {
		String desc = "";
		switch (inOutMark) {
		case ISOLATE:
			desc = "孤立网";
			break;
		case ENTRY:
			desc = "可进不可出";
			break;
		case EXIT:
			desc = "可出不可进";
			break;
		case INOUT:
			desc = "可进可出";
			break;
		default:
			break;
		}

		return desc;
	}

	/**
	 * 构成独立网的路段集合id
	 */
	public IntOpenHashSet sccSet = null;

	/**
	 * 对独立网所属类型的一个描述
	 */
	public String sccDesc = "";

	/**
	 * 记录进出方向信息
	 */
	private DirMark inOutMark = DirMark.ISOLATE;

}
