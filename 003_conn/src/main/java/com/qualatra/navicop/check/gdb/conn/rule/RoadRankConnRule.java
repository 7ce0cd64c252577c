/*
 * Runs undirected connectivity searches, widening the road rank filter by one rank per pass.
 * runCheck reads the rank range from RuleConfigMgr and registers the loader's rank filter on
 * aConn. Each pass adds a rank, searches, sends the result to outer, then resets graph and aConn.
 */
package com.qualatra.navicop.check.gdb.conn.rule;

import com.qualatra.navicop.check.gdb.conn.filter.ConnJudgerFilter;
import com.qualatra.navicop.check.gdb.conn.filter.RoadRankFilter;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;

/**
 * 道路等级逐级连通性检查模块
 */
public class RoadRankConnRule extends ConnRule {

	public RoadRankConnRule() {
		connType = CONNTYPE.NONDIRCONN;
	}

	/**
	 * 启动检查操作
	 * 
	 * @return boolean 检查是否成功
	 */
	@Override
	protected boolean runCheck() {
		logger.info("道路等级逐级连通性检查开始");
		int minRoadRank = 1;
		int maxRoadRank = 9;
		try {
			// A missing parameter comes back as null, and Integer.parseInt(null) throws
			// NumberFormatException, so the check ends with false.
			minRoadRank = Integer.parseInt(RuleConfigMgr.getInstance().getParaValue("", "道路等级最小值"));
			maxRoadRank = Integer.parseInt(RuleConfigMgr.getInstance().getParaValue("", "道路等级最大值"));
		} catch (NumberFormatException ne) {
			logger.error("道路等级设置失败:" + ne.getMessage());
			return false;
		}

		if (minRoadRank > maxRoadRank) {
			logger.error("道路等级上下限设置无效");
			return false;
		}

		ByteArrayList roadRankList = new ByteArrayList();
		// With the configured range 1 to 8, the list is 1, 2, 3, 4, 6, 7, 8.
		for (int i = minRoadRank; i <= maxRoadRank; i++) {
			if (i != 5) {
				roadRankList.add((byte) i);
			}
		}

		int ccCount = 0;
		ConnJudgerFilter judgerFilter = new ConnJudgerFilter();
		RoadRankFilter rankFilter = loader.getRoadRankFilter();
		// 过滤器初始添加最小等级
		rankFilter.clear();
		rankFilter.AddRoadRank(roadRankList.get(0));
		judgerFilter.registFilter(rankFilter);
		aConn.setConnFilter(judgerFilter);

		// 运行完最小等级后,累加后继等级重复进行检查
		for (int i = 1; i < roadRankList.size(); i++) {
			rankFilter.AddRoadRank(roadRankList.get(i));
			String msg = "道路等级为:" + rankFilter.toString() + "的物理连通性检查";
			logger.info(msg + "开始");

			aConn.ccSearch();
			ccCount = aConn.getCcCount();
			// 检查结果输出
			if (!outer.outputCheckResult(ruleId, msg, aConn.getCheckResult())) {
				rankFilter.clear();
				logger.error(msg + "检查结果输出失败");
				return false;
			}

			graph.reset();
			aConn.clear();
			// The largest component is taken as the main network, so ccCount - 1 sub-components
			// are reported.
			if (ccCount > 0) {
				logger.info(String.format("%s完成,除主连通网外,存在子连通分量%d个", msg, ccCount - 1));
			} else {
				logger.info(String.format("%s完成, 找到0个连通分量", msg));
			}
		}

		logger.info("道路等级逐级连通性检查完成");
		return true;
	}

}
