/*
 * A singleton that, for each thread, lists the connections the thread opened while recording was
 * switched on. Another thread can then close them all. enableResigter(thread, true) must come
 * first, because register ignores threads without a list. Switching recording off drops the list
 * without closing its connections.
 */
package com.qualatra.navicop.common.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 线程的数据库会话登记：登记开启期间，线程经ObjectRelationalMapping取得的连接被记录，
 * 规则被取消时可结束这些会话
 */
public class JdbcSessionMgr {
	private static final JdbcSessionMgr instance = new JdbcSessionMgr();

	private final Map<Thread, List<Connection>> sessions = new ConcurrentHashMap<Thread, List<Connection>>();

	private JdbcSessionMgr() {
	}

	public static JdbcSessionMgr getInstance() {
		return instance;
	}

	/**
	 * 开启或关闭线程的会话登记；关闭时清除其记录
	 */
	public void enableResigter(Thread td, boolean on) {
		if (td == null)
			return;
		// putIfAbsent keeps an existing list, so enabling twice keeps the connections recorded
		// earlier.
		if (on)
			sessions.putIfAbsent(td, new ArrayList<Connection>());
		else
			sessions.remove(td);
	}

	/**
	 * 当前线程登记开启时记录其连接
	 */
	public void register(Connection conn) {
		List<Connection> list = sessions.get(Thread.currentThread());
		if (list != null) {
			// Each list is locked both when adding and when killing, because killSessionsOfThread
			// may run on a different thread from the one adding.
			synchronized (list) {
				list.add(conn);
			}
		}
	}

	/**
	 * 结束线程登记的所有会话
	 */
	public void killSessionsOfThread(Thread td) throws SQLException {
		List<Connection> list = td == null ? null : sessions.get(td);
		if (list == null)
			return;
		synchronized (list) {
			for (Connection conn : list) {
				// Connections that are already closed are skipped. The list is emptied afterwards,
				// so a later call does not revisit them.
				if (!conn.isClosed())
					conn.close();
			}
			list.clear();
		}
	}
}
