/*
 * A process-wide singleton registry that maps a name to a data source and to the adapter that
 * created it. It uses two concurrent maps, which register and closeDataSource keep in step.
 * Lookups with a null name return null without touching the maps, which would throw on a null key.
 */
package com.qualatra.navicop.common.dao;

import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * 进程内数据源登记表，按名称管理数据源及其适配器
 */
public class DataSourceMgr {
	private static final DataSourceMgr instance = new DataSourceMgr();

	private final ConcurrentHashMap<String, JdbcAdapter> adapters = new ConcurrentHashMap<String, JdbcAdapter>();

	private final ConcurrentHashMap<String, DataSource> dataSources = new ConcurrentHashMap<String, DataSource>();

	private DataSourceMgr() {
	}

	public static DataSourceMgr getInstance() {
		return instance;
	}

	/**
	 * 登记数据源，同名的旧数据源被替换
	 */
	public void register(JdbcAdapter adapter, DataSource ds) {
		// Both maps are keyed by the adapter's name. Registering again under that name replaces
		// both entries.
		adapters.put(adapter.getName(), adapter);
		dataSources.put(adapter.getName(), ds);
	}

	public DataSource getDataSource(String name) {
		return name == null ? null : dataSources.get(name);
	}

	public JdbcAdapter getDataSourceAdapter(String name) {
		return name == null ? null : adapters.get(name);
	}

	/**
	 * 关闭并注销数据源
	 */
	public void closeDataSource(String name) {
		if (name == null)
			return;
		// The data source is unregistered before its adapter closes it. An unknown name removes
		// nothing and closes nothing.
		dataSources.remove(name);
		JdbcAdapter adapter = adapters.remove(name);
		if (adapter != null)
			adapter.close();
	}
}
