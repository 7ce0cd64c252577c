/*
 * Loads one connectivity properties file into a shared singleton and returns its entries as
 * strings, ints or booleans. The app type picks the file, and values are only present after
 * initSystemConfig has loaded it.
 */
package com.qualatra.navicop.check.gdb.conn.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 获取系统配置
 */
public class SystemConfig {
	private SystemConfig() {
	}

	public static SystemConfig getInstance() {
		return sysConfig;
	}

	/**
	 * 初始化系统配置
	 */
	public synchronized boolean initSystemConfig(int checkAppType) {
		// Once anything is loaded, later calls return true without rereading, even with another
		// app type; a failed load leaves it empty, so a retry reads again.
		if (configPropes.size() > 0)
			return true;
		
		// Any other type keeps the current path, initially connectivity.properties.
		if(1 == checkAppType){
			configFilePath = "connectivityconfig/appConnectivity.properties";
		}
		else if (2 == checkAppType) {
			configFilePath = "connectivityconfig/aifConnectivity.properties";
		}

		// 先查文件系统，再查类路径
		InputStream is;
		// The relative path is tried against the working directory, then the system class loader,
		// then this class's package.
		try {
			is = new FileInputStream(configFilePath);
		} catch (FileNotFoundException f) {
			is = ClassLoader.getSystemResourceAsStream(configFilePath);
			if (is == null) {
				is = SystemConfig.class.getResourceAsStream(configFilePath);
			}
		}
		if (null == is) {
			loger.error(configFilePath + "文件未找到!");
			return false;
		}
		try {
			configPropes.load(is);
		} catch (IOException e) {
			loger.error(configFilePath + "读取失败", e);
			return false;
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					loger.error(configFilePath + "关闭失败", e);
				}
			}
		}

		return true;
	}

	public String getValue(String field,String defaule){
		String v = getValue(field);
		if (v == null || v.isEmpty()) {
			return defaule;
		}
		return v;
	}
	public int getIntValue(String field){
		// A missing field passes null to parseInt, which throws NumberFormatException.
		return Integer.parseInt(getValue(field));
	}
	public int getIntValue(String field,int defVal){
		// A missing field with defVal 5 becomes "5" and parses to 5.
		return Integer.parseInt(getValue(field,(defVal+"")));
	}
	public boolean getBoolValue(String field){
		// Only "true" in any letter case gives true.
		return "true".equalsIgnoreCase(getValue(field));
	}
	public boolean getBoolValue(String field,boolean df){
		String v = getValue(field);
		if (v == null || v.isEmpty()) {
			return df;
		}
		return getBoolValue(field);
	}
	public String getValue(String field) {
		String preExpansion = configPropes.getProperty(field);
		return preExpansion;
	}

	private Properties configPropes = new Properties();
	private String configFilePath = "connectivityconfig/connectivity.properties";

	private Logger loger = Logger.getLogger(SystemConfig.class);

	private static SystemConfig sysConfig = new SystemConfig();
}
