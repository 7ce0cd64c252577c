/*
 * An abstract holder of connection settings for a named data source of one database type.
 * Subclasses turn these settings into a DataSource and register it with DataSourceMgr. The name
 * and type are fixed at construction. The URL, user, password and driver class are set afterwards,
 * and the subclasses shown read them in getDataSource.
 */
package com.qualatra.navicop.common.dao;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * 数据源适配器：连接参数，创建后向DataSourceMgr登记
 */
public abstract class JdbcAdapter {
	public enum DBTYPE {
		ORACLE
	}

	private final String name;
	private final DBTYPE dbType;
	private String url;
	private String userName;
	private String passwd;
	private String driveClassName;

	public JdbcAdapter(String name, DBTYPE type) {
		this.name = name;
		this.dbType = type;
	}

	/**
	 * 构造oracle thin连接串
	 */
	public static String buildOracleConnectionUrl(String host, String port, String sid) {
		// The parts are joined without checks. Example: host db1, port 1521 and sid orcl give
		// jdbc:oracle:thin:@db1:1521:orcl.
		return "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
	}

	/**
	 * 创建数据源并以名称登记到DataSourceMgr，失败时返回null
	 */
	public abstract DataSource getDataSource();

	/**
	 * 取物理连接，非连接池连接即其本身
	 */
	public Connection getInnerConnection(Connection conn) throws SQLException {
		// The base class returns the given connection unchanged, and pooled subclasses override
		// this to unwrap it.
		return conn;
	}

	/**
	 * 关闭数据源占用的连接
	 */
	protected void close() {
	}

	public String getName() {
		return name;
	}

	public DBTYPE getDbType() {
		return dbType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getDriveClassName() {
		return driveClassName;
	}

	public void setDriveClassName(String driveClassName) {
		this.driveClassName = driveClassName;
	}
}
