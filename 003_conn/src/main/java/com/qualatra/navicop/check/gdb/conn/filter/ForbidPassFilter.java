/*
 * Rejects links that have prohibition records, stored as a list per link id in fbpInfoMap. Each
 * record has a type (2 or 3, as noted below), an optional time domain and a direction. Four flags
 * choose which records count: timed or permanent, for each of the two types. With bDirectForbid
 * off, any counted record rejects the link for every direction; with it on, the record's direction
 * is compared with the requested linkDir. Links with no records always pass.
 */
package com.qualatra.navicop.check.gdb.conn.filter;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Conn;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;

/**
 *
 * @Description: 禁行检查优化联通的类
 */
public class ForbidPassFilter extends ConnFilter {

	/**
	 * 单个禁行信息
	 */
	public static class ForbidPassDetail {
		/**
		 * In directional mode SE matches only linkDir 1, ES only linkDir -1, and BOTH any value.
		 */
		public enum dir {
			SE, ES, BOTH // 进，出，双向
		}

		/**
		 * 禁行方向
		 */
		public dir forbidDir = dir.BOTH;
		/**
		 * 禁行时间
		 */
		public String timeDomain = null;
		/**
		 * 禁行类型
		 */
		public int type = 3;

		/**
		 * 禁行路段id
		 */
		public int linkPid = 0;
	}

	/**
	 * 判断Link(linkID)是否允许通过
	 *
	 * @param linkPid
	 *            路段id
	 * @param linkDir
	 *            路段方向
	 * @param conn
	 *            已检查的路网处理类
	 * @return true：路段可以通过，false：路段不能通过
	 */
	@Override
	public boolean isValidLink(int linkPid, int linkDir, Conn conn) {
		boolean isUnit = true;
		// Records are looked up by link id alone; direction plays no part in the lookup.
		ArrayList<ForbidPassDetail> aInfoList = fbpInfoMap.get(linkPid);
		if (aInfoList == null) {
			return isUnit;
		}
		// 类型2：车禁，类型3：禁行
		if (bDirectForbid) {
			for (ForbidPassDetail info : aInfoList) {
				if (info.type == 2) {
					// && binds before ||, so a record is skipped when it is permanent and
					// permanent ones are excluded, or when it is timed and timed ones are
					// excluded. A record of any type other than 2 or 3 is never skipped here.
					if (info.timeDomain == null && !permanent_vehiclepass || info.timeDomain != null && !time_vehiclepass) {
						continue;
					}
				} else if (info.type == 3) {
					if (info.timeDomain == null && !permanent_forbidpass || info.timeDomain != null && !time_forbidpass) {
						continue;
					}
				}

				// Example: a counted SE record with linkDir 1 rejects the link, while the same
				// record with linkDir -1 lets the loop go on to the next record.
				if (info.forbidDir == ForbidPassDetail.dir.BOTH) {
					isUnit = false;
					break;
				} else if (info.forbidDir == ForbidPassDetail.dir.SE) {
					if (linkDir == 1) {
						isUnit = false;
						break;
					}
				} else if (info.forbidDir == ForbidPassDetail.dir.ES) {
					if (linkDir == -1) {
						isUnit = false;
						break;
					}
				}
			}
		} else {
			// Direction is ignored here. The first record of type 2 or 3 whose time kind is
			// enabled rejects the link, and records of other types never do.
			for (ForbidPassDetail info : aInfoList) {
				if (info.type == 2) {
					if (info.timeDomain == null && permanent_vehiclepass) {
						isUnit = false;
						break;
					}
					if (info.timeDomain != null && time_vehiclepass) {
						isUnit = false;
						break;
					}
				} else if (info.type == 3) {
					if (info.timeDomain == null && permanent_forbidpass) {
						isUnit = false;
						break;
					}
					if (info.timeDomain != null && time_forbidpass) {
						isUnit = false;
						break;
					}
				}
			}
		}

		return isUnit;
	}

