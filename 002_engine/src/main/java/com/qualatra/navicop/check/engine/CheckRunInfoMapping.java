/*
 * Buffers INFO and ERROR run messages for one task in a concurrent queue, writes them as a batch
 * through the NAVI_LOG.LOG_MSG procedure, and updates the task's status row. initial must succeed
 * first, because it opens the one connection that flush and updateCheckStatus use until release
 * closes it and empties the queue. Messages stay only in memory until commit is called.
 */
package com.qualatra.navicop.check.engine;

import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.dao.ProcedureBuilder;
import com.qualatra.navicop.common.dao.QueryRunner;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * @ClassName: CheckRunInfoMapping
 * @Description: 将运行信息输出到数据库
 *               运行信息是检查运行结果的日志，用于记录检查运行的成败以及事务提交的结果
 */
public class CheckRunInfoMapping extends ObjectRelationalMapping {

	private ConcurrentLinkedQueue<InfoItem> runInfos = new ConcurrentLinkedQueue<InfoItem>();
	private String taskName = null;
	private Connection conn = null;

	/**
	 * Returns false when no connection can be obtained.
	 */
	public boolean initial(String taskName, String dataSouceName) {
		setTaskName(taskName);
		setSourceName(dataSouceName);
		conn = getConnection();
		return conn != null;
	}

	/**
	 * 
	 * @Title: release
	 * @Description: 释放信息
	 */
	public void release() {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException se) {
			}
		}
		runInfos.clear();
	}

	/**
	 * 
	 * @Title: Info
	 * @Description: 记录普通信息
	 */
	public void Info(String msg) {
		outLog("INFO",msg);

	}

	/**
	 * 
	 * @Title: error
	 * @Description: 记录错误信息
	 */

	public void error(String msg) {
		outLog("ERROR",msg);
	}

	/**
	 * 
	 * @Title: outLog
	 * @Description: 输出信息
	 */
	protected void outLog(String type,String msg) {
		// Each item is stamped with its creation time and tagged with a fixed module name, so the
		// stored time is when it was queued, not when it was written.
		runInfos.offer(new InfoItem(this.taskName, type, msg,"COP_JAVA_CHECK"));
	
	}

	 
	/**
	 * 
	 * @Title: commit
	 * @Description: 提交修改
	 */
	public boolean commit() {
		return flush();
	}

	/**
	 * 
	 * @Title: flush
	 * @Description: 将日志写入数据库
	 */
	private boolean flush() {
		// An empty queue returns true without touching the database.
		if (runInfos.isEmpty())
			return true;
		boolean result = false;
		String sql = "call NAVI_LOG.LOG_MSG(?,?,?,?,?)";
		try {
			QueryRunner runner = new QueryRunner();
			Object[] builderParams = new Object[] { runInfos };
			result = runner.procedureBatchExecute(conn, sql, builderParams,
					new ProcedureBuilder() {
						@Override
						public void build(CallableStatement procStmt,
								Object[] handerParams) throws SQLException {
							ConcurrentLinkedQueue<InfoItem> runInfos = (ConcurrentLinkedQueue<InfoItem>) handerParams[0];

							for (InfoItem item : runInfos) {
								procStmt.setString(1, item.taskName);
								procStmt.setString(2, item.type);
								// Message text over 1000 characters is cut to its first 1000; the
								// five parameters are task, level, message, module and time.
								if (item.msg.length() > 1000) {
									procStmt.setString(3, item.msg.substring(0,
											1000));
								} else {
									procStmt.setString(3, item.msg);
								}
								procStmt.setString(4, item.module);
								procStmt.setTimestamp(5, item.logtime);
								procStmt.addBatch();
							}
							// The queue is emptied inside the builder once all items are batched,
							// before the batch result is known.
							runInfos.clear();
						}

					});
			// The batch is committed explicitly on the held connection; an SQLException is printed
			// and yields false.
			conn.commit();
			return result;
		} catch (SQLException se) {
			se.printStackTrace();
			return false;
		}

	}

	class InfoItem {
		public InfoItem(String taskName, String type, String msg,String module) {
			this.msg = msg;
			this.taskName=taskName;
			this.type=type;
			this.module=module;
		}

		String msg;
		String taskName;
		String type;
		String module;
		Timestamp logtime = new Timestamp(new Date().getTime());
	}

	/**
	 * @return the taskName
	 */
	public String getTaskName() {
		return taskName;
	}

	/**
	 * @param taskName
	 *            the taskName to set
	 */
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	/**
	 * 
	 * @Title: updateCheckStatus
	 * @Description: 更新检查状态
	 */
	public boolean updateCheckStatus(String status, String msg) {
		try {
			String strSql = "UPDATE NAVI$TASK t SET t.status=?, t.message=? ,t.end_time=SYSDATE  WHERE T.TASK_NAME=?";
			QueryRunner runner = new QueryRunner();
			String info=msg;
			// The message is cut to 1500 characters, the end time is set by the database's
			// SYSDATE, and the row is matched by taskName.
			if(info!=null&&info.length()>1500)
				info=info.substring(0, 1500);
			Object[] params = new Object[] { status, info, taskName };
			runner.update(conn, strSql, params);
			return true;
		} catch (SQLException se) {
			loger.error("Navi$task表中task状态更新失败", se);
			return false;
		}
	}

}
