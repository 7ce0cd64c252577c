/*
 * Formats the gap between two dates as days, hours, minutes, seconds and milliseconds with Chinese
 * unit names, skipping each unit that is zero.
 */
package com.qualatra.navicop.common.util;

import java.util.Date;

public class SysToolkit {
	/********************************************************************************************
	 * 获取时间间隔
	 ********************************************************************************************/
	public static String getTimeSpanString(Date one, Date other) {
		// For a gap of 90061001 ms, the result is 1天1小时1分钟1秒1毫秒. Equal dates give an empty string,
		// and a reversed pair gives negative parts, so -1500 ms gives -1秒-500毫秒.
		long diff = other.getTime() - one.getTime();
		final long days = diff / (1000 * 60 * 60 * 24);
		final long hours = diff / (1000 * 60 * 60) - (days * 24);
		final long mins = diff / (1000 * 60) - (days * 24 * 60) - (hours * 60);
		final long secs = diff / 1000 - (days * 24 * 60 * 60) - (hours * 60 * 60) - (mins * 60);
		final long milliSecs = diff % 1000;
		StringBuilder sb = new StringBuilder();
		if (days != 0)
			sb.append(days+"天");
		if (hours != 0)
			sb.append(hours+"小时");
		if (mins != 0)
			sb.append(mins+"分钟");
		if (secs != 0)
			sb.append(secs+"秒");
		if (milliSecs != 0)
			sb.append(milliSecs+"毫秒");
		return sb.toString();
	}
	
}
