/*
 * An adapter whose data source opens a new driver connection on every request. getDataSource loads
 * the driver class, then builds and registers a new data source on each call, replacing any
 * earlier registration under the same name.
 */
package com.qualatra.navicop.common.dao;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * 非连接池数据源：每次取连接都由驱动新建
 */
public class NavJdbcAdapter extends JdbcAdapter {

	public NavJdbcAdapter(String name, DBTYPE type) {
		super(name, type);
	}

	@Override
	public DataSource getDataSource() {
		try {
			Class.forName(getDriveClassName());
		} catch (ClassNotFoundException e) {
			// If the driver class can't be loaded, the result is null and nothing is registered.
			return null;
		}
		DataSource ds = new PlainDataSource();
		DataSourceMgr.getInstance().register(this, ds);
		return ds;
	}

	/**
	 * An inner class, so every getConnection reads the enclosing adapter's current URL and
	 * credentials, including changes made after creation.
	 */
	private class PlainDataSource implements DataSource {
		private int loginTimeout = 0;

		@Override
		public Connection getConnection() throws SQLException {
			return DriverManager.getConnection(getUrl(), getUserName(), getPasswd());
		}

		@Override
		public Connection getConnection(String username, String password) throws SQLException {
			// The explicit credentials replace the adapter's, but the URL still comes from the
			// adapter.
			return DriverManager.getConnection(getUrl(), username, password);
		}

		@Override
		public PrintWriter getLogWriter() {
			return null;
		}

		@Override
		public void setLogWriter(PrintWriter out) {
		}

		@Override
		public void setLoginTimeout(int seconds) {
			// The timeout is only stored and returned by getLoginTimeout.
			loginTimeout = seconds;
		}

		@Override
		public int getLoginTimeout() {
			return loginTimeout;
		}

		@Override
		public Logger getParentLogger() throws SQLFeatureNotSupportedException {
			throw new SQLFeatureNotSupportedException();
		}

		@Override
		public <T> T unwrap(Class<T> iface) throws SQLException {
			// unwrap succeeds only for types this object itself is an instance of, such as
			// DataSource, and otherwise throws.
			if (iface.isInstance(this))
				return iface.cast(this);
			throw new SQLException("not a wrapper of " + iface);
		}

		@Override
		public boolean isWrapperFor(Class<?> iface) {
			return iface.isInstance(this);
		}
	}
}
