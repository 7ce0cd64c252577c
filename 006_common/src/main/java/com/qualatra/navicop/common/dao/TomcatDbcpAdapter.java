/*
 * An adapter backed by a tomcat-jdbc pool. Pool settings collect in a PoolProperties object
 * through the setters. The first getDataSource builds the pool from them plus the inherited
 * connection settings. Later calls reuse that pool and register it again, and close shuts it down,
 * so the next getDataSource builds a fresh one.
 */
package com.qualatra.navicop.common.dao;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;
import javax.sql.PooledConnection;

import org.apache.log4j.Logger;
import org.apache.tomcat.jdbc.pool.PoolProperties;

/**
 * tomcat-jdbc连接池数据源
 */
public class TomcatDbcpAdapter extends JdbcAdapter {
	/**
	 * The setters write here directly, so they affect a pool only if they are called before
	 * getDataSource builds it.
	 */
	private final PoolProperties props = new PoolProperties();

	private org.apache.tomcat.jdbc.pool.DataSource pool = null;

	public TomcatDbcpAdapter(String name, DBTYPE type) {
		super(name, type);
	}

	@Override
	public DataSource getDataSource() {
		if (pool == null) {
			props.setDriverClassName(getDriveClassName());
			props.setUrl(getUrl());
			props.setUsername(getUserName());
			props.setPassword(getPasswd());
			// Borrowed connections are tested only if a validation query was set before this
			// point.
			props.setTestOnBorrow(props.getValidationQuery() != null);
			// Connections do not auto-commit, since the callers commit; work left open when a
			// connection is returned is committed, as a database session's is when it ends.
			props.setDefaultAutoCommit(Boolean.FALSE);
			props.setCommitOnReturn(true);
			pool = new org.apache.tomcat.jdbc.pool.DataSource(props);
			try {
				// createPool opens the pool now, so a bad URL or login fails here. On failure the
				// half-built pool is closed, nothing is registered and null is returned.
				pool.createPool();
			} catch (SQLException e) {
				Logger.getLogger(TomcatDbcpAdapter.class).error("Failed to create connection pool", e);
				pool.close(true);
				pool = null;
				return null;
			}
		}
		DataSourceMgr.getInstance().register(this, pool);
		return pool;
	}

	/**
	 * 池化连接取其物理连接
	 */
	@Override
	public Connection getInnerConnection(Connection conn) throws SQLException {
		// A tomcat-jdbc proxy implements javax.sql.PooledConnection, whose getConnection gives the
		// underlying physical connection.
		if (conn instanceof PooledConnection)
			return ((PooledConnection) conn).getConnection();
		return conn;
	}

	@Override
	protected void close() {
		if (pool != null) {
			// close(true) also closes connections that are currently borrowed.
			pool.close(true);
			pool = null;
		}
	}

	public void setValidationSql(String sql) {
		props.setValidationQuery(sql);
	}

	public void setInitialSize(int size) {
		props.setInitialSize(size);
	}

	public void setMaxActive(int maxActive) {
		props.setMaxActive(maxActive);
	}

	public void setMaxIdle(int maxIdle) {
		props.setMaxIdle(maxIdle);
	}

	public void setMinIdle(int minIdle) {
		props.setMinIdle(minIdle);
	}

	public void setMaxWaitMiliSecond(int maxWait) {
		props.setMaxWait(maxWait);
	}

	public void setValidationInterval(int interval) {
		props.setValidationInterval(interval);
	}
}
