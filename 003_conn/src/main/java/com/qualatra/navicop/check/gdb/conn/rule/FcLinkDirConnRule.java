/*
 * Runs a directed connectivity check over the link graph once per FC level, from a configured
 * minimum up to a configured maximum. The FC filter is combined with the forbidden-pass,
 * point-block, closed-link, gate and two traffic-restriction filters. runCheck validates the
 * range, fetches the filters from loader and configures them, then registers them on one
 * ConnJudgerFilter handed to aConn. Each pass adds a level, runs ccSearch, writes the result
 * through outer and logs the count, then resets graph and clears aConn before the next pass.
 */
package com.qualatra.navicop.check.gdb.conn.rule;

import com.qualatra.navicop.check.gdb.conn.arithmetic.TarjanConn;
import com.qualatra.navicop.check.gdb.conn.filter.ClosedLinkFilter;
import com.qualatra.navicop.check.gdb.conn.filter.ConnJudgerFilter;
import com.qualatra.navicop.check.gdb.conn.filter.CrossTrafficLimitFilter;
import com.qualatra.navicop.check.gdb.conn.filter.FcLevelFilter;
import com.qualatra.navicop.check.gdb.conn.filter.ForbidPassFilter;
import com.qualatra.navicop.check.gdb.conn.filter.GateRoadBlockFilter;
import com.qualatra.navicop.check.gdb.conn.filter.L2LTrafficLimitOpt;
import com.qualatra.navicop.check.gdb.conn.filter.Link2LinkTrafficLimitFilter;
import com.qualatra.navicop.check.gdb.conn.filter.PointBlockFilter;

/**
 * 功能描述：考虑交限,禁止穿行等条件下,FC分等级LINK有向连通性
 */
public class FcLinkDirConnRule extends ConnRule {
	public FcLinkDirConnRule() {
		super();

		// Selects the directed connectivity type for this rule.
		connType = CONNTYPE.DIRCONN;
	}
	
	@Override
	protected boolean runCheck(){
		logger.info("考虑交限,禁止穿行等条件下,FC分等级LINK有向连通性检查开始");

        int minFc = 1;
        int maxFc = 5;
        try {
            // A missing or non-numeric config value makes parseInt throw NumberFormatException, so
            // the check returns false.
            minFc = Integer.parseInt(RuleConfigMgr.getInstance().getParaValue("","FC最小值"));
            maxFc = Integer.parseInt(RuleConfigMgr.getInstance().getParaValue("","FC最大值"));
        }catch(NumberFormatException ne) {
        	logger.error("FC功能等级设置失败:" + ne.getMessage());
        	return false;
        }

        // Equal bounds are accepted and give one pass; for example, min 2 and max 2 checks only
        // level 2.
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
		
		//获取Fc等级过滤器
		FcLevelFilter fcFilter = loader.getFcLevelFilter();
		// Every filter must be present before any of them is configured or registered.
		if(fpFilter == null || pbFilter == null || clFilter == null
				 || gbFilter == null 
				|| ctlFilter == null
				|| l2ltlFilter == null || fcFilter == null) {
			logger.error("获取过滤器失败");
			return false;
		}
		
		// All four pass flags are switched on; the setters change the loader's filter object in
		// place.
		fpFilter.setPermanentForbidpass(true);
		fpFilter.setPermanentVehiclepass(true);
		fpFilter.setTimedForbidpass(true);
		fpFilter.setTimedVehiclepass(true);
		
		// Empties the level set so the first pass holds only minFc and no level already present in
		// the filter.
		fcFilter.clear();

		//固定使用永久交限
		ctlFilter.setIncludePermanentLimited(true);
		// Only permanent crossing restrictions apply, and the same holds for link-to-link below.
		ctlFilter.setIncludeTimeLimited(false);
		
		//线线交限固定使用永久交限
		l2ltlFilter.setIncludePermanentLimited(true);
		l2ltlFilter.setIncludeTimeLimited(false);
		
		judgerFilter.registFilter(fcFilter);
		judgerFilter.registFilter(fpFilter);
		judgerFilter.registFilter(pbFilter);
		judgerFilter.registFilter(clFilter);
		judgerFilter.registFilter(gbFilter);
		judgerFilter.registFilter(ctlFilter);
		judgerFilter.registFilter(l2ltlFilter);
		
		
		aConn.setConnFilter(judgerFilter);
		
		if(aConn instanceof TarjanConn) {
			TarjanConn tConn = (TarjanConn)aConn;
			// getFilter finds l2ltlFilter by its class name because it is registered above; the
			// cast needs it to be an L2LTrafficLimitOpt.
			tConn.setL2LTrafficLimitOpt((L2LTrafficLimitOpt)judgerFilter.getFilter(Link2LinkTrafficLimitFilter.class.getName()));
		}

		int ccCount = 0;
		String msg = "";
    
		// Levels are never removed between passes, so each pass keeps the levels added earlier.
		// With min 1 and max 3, the passes add 1, then 2, then 3, and msg shows the filter's
		// current levels.
		for(int i = minFc;i <= maxFc;i++) {
			fcFilter.AddFcLevel((byte)i);
			msg = String.format("FC等级为%s的逻辑连通性检查", fcFilter.toString());
			
			logger.info(msg + "开始");
			aConn.ccSearch();
			ccCount = aConn.getCcCount();
        
			if(!outer.outputCheckResult(ruleId, msg, aConn.getCheckResult())){
				// On a failed write, aConn is reset and the FC filter emptied before the check
				// ends, so higher levels are never checked.
				aConn.reset();
				fcFilter.clear();
				logger.error(msg + "结果输出失败");
				return false;
			}
			
			// The count includes the main network; for example, 3 components are logged as 2
			// sub-components.
			if(ccCount > 0) {
				logger.info(String.format("%s完成,除主连通网外,存在子连通分量%d个", msg,ccCount-1));
			}else {
			    logger.info(String.format("%s完成, 找到0个连通分量", msg));
			}
			
			// Resets the graph and clears aConn so the next level's ccSearch starts from fresh
			// state.
			graph.reset();
			aConn.clear();
		}
		
		logger.info("考虑交限,禁止穿行等条件下,FC分等级LINK有向连通性检查完成");
		
		return true;
	}
}
