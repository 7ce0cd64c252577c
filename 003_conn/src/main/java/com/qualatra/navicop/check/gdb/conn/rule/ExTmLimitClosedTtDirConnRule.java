/*
 * Runs one directed connectivity check over the whole link graph. Its ConnJudgerFilter combines
 * closed-link, point-block, gate, forbidden-pass, crossing and link-to-link restriction filters.
 * runCheck fetches each filter from loader and stops with false at the first one missing, each
 * with its own log message. It limits both restriction filters to permanent restrictions and
 * switches on all four pass flags. It then hands the combined filter to aConn, runs ccSearch once
 * and writes the result through outer.
 */
package com.qualatra.navicop.check.gdb.conn.rule;

import com.qualatra.navicop.check.gdb.conn.arithmetic.TarjanConn;
import com.qualatra.navicop.check.gdb.conn.filter.ClosedLinkFilter;
import com.qualatra.navicop.check.gdb.conn.filter.ConnJudgerFilter;
import com.qualatra.navicop.check.gdb.conn.filter.CrossTrafficLimitFilter;
import com.qualatra.navicop.check.gdb.conn.filter.ForbidPassFilter;
import com.qualatra.navicop.check.gdb.conn.filter.GateRoadBlockFilter;
import com.qualatra.navicop.check.gdb.conn.filter.L2LTrafficLimitOpt;
import com.qualatra.navicop.check.gdb.conn.filter.Link2LinkTrafficLimitFilter;
import com.qualatra.navicop.check.gdb.conn.filter.PointBlockFilter;

/**
 * 功能描述：忽略时间段交限,禁止穿行,所有施工中不开放LINK,检查有向连通性
 */
public class ExTmLimitClosedTtDirConnRule extends ConnRule {

	public ExTmLimitClosedTtDirConnRule() {
		super();

		connType = CONNTYPE.DIRCONN;
	}

	@Override
	protected boolean runCheck(){
		String msg = "忽略时间段交限,禁止穿行,所有施工中不开放LINK,检查有向连通性";
		logger.info(msg + "开始");
        
		
		//获取施工中不开放过滤器
		ClosedLinkFilter clFilter = loader.getClosedLinkFilter();
		if(clFilter == null) {
			logger.error("获取施工中不开放过滤器失败");
			return false;
		}
		
		//获取路口交限过滤器
		CrossTrafficLimitFilter ctlFilter = loader.getCrossTrafficLimitFilter();
		if(ctlFilter == null) {
			logger.error("获取路口交限过滤器失败");
			return false;
		}
		//固定使用永久交限
		ctlFilter.setIncludePermanentLimited(true);
		// Time-limited crossing restrictions are switched off and only permanent ones are applied.
		ctlFilter.setIncludeTimeLimited(false);
		
		//获取线线交限过滤器
		Link2LinkTrafficLimitFilter l2ltlFilter = loader.getLink2LinkTrafficLimitFilter();
		if(l2ltlFilter == null) {
			logger.error("获取线线交限过滤器失败");
			return false;
		}
		
		//线线交限固定使用永久交限
		l2ltlFilter.setIncludePermanentLimited(true);
		// Matches the crossing filter: permanent link-to-link restrictions only.
		l2ltlFilter.setIncludeTimeLimited(false);
		
		//获取点障碍物过滤器
		PointBlockFilter pbFilter = loader.getPointBlockFilter();
		if(pbFilter == null) {
			logger.error("获取点障碍物过滤器失败");
			return false;
		}
		
		//获取大门LINK过滤器
		GateRoadBlockFilter gbFilter = loader.getGateRoadBlockFilter();
		if(gbFilter == null) {
			logger.error("获取大门LINK过滤器失败");
			return false;
		}

		//获取禁止穿行属性LINK过滤器
		ForbidPassFilter fpFilter = loader.getForbidPassFilter();
		if(fpFilter == null) {
			logger.error("获取禁止穿行属性LINK过滤器失败");
			return false;
		}
		// All four pass flags, permanent and timed for both kinds, are switched on; the setters
		// change the filter object obtained from loader in place.
		fpFilter.setPermanentForbidpass(true);
		fpFilter.setPermanentVehiclepass(true);
		fpFilter.setTimedForbidpass(true);
		fpFilter.setTimedVehiclepass(true);
		
		// Six filters are combined here; there is no FC level filter, so the search runs once over
		// all levels.
		ConnJudgerFilter judgerFilter = new ConnJudgerFilter();
		judgerFilter.registFilter(clFilter);
		judgerFilter.registFilter(pbFilter);
		judgerFilter.registFilter(gbFilter);
		judgerFilter.registFilter(fpFilter);
		judgerFilter.registFilter(ctlFilter);
		judgerFilter.registFilter(l2ltlFilter);
		
		aConn.setConnFilter(judgerFilter);
		
		// The lookup by class name finds l2ltlFilter, which is registered above; the Tarjan search
		// then receives it as its link-to-link option.
		if(aConn instanceof TarjanConn) {
			TarjanConn tConn = (TarjanConn)aConn;
			tConn.setL2LTrafficLimitOpt((L2LTrafficLimitOpt)judgerFilter.getFilter(Link2LinkTrafficLimitFilter.class.getName()));
		}
			
		aConn.ccSearch();
		
		int ccCount = aConn.getCcCount();
			
		// A failed write is logged and returns false before the component count is logged.
		if(!outer.outputCheckResult(ruleId, msg, aConn.getCheckResult())){
			logger.info(msg + "结果输出失败");
			return false;
		}
		
		// ccCount includes the main network; for example, 5 components are logged as 4
		// sub-components.
		if(ccCount > 0) {
			logger.info(String.format("%s完成,除主连通网外,存在子连通分量%d个", msg,ccCount-1));
		}else {
		    logger.info(String.format("%s完成, 找到0个连通分量", msg));
		}
        
		return true;
	}
}
