/*
 * Runs a directed connectivity check over the link graph once per FC level, from a configured
 * minimum up to a configured maximum. A develop-state filter is applied alongside the
 * forbidden-pass, point-block, closed-link, gate and two traffic-restriction filters. runCheck
 * reads and validates the FC range, fetches the filters, sets their options and registers them on
 * one ConnJudgerFilter, which it hands to aConn. Each pass adds a level to the FC filter, runs
 * ccSearch, writes the result through outer, logs the component count, and resets graph and aConn
 * before the next pass.
 */
package com.qualatra.navicop.check.gdb.conn.rule;

import com.qualatra.navicop.check.gdb.conn.arithmetic.TarjanConn;
import com.qualatra.navicop.check.gdb.conn.filter.ClosedLinkFilter;
import com.qualatra.navicop.check.gdb.conn.filter.ConnJudgerFilter;
import com.qualatra.navicop.check.gdb.conn.filter.CrossTrafficLimitFilter;
import com.qualatra.navicop.check.gdb.conn.filter.DevelopStateLinkFilter;
import com.qualatra.navicop.check.gdb.conn.filter.FcLevelFilter;
import com.qualatra.navicop.check.gdb.conn.filter.ForbidPassFilter;
import com.qualatra.navicop.check.gdb.conn.filter.GateRoadBlockFilter;
import com.qualatra.navicop.check.gdb.conn.filter.L2LTrafficLimitOpt;
import com.qualatra.navicop.check.gdb.conn.filter.Link2LinkTrafficLimitFilter;
import com.qualatra.navicop.check.gdb.conn.filter.PointBlockFilter;

/**
 * 功能描述：忽略开发状态为未验证的LINK,考虑交限,禁止穿行等条件下,FC分等级LINK有向连通性
 */
public class DevStateLinkDirConnRule extends ConnRule {

	public DevStateLinkDirConnRule() {
		super();

		// Selects the directed connectivity type for this rule.
		connType = CONNTYPE.DIRCONN;
	}