	/**
	 * 清空之前的准备数据
	 */
	@Override
	public void clear() {
		setReady(false);
		// 清空禁行信息
		fbpInfoMap.clear();
	}

	/**
	 * 添加禁行信息数据
	 *
	 * @param linkPid
	 *            禁行路段PID
	 * @param aInfoList
	 *            禁行信息
	 */
	public void addItem(int linkPid, ArrayList<ForbidPassDetail> aInfoList) {

		// put replaces any list already stored for this link id instead of merging with it.
		fbpInfoMap.put(linkPid, aInfoList);
	}

	/**
	 * 得到禁行路段的个数
	 *
	 * @return 禁行路段的个数
	 */
	public int getCount() {
		return fbpInfoMap.size();
	}

	/**
	 * 设置是否按禁行方向判断
	 * @param bDirect：true:按禁行方向判断;false:不考虑禁行方向
	 */
	public void setDirectForbid(boolean bDirect) {
		bDirectForbid = bDirect;
	}

	/**
	 * 设置禁行过滤中是否包括有时间段禁行
	 * @param bMark :true:包括时间段禁行; false:不包括时间段禁行
     */
	public void setTimedForbidpass(boolean bMark) {
		time_forbidpass = bMark;
	}

	/**
	 * 设置禁行过滤中是否包括永久禁行
	 * @param bMark :true:包括永久禁行; false:不包括永久禁行
	 */
	public void setPermanentForbidpass(boolean bMark) {
		permanent_forbidpass = bMark;
	}

	/**
	 * 设置禁行过滤中是否包括有时间段车禁
	 * @param bMark :true:有时间车禁; false:无时间车禁
     */
	public void setTimedVehiclepass(boolean bMark) {
		time_vehiclepass = bMark;
	}

	/**
	 * 设置禁行过滤中是否包括永久车禁
	 * @param bMark :true:有永久车禁; false:无永久车禁
	 */
	public void setPermanentVehiclepass(boolean bMark) {
		permanent_vehiclepass = bMark;
	}

	/**
	 * 得到禁行路段过滤描述
	 * @return 禁行路段过滤描述
     */
	@Override
	public String getFilterDesc() {
		return "禁止穿行";
	}

	/**
	 * 获取此过滤器的禁行信息
	 *
	 * @return 禁行信息列表
	 */
	public ArrayList<ForbidPassDetail> getForbidPassInfo() {
		ArrayList<ForbidPassDetail> aList = new ArrayList<>();

		ObjectIterator<Int2ObjectMap.Entry<ArrayList<ForbidPassDetail>>> iter = fbpInfoMap.int2ObjectEntrySet()
				.fastIterator();

		while (iter.hasNext()) {
			Int2ObjectMap.Entry<ArrayList<ForbidPassDetail>> e = iter.next();
			for (ForbidPassDetail fp : e.getValue()) {
				// The map key is written into each record itself, and the records go into the
				// returned list as they are, so the list and the map share the same objects.
				fp.linkPid = e.getIntKey();
				aList.add(fp);
			}
		}

		return aList;
	}

	/**
	 * 禁行信息列表：key为路段id，值为禁行详细信息
	 */
	private Int2ObjectOpenHashMap<ArrayList<ForbidPassDetail>> fbpInfoMap = new Int2ObjectOpenHashMap<>();
	/**
	 * 是否以直接方向为禁行方向
	 */
	private boolean bDirectForbid = false;

	/**
	 * 判断禁行时是否将有时间禁行在内
	 */
	private boolean time_forbidpass = true;
	/**
	 * 判断禁行时是否将永久禁行在内
	 */
	private boolean permanent_forbidpass = true;
	/**
	 * 判断禁行时是否将有时间车禁在内
	 */
	private boolean time_vehiclepass = true;
	/**
	 * 判断禁行时是否将永久车禁在内
	 */
	private boolean permanent_vehiclepass = true;
}
