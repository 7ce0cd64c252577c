/*
 * Refuses travel along a link in a direction that its limited-direction records forbid. Records
 * are grouped per link id. Only forbidDir is read; timeDomain is carried but not checked.
 */
package com.qualatra.navicop.check.gdb.conn.filter;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Conn;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;

public class TimeLimitedDirPassFilter  extends ConnFilter {
	
	public static class LimitedInfo
	{
		public static enum limitDir
		{
			UNKNOWN,
			SE,
			ES,
			BOTH
		}
		public limitDir forbidDir;
		public String timeDomain;
	}
	
	/**
	 * Direction 1 is blocked by SE, BOTH or UNKNOWN, and direction -1 by ES, BOTH or UNKNOWN. Any
	 * other linkDir value passes, as does a link with no list. One matching record in the list is
	 * enough to refuse.
	 */
	@Override
	public boolean  isValidLink(int linkPid,int linkDir,Conn conn)
	{
		ArrayList<LimitedInfo> infoList = tlDirInfoMap.get(linkPid);
		if (infoList == null)
			return true;
		for(LimitedInfo info:infoList)
		{
			if (linkDir ==1 
					&& (info.forbidDir == LimitedInfo.limitDir.SE
					|| info.forbidDir == LimitedInfo.limitDir.BOTH 
					|| info.forbidDir == LimitedInfo.limitDir.UNKNOWN))

				return false;
			if (linkDir == -1
					&&(info.forbidDir == LimitedInfo.limitDir.ES
					|| info.forbidDir == LimitedInfo.limitDir.BOTH
					|| info.forbidDir == LimitedInfo.limitDir.UNKNOWN))
				return false;
		}
		return true;
	}
	
	public void clear()
	{
		this.setReady(false);
		tlDirInfoMap.clear();
	}

	/**
	 * Replaces any list already stored for the link rather than appending to it.
	 */
	public void addItem(int linkPid,ArrayList<LimitedInfo> aList)
	{
		tlDirInfoMap.put(linkPid,aList);
	}
	
	public int getCount()
	{
		return tlDirInfoMap.size();
	}
	
	@Override
	public String getFilterDesc()
	{
		return "时间段单行";
	}
	
	private Int2ObjectOpenHashMap<ArrayList<LimitedInfo>> tlDirInfoMap = new Int2ObjectOpenHashMap<ArrayList<LimitedInfo>>();
}
