/*
 * Runs SQL on a connection the caller supplies. Each method prepares a statement, binds parameters
 * by position with setObject and executes it. It closes the statement and any result set through
 * try-with-resources, and leaves commit and close of the connection to the caller. The query
 * variants pass the open result set to a handler, which has to finish reading before it returns.
 * The procedure variants let a ProcedureBuilder bind parameters and a ProcedureHandler read
 * outputs. A null connection fails with SQLException before any statement is prepared.
 */
package com.qualatra.navicop.common.dao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * 数据库访问：查询、更新、批处理与存储过程调用，参数按顺序绑定。
 * 语句和结果集在此关闭，连接由调用者关闭和提交。
 */
public class QueryRunner {

	/**
	 * 执行查询，结果集交给handler处理
	 */
	public void query(Connection conn, String sql, int fetchSize, Object[] handlerParams,
			ResultSetHandlerExt handler, Object... params) throws SQLException {
		// The result set closes first and then the statement, even when the handler throws.
		try (PreparedStatement stmt = prepare(conn, sql, fetchSize, params); ResultSet rs = stmt.executeQuery()) {
			handler.handle(rs, handlerParams);
		}
	}

	public <T> T query(Connection conn, String sql, int fetchSize, ResultSetHandler<T> rsh, Object... params)
			throws SQLException {
		try (PreparedStatement stmt = prepare(conn, sql, fetchSize, params); ResultSet rs = stmt.executeQuery()) {
			return rsh.handle(rs);
		}
	}

	/**
	 * 首行首列的整数值，无结果时为null
	 */
	public Integer queryForInt(Connection conn, String sql, Object... params) throws SQLException {
		try (PreparedStatement stmt = prepare(conn, sql, 0, params); ResultSet rs = stmt.executeQuery()) {
			// Only the first row is read. A SQL NULL there comes back as 0, because getInt returns
			// 0 for NULL.
			return rs.next() ? Integer.valueOf(rs.getInt(1)) : null;
		}
	}

	/**
	 * 首行首列的字符串值，无结果时为null
	 */
	public String queryForString(Connection conn, String sql, Object... params) throws SQLException {
		try (PreparedStatement stmt = prepare(conn, sql, 0, params); ResultSet rs = stmt.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * 执行更新，不提交
	 */
	public int update(Connection conn, String sql, Object... params) throws SQLException {
		try (PreparedStatement stmt = prepare(conn, sql, 0, params)) {
			return stmt.executeUpdate();
		}
	}

	/**
	 * 批量执行，每行参数一个批次
	 */
	public int[] batch(Connection conn, String sql, Object[][] params) throws SQLException {
		try (PreparedStatement stmt = checked(conn).prepareStatement(sql)) {
			// Each row's values bind to the placeholders in order and become one batch entry.
			// Example: two rows of two values each give two entries and a result array of length
			// 2.
			for (Object[] row : params) {
				fillStatement(stmt, row);
				stmt.addBatch();
			}
			return stmt.executeBatch();
		}
	}

	/**
	 * 调用只有输入参数的存储过程
	 */
	public void procedureExecute(Connection conn, String sql, Object... params) throws SQLException {
		try (CallableStatement cs = checked(conn).prepareCall(sql)) {
			fillStatement(cs, params);
			cs.execute();
		}
	}

	/**
	 * 调用存储过程：builder设置参数并注册输出参数，执行后handler读取输出参数
	 */
	public void procedureExecute(Connection conn, String sql, Object[] builderParams, ProcedureBuilder builder,
			Object[] handlerParams, ProcedureHandler handler) throws SQLException {
		try (CallableStatement cs = checked(conn).prepareCall(sql)) {
			// The builder runs before execute and the handler runs after it, on the same open
			// statement, so outputs are read before it closes.
			builder.build(cs, builderParams);
			cs.execute();
			handler.handle(cs, handlerParams);
		}
	}

	/**
	 * 批量调用存储过程：builder逐行设置参数并addBatch
	 */
	public boolean procedureBatchExecute(Connection conn, String sql, Object[] builderParams, ProcedureBuilder builder)
			throws SQLException {
		try (CallableStatement cs = checked(conn).prepareCall(sql)) {
			builder.build(cs, builderParams);
			// The builder is expected to have called addBatch for each row. True is returned
			// whenever executeBatch does not throw.
			cs.executeBatch();
			return true;
		}
	}

	/** A null connection is refused with an SQLException, as commons-dbutils' QueryRunner does. */
	private static Connection checked(Connection conn) throws SQLException {
		if (conn == null)
			throw new SQLException("Null connection");
		return conn;
	}

	private static void fillStatement(PreparedStatement stmt, Object... params) throws SQLException {
		// A null params array binds nothing. Placeholders are 1-based, so params[0] fills the
		// first.
		for (int i = 0; params != null && i < params.length; i++)
			stmt.setObject(i + 1, params[i]);
	}

	private PreparedStatement prepare(Connection conn, String sql, int fetchSize, Object... params)
			throws SQLException {
		PreparedStatement stmt = checked(conn).prepareStatement(sql);
		try {
			// A fetch size of 0 or less leaves the driver's default in place.
			if (fetchSize > 0)
				stmt.setFetchSize(fetchSize);
			fillStatement(stmt, params);
			return stmt;
		} catch (SQLException e) {
			// If setup fails, the statement is closed here, because the caller's
			// try-with-resources never receives it.
			stmt.close();
			throw e;
		}
	}
}
