/*
 * Reads host CPU load and available memory from Linux /proc files. Both methods throw IOException
 * when a file can't be read.
 */
package com.qualatra.navicop.common.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Linux主机的CPU与内存信息，读自/proc
 */
public class LinuxSystemInfoHelper {
	/**
	 * CPU忙碌比例(0..1)，由相隔一段时间的两次/proc/stat采样求得
	 */
	public static float getCpuUsage() throws IOException, InterruptedException {
		// Two samples of /proc/stat, taken 200 ms apart, are compared. The difference in total
		// time and the difference in idle time give the busy share of that interval.
		long[] first = readCpuTimes();
		Thread.sleep(200);
		long[] second = readCpuTimes();
		long total = second[0] - first[0];
		long idle = second[1] - first[1];
		if (total <= 0)
			return 0f;
		// Example: a total delta of 1000 ticks and an idle delta of 250 give (1000 - 250) / 1000 =
		// 0.75.
		return (float) (total - idle) / total;
	}

	/**
	 * 返回{总时间, 空闲时间}，空闲含iowait
	 */
	private static long[] readCpuTimes() throws IOException {
		String line = Files.readAllLines(Paths.get("/proc/stat")).get(0);
		String[] fields = line.trim().split("\\s+");
		long total = 0;
		for (int i = 1; i < fields.length; i++)
			total += Long.parseLong(fields[i]);
		// On the aggregate cpu line, field 0 is the label, field 4 is idle and field 5 is iowait.
		// Both count as idle here.
		long idle = Long.parseLong(fields[4]) + (fields.length > 5 ? Long.parseLong(fields[5]) : 0);
		return new long[] { total, idle };
	}

	/**
	 * 主机可用内存(MB)，取自/proc/meminfo的MemAvailable，旧内核取MemFree
	 */
	public static float getAvailableMemery() throws IOException {
		List<String> lines = Files.readAllLines(Paths.get("/proc/meminfo"));
		long free = -1;
		for (String line : lines) {
			String[] fields = line.split("\\s+");
			if (fields[0].equals("MemAvailable:"))
				return Long.parseLong(fields[1]) / 1024f;
			if (fields[0].equals("MemFree:"))
				free = Long.parseLong(fields[1]);
		}
		// If neither line is found, free stays -1 and the result is -1/1024, a small negative
		// number.
		return free / 1024f;
	}
}
