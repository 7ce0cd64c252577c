/*
 * Runs a non-directed connectivity search with only the develop-state link filter, writes every
 * component found to output, and logs how many components exist apart from the main network.
 */
package com.qualatra.navicop.check.gdb.conn.rule;

import com.qualatra.navicop.check.gdb.conn.filter.ConnJudgerFilter;
import com.qualatra.navicop.check.gdb.conn.filter.DevelopStateLinkFilter;

/**
 * 开发状态物理连通性检查规则
 * 
 */
public class DevStateLinkConnRule extends ConnRule {

	public DevStateLinkConnRule() {
		connType = ConnRule.CONNTYPE.NONDIRCONN;
	}


	/**
	 * 规则执行
	 */
	@Override
	protected boolean runCheck() {
		String msg = "开发状态物理连通性检查";
		logger.info(msg +  "开始");
		
		// The filter comes from its own getInstance rather than from the loader, and it is
		// registered without a null check.
		DevelopStateLinkFilter dslFilter = DevelopStateLinkFilter.getInstance();
				
		ConnJudgerFilter judgerFilter = new ConnJudgerFilter();
		
		judgerFilter.registFilter(dslFilter);
		
		aConn.setConnFilter(judgerFilter);

		aConn.ccSearch();
		int ccCount = aConn.getCcCount();
		// If output fails, the rule returns false before the completion log.
		if (!outer.outputCheckResult(ruleId,msg,aConn.getCheckResult())) {
			logger.error(msg + "结果输出失败");
			return false;
		}
		
		if(ccCount > 0)
			logger.info(String.format("%s完成,除主连通网外,存在子连通分量%d个", msg, ccCount - 1));
		else
			logger.info(String.format("%s完成, 找到0个连通分量", msg));
		
		return true;
	}

}
