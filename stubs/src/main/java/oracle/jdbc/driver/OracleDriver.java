package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for Oracle's JDBC driver class: no Oracle server can be had here, so a URL
 * jdbc:oracle:thin:@HOST:PORT:SID opens the H2 database SID in Oracle mode on the H2 TCP server
 * at HOST:PORT (see com.qualatra.navicop.stubs.StandInDatabase), with the same user and password.
 * As Oracle's driver does, closing a connection that is not in auto-commit mode commits its open
 * work. In production Oracle's own driver takes its place.
 */
public class OracleDriver implements Driver {
	private static final String PREFIX = "jdbc:oracle:thin:@";

	private final org.h2.Driver h2 = new org.h2.Driver();

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String[] parts = url.substring(PREFIX.length()).split(":");
		// Only the HOST:PORT:SID form is taken here; Oracle's driver also accepts
		// @//HOST:PORT/SERVICE URLs.
		if (parts.length != 3)
			throw new SQLException("expected " + PREFIX + "HOST:PORT:SID, got " + url);
		Connection conn = h2.connect("jdbc:h2:tcp://" + parts[0] + ":" + parts[1] + "/" + parts[2] + ";MODE=Oracle", info);
		return (Connection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					if (method.getName().equals("close") && !conn.isClosed() && !conn.getAutoCommit())
						conn.commit();
					try {
						return method.invoke(conn, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
