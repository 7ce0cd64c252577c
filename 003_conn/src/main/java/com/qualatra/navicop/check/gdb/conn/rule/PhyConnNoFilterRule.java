/*
 * Runs an undirected connectivity search with no link filtering and outputs every component found,
 * logging how many lie outside the main network.
 */
package com.qualatra.navicop.check.gdb.conn.rule;

/**
 * 
 * Description       : 物理连通性检查, 不进行任何条件过滤
 *
 */
public class PhyConnNoFilterRule extends ConnRule
{
	public PhyConnNoFilterRule()
	{
		connType = CONNTYPE.NONDIRCONN;
	}

	@Override
	protected boolean runCheck()
	{
		String msg = "物理连通性检查";
		logger.info(msg + "开始");
		
		// A null filter lets the search take every link into account.
		aConn.setConnFilter(null);
		aConn.ccSearch();
		
		int ccCount = aConn.getCcCount();	
		if (!this.outer.outputCheckResult(ruleId, msg, aConn.getCheckResult()))
		{
			logger.error(msg + "检查结果输出失败");
			return false;
		}
		
		if (ccCount > 0)
			logger.info(String.format("%s完成,除主连通网外,存在子连通分量%d个",msg,ccCount-1));
		else
			logger.info(String.format("%s完成, 找到0个连通分量",msg));
		
		return true;
	}

}
