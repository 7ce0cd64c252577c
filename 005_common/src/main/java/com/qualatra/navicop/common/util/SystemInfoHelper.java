/*
 * Guesses a Unix-like system from the lower-cased os.name property, and macOS counts as one. A
 * missing property gives false.
 */
package com.qualatra.navicop.common.util;

/**
 * 操作系统信息
 */
public class SystemInfoHelper {
	public static boolean isUnix() {
		String os = System.getProperty("os.name", "").toLowerCase();
		return os.contains("nix") || os.contains("nux") || os.contains("aix") || os.contains("mac");
	}
}
