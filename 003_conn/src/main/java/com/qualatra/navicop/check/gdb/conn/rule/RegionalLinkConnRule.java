/*
 * Runs an undirected connectivity search through a judger holding only the regional-link filter.
 * It then outputs the components under ruleId, returning false if the output fails, and logs the
 * count of sub-components beside the main network.
 */
package com.qualatra.navicop.check.gdb.conn.rule;

import com.qualatra.navicop.check.gdb.conn.filter.ConnJudgerFilter;
import com.qualatra.navicop.check.gdb.conn.filter.RegionalLinkFilter;

/*
 * 
 * Description         : 区域内道路属性物理连通性检查
 *
 */
public class RegionalLinkConnRule extends ConnRule
{
	public RegionalLinkConnRule()
	{
		connType = CONNTYPE.NONDIRCONN;
	}

	@Override
	protected boolean runCheck()
	{
		String msg = "区域内道路属性物理连通性检查";
		logger.info(msg + "开始");
		
		// Shared filter instance, registered as the judger's only filter.
		RegionalLinkFilter rlFilter = RegionalLinkFilter.getInstance();
		
		ConnJudgerFilter judgerFilter = new ConnJudgerFilter();
		judgerFilter.registFilter(rlFilter);
		aConn.setConnFilter(judgerFilter);
			
		aConn.ccSearch();
		int ccCount = aConn.getCcCount();
		
		//输出检查结果
		if (!this.outer.outputCheckResult(ruleId, msg, aConn.getCheckResult()))
		{
			logger.error(msg + "检查结果输出失败");
			return false;
		}
		
		// ccCount minus one leaves out the main network; e.g. 3 components are logged as 2.
		if (ccCount > 0)
			logger.info(String.format("%s完成,除主连通网外,存在子连通分量%d个",msg,ccCount-1));
		else
			logger.info(String.format("%s完成, 找到0个连通分量",msg));
		
		return true;
	}

}