	@Override
	protected boolean runCheck(){
		logger.info("忽略开发状态为未验证的LINK,考虑交限,禁止穿行等条件下,FC分等级LINK有向连通性检查开始");

        int minFc = 1;
        int maxFc = 5;
        try {
            // A missing or non-numeric config value makes parseInt throw NumberFormatException, so
            // the check stops with false.
            minFc = Integer.parseInt(RuleConfigMgr.getInstance().getParaValue("","FC最小值"));
            maxFc = Integer.parseInt(RuleConfigMgr.getInstance().getParaValue("","FC最大值"));
        }catch(NumberFormatException ne) {
        	logger.error("FC功能等级设置失败:" + ne.getMessage());
        	return false;
        }

        // Equal bounds are accepted and give a single pass; for example, min 3 and max 3 checks
        // only level 3.
        if(minFc > maxFc) {
        	logger.error("FC等级范围上下限设置无效");
        	return false;
        }
        
        ConnJudgerFilter judgerFilter = new ConnJudgerFilter();
        
        //获取禁止穿行属性过滤器
		ForbidPassFilter fpFilter = loader.getForbidPassFilter(); 
		
		//获取点障碍物过滤器
		PointBlockFilter pbFilter = loader.getPointBlockFilter(); 
		
		//获取施工中不开放过滤器
		ClosedLinkFilter clFilter = loader.getClosedLinkFilter();
		
		//获取大门LINK过滤器
		GateRoadBlockFilter gbFilter = loader.getGateRoadBlockFilter();
		
		//获取路口交限过滤器
		CrossTrafficLimitFilter ctlFilter = loader.getCrossTrafficLimitFilter();
		
		//获取线线交限过滤器
		Link2LinkTrafficLimitFilter l2ltlFilter = loader.getLink2LinkTrafficLimitFilter();
		
		//获取开发状态过滤器
		DevelopStateLinkFilter dslFilter = DevelopStateLinkFilter.getInstance();
		
		//获取Fc等级过滤器
		FcLevelFilter fcFilter = loader.getFcLevelFilter();
		
		// Any missing filter ends the check before aConn is configured, so a partial filter set is
		// never registered.
		if(fpFilter == null || pbFilter == null || clFilter == null
				|| dslFilter == null || gbFilter == null || ctlFilter == null
				|| l2ltlFilter == null || fcFilter == null) {
			logger.error("获取过滤器失败");
			return false;
		}
		
		// The setters change the filter objects obtained from loader in place, so these settings
		// stay on them after the check ends.
		fpFilter.setPermanentForbidpass(true);
		fpFilter.setPermanentVehiclepass(true);
		fpFilter.setTimedForbidpass(true);
		fpFilter.setTimedVehiclepass(true);
		
		// Empties the level set before the loop so that levels already held by this filter do not
		// widen the first pass.
		fcFilter.clear();

		//固定使用永久交限
		ctlFilter.setIncludePermanentLimited(true);
		// Time-limited crossing restrictions are switched off and only permanent ones apply.
		ctlFilter.setIncludeTimeLimited(false);
		
		//线线交限固定使用永久交限
		l2ltlFilter.setIncludePermanentLimited(true);
		l2ltlFilter.setIncludeTimeLimited(false);
		
		judgerFilter.registFilter(fcFilter);
		judgerFilter.registFilter(dslFilter);
		judgerFilter.registFilter(fpFilter);
		judgerFilter.registFilter(pbFilter);
		judgerFilter.registFilter(clFilter);
		judgerFilter.registFilter(gbFilter);
		judgerFilter.registFilter(ctlFilter);
		judgerFilter.registFilter(l2ltlFilter);
		
		
		aConn.setConnFilter(judgerFilter);
		
		// getFilter looks the filter up by the Link2LinkTrafficLimitFilter class name, so it finds
		// l2ltlFilter, which is registered above; the cast needs that filter to be an
		// L2LTrafficLimitOpt.
		if(aConn instanceof TarjanConn) {
			TarjanConn tConn = (TarjanConn)aConn;
			tConn.setL2LTrafficLimitOpt((L2LTrafficLimitOpt)judgerFilter.getFilter(Link2LinkTrafficLimitFilter.class.getName()));
		}

		int ccCount = 0;
		String msg = "";
    
		// fcFilter is cleared only before the loop and on failure, so levels added in earlier
		// passes stay in it. With min 1 and max 3, the passes add 1, then 2, then 3, and msg names
		// the filter's current levels through toString.
		for(int i = minFc;i <= maxFc;i++) {
			fcFilter.AddFcLevel((byte)i);
			msg = String.format("忽略开发状态为未验证的LINK,考虑交限,禁止穿行等条件下,FC等级为%s的LINK有向连通性", fcFilter.toString());
			
			logger.info(msg + "开始");
			aConn.ccSearch();
			ccCount = aConn.getCcCount();
        
			// A failed write empties the FC filter and ends the whole check, so higher levels are
			// never checked.
			if(!outer.outputCheckResult(ruleId, msg, aConn.getCheckResult())){
				fcFilter.clear();
				logger.error(msg + "结果输出失败");
				return false;
			}
			
			// The count includes the main network, so one is subtracted; for example, 4 components
			// are logged as 3 sub-components.
			if(ccCount > 0) {
				logger.info(String.format("%s完成,除主连通网外,存在子连通分量%d个", msg,ccCount-1));
			}else {
			    logger.info(String.format("%s完成, 找到0个连通分量", msg));
			}
			
			// Resets the graph and clears aConn so the next pass's ccSearch starts from fresh
			// state rather than from this pass's results.
			graph.reset();
			aConn.clear();
		}
		
		logger.info("忽略开发状态为未验证的LINK,考虑交限,禁止穿行等条件下,FC分等级LINK有向连通性检查完成");
		
		return true;
	}
}
