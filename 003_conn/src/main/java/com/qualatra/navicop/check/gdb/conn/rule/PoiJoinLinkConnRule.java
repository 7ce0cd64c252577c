/*
 * Runs an undirected connectivity search through a judger holding only the POI-join-link filter.
 * It outputs the components under ruleId and logs their count beside the main network.
 */
package com.qualatra.navicop.check.gdb.conn.rule;

import com.qualatra.navicop.check.gdb.conn.filter.ConnJudgerFilter;
import com.qualatra.navicop.check.gdb.conn.filter.PoiJoinLinkFilter;

/*
 * Description : POI联接路物理连通检查
 */
public class PoiJoinLinkConnRule extends ConnRule
{
	public PoiJoinLinkConnRule()
	{
		connType = CONNTYPE.NONDIRCONN;
	}

	@Override
	protected boolean runCheck()
	{
		String msg = "POI连接路物理连通性检查";
		logger.info(msg + "开始");
		
		// The filter comes from a shared instance rather than from the loader, so it is not
		// checked for null here.
		PoiJoinLinkFilter pjlFilter = PoiJoinLinkFilter.getInstance();
		
		ConnJudgerFilter judgerFilter = new ConnJudgerFilter();
		judgerFilter.registFilter(pjlFilter);
		aConn.setConnFilter(judgerFilter);
			
		aConn.ccSearch();
		int ccCount = aConn.getCcCount();
		
		//输出检查结果
		if (!this.outer.outputCheckResult(ruleId, msg, aConn.getCheckResult()))
		{
			logger.error(msg + "结果输出失败");
			return false;
		}
		
		// With 1 component the log reports 0 sub-components; ccCount of 0 gets its own message.
		if (ccCount > 0)
			logger.info(String.format("%s完成,除主连通网外,存在子连通分量%d个",msg,ccCount-1));
		else
			logger.info(String.format("%s完成, 找到0个连通分量",msg));
		
		return true;
	}
}
