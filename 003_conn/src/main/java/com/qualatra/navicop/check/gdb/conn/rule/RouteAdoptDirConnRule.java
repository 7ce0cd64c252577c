/*
 * Runs directed connectivity searches, one per route-adopt value from the configured maximum down
 * to the minimum. Each search honours point blocks, links closed for construction, and permanent
 * (not time-period) crossing and link-to-link limits. runCheck gets every filter from the loader,
 * registers them in one ConnJudgerFilter on aConn, and resets graph and aConn after each pass.
 */
package com.qualatra.navicop.check.gdb.conn.rule;

import com.qualatra.navicop.check.gdb.conn.arithmetic.TarjanConn;
import com.qualatra.navicop.check.gdb.conn.filter.ClosedLinkFilter;
import com.qualatra.navicop.check.gdb.conn.filter.ConnJudgerFilter;
import com.qualatra.navicop.check.gdb.conn.filter.CrossTrafficLimitFilter;
import com.qualatra.navicop.check.gdb.conn.filter.L2LTrafficLimitOpt;
import com.qualatra.navicop.check.gdb.conn.filter.Link2LinkTrafficLimitFilter;
import com.qualatra.navicop.check.gdb.conn.filter.PointBlockFilter;
import com.qualatra.navicop.check.gdb.conn.filter.RouteAdoptFilter;

/**
 * 路径采纳分级有向连通性检查规则
 */
public class RouteAdoptDirConnRule extends ConnRule {

	public RouteAdoptDirConnRule() {
		connType = CONNTYPE.DIRCONN;
	}

	/**
	 * 启动检查操作
	 * 
	 * @return boolean 检查是否成功
	 */
	@Override
	protected boolean runCheck() {
		logger.info("考虑永久交限,点障碍物,施工中不开发等条件下,路径采纳分级有向连通性检查开始");
		int minAdopt = 2;
		int maxAdopt = 5;

		try {
			minAdopt = Integer.parseInt(RuleConfigMgr.getInstance().getParaValue("", "路径采纳最小值"));
			maxAdopt = Integer.parseInt(RuleConfigMgr.getInstance().getParaValue("", "路径采纳最大值"));
		} catch (NumberFormatException ne) {
			logger.error("路径采纳设置失败:" + ne.getMessage());
			return false;
		}

		// Reversed bounds would leave the loop empty, so they are rejected as an invalid setting.
		if (minAdopt > maxAdopt) {
			logger.error("路径采纳范围上下限设置无效");
			return false;
		}

		ConnJudgerFilter judgerFilter = new ConnJudgerFilter();
		PointBlockFilter pbFilter = loader.getPointBlockFilter();
		ClosedLinkFilter clFilter = loader.getClosedLinkFilter();
		CrossTrafficLimitFilter ctlFilter = loader.getCrossTrafficLimitFilter();
		Link2LinkTrafficLimitFilter l2ltlFilter = loader.getLink2LinkTrafficLimitFilter();
		RouteAdoptFilter raFilter = loader.getRouteAdoptFilter();

		if (pbFilter == null || clFilter == null || ctlFilter == null || l2ltlFilter == null || raFilter == null) {
			logger.error("获取过滤器失败");
			return false;
		}

		// Only permanent turn limits block a move here; time-period limits are ignored for both
		// crossing and link-to-link limits.
		ctlFilter.setIncludePermanentLimited(true);
		ctlFilter.setIncludeTimeLimited(false);

		l2ltlFilter.setIncludePermanentLimited(true);
		l2ltlFilter.setIncludeTimeLimited(false);

		// The route-adopt filter comes shared from the loader, so values left from an earlier run
		// are dropped before the loop adds its own.
		raFilter.clear();

		// 注册过滤器
		judgerFilter.registFilter(raFilter);
		judgerFilter.registFilter(pbFilter);
		judgerFilter.registFilter(clFilter);
		judgerFilter.registFilter(ctlFilter);
		judgerFilter.registFilter(l2ltlFilter);
		aConn.setConnFilter(judgerFilter);

		// A TarjanConn search also receives the registered link-to-link filter, fetched back from
		// the judger by class name and cast to L2LTrafficLimitOpt.
		if (aConn instanceof TarjanConn) {
			TarjanConn tConn = (TarjanConn) aConn;
			tConn.setL2LTrafficLimitOpt((L2LTrafficLimitOpt) judgerFilter.getFilter(Link2LinkTrafficLimitFilter.class
					.getName()));
		}

		int ccCount = 0;
		// Values are added without clearing, so with the defaults 2 to 5 the four passes search
		// {5}, then {5,4}, then {5,4,3}, then {5,4,3,2}.
		for (int i = maxAdopt; i >= minAdopt; i--) {
			raFilter.AddRouteAdopt((byte) i);
			String msg = String.format("路径采纳为%s的逻辑连通性检查", raFilter.toString());
			logger.info(msg + "开始");

			aConn.ccSearch();
			ccCount = aConn.getCcCount();

			// 检查结果输出
			if (!outer.outputCheckResult(ruleId, msg, aConn.getCheckResult())) {
				// On output failure, the search state and the adopt filter are emptied before
				// returning false.
				aConn.reset();
				raFilter.clear();
				logger.error(msg + "结果输出失败");
				return false;
			}

			if (ccCount > 0) {
				logger.info(String.format("%s完成,除主连通网外,存在子连通分量%d个", msg, ccCount - 1));
			} else {
				logger.info(String.format("%s完成, 找到0个连通分量", msg));
			}

			// Both the graph and the search state are reset so that one pass's results do not
			// carry into the next.
			graph.reset();
			aConn.clear();
		}

		logger.info("考虑永久交限,点障碍物,施工中不开发等条件下,路径采纳分级有向连通性检查完成");
		return true;
	}

}
