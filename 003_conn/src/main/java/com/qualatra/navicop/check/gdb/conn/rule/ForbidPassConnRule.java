/*
 * Runs three undirected connectivity searches over the same graph, narrowing the forbid-pass
 * restrictions with each pass: first all four kinds, then all but permanent forbid-pass, then
 * vehicle-type limits only. One judger wrapping the loader's forbid-pass filter is installed once,
 * and only the filter's flags change between passes. Before each later search, graph.reset and
 * aConn.clear run. Each pass writes its components through outer under the same ruleId with its
 * own message.
 */
package com.qualatra.navicop.check.gdb.conn.rule;

import com.qualatra.navicop.check.gdb.conn.filter.ConnJudgerFilter;
import com.qualatra.navicop.check.gdb.conn.filter.ForbidPassFilter;

public class ForbidPassConnRule extends ConnRule
{
	public ForbidPassConnRule()
	{
		connType = CONNTYPE.NONDIRCONN;
	}

	@Override
	protected boolean runCheck()
	{
		String msg = "禁止穿行物理连通性检查(时间段或永久,车辆限制或穿行限制)";
		logger.info(msg + "开始");
		
		ForbidPassFilter fpFilter = this.loader.getForbidPassFilter();
		if (fpFilter == null)
		{
			logger.error("获取过滤器失败");
			return false;
		}
		
		// The first pass blocks links under every restriction kind: permanent or timed,
		// forbid-pass or vehicle-type.
		fpFilter.setPermanentForbidpass(true);
		fpFilter.setPermanentVehiclepass(true);
		fpFilter.setTimedForbidpass(true);
		fpFilter.setTimedVehiclepass(true);
		
		ConnJudgerFilter judgerFilter = new ConnJudgerFilter();
		// The same fpFilter instance stays registered in the judger, so the later passes only
		// change its flags and do not register it again.
		judgerFilter.registFilter(fpFilter);
		aConn.setConnFilter(judgerFilter);
		
		aConn.ccSearch();
		int ccCount = aConn.getCcCount();
		
		//输出检查结果
		if (!this.outer.outputCheckResult(ruleId, msg, aConn.getCheckResult()))
		{
			logger.error(msg + "检查结果输出失败");
			return false;
		}
		
		// The first component counts as the main network, so 4 components are logged as 3
		// sub-components.
		if (ccCount > 0)
			logger.info(String.format("%s完成,除主连通网外,存在子连通分量%d个",msg,ccCount-1));
		else
			logger.info(String.format("%s完成, 找到0个连通分量",msg));
		
		//------------------------------------------
		msg = "禁止穿行物理连通性检查(时间段或永久车辆类型限制,时间段穿行限制)";
		
		fpFilter.setPermanentForbidpass(false);
		fpFilter.setTimedForbidpass(true);
		fpFilter.setTimedVehiclepass(true);
		fpFilter.setPermanentVehiclepass(true);
		
		// Clears the state left by the previous search before the next search runs on the same
		// graph.
		this.graph.reset();
		aConn.clear();
		
		aConn.ccSearch();
		ccCount = aConn.getCcCount();
		
		//输出检查结果
		if (!this.outer.outputCheckResult(ruleId, msg, aConn.getCheckResult()))
		{
			logger.error(msg + "检查结果输出失败");
			return false;
		}
		
		if (ccCount > 0)
			logger.info(String.format("%s完成,除主连通网外,存在子连通分量%d个",msg,ccCount-1));
		else
			logger.info(String.format("%s完成, 找到0个连通分量",msg));
		
		//------------------------------------------
		msg = "禁止穿行物理连通性检查(时间段或永久车辆类型限制)";
				
		// The third pass keeps only the vehicle-type limits, timed or permanent.
		fpFilter.setPermanentForbidpass(false);
		fpFilter.setTimedForbidpass(false);
		fpFilter.setTimedVehiclepass(true);
		fpFilter.setPermanentVehiclepass(true);
		
		this.graph.reset();
		aConn.clear();
		
		aConn.ccSearch();
		ccCount = aConn.getCcCount();
		
		//输出检查结果
		if (!this.outer.outputCheckResult(ruleId, msg, aConn.getCheckResult()))
		{
			logger.error(msg + "检查结果输出失败");
			return false;
		}
		
		if (ccCount > 0)
			logger.info(String.format("%s完成,除主连通网外,存在子连通分量%d个",msg,ccCount-1));
		else
			logger.info(String.format("%s完成, 找到0个连通分量",msg));
		
		// Reached only when all three outputs succeed; a failed output returns false at once and
		// skips the remaining passes.
		return true;
	}
}
