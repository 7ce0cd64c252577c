/*
 * Runs a directed connectivity search with the closed-link and walking-link filters combined, then
 * writes the components to the output worker under this rule id. Each non-empty component first
 * has every link pid that the walking-link filter rejects removed. Only these trimmed components
 * go to output, and empty ones are skipped.
 */
package com.qualatra.navicop.check.gdb.conn.rule;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Scc;
import com.qualatra.navicop.check.gdb.conn.filter.ClosedLinkFilter;
import com.qualatra.navicop.check.gdb.conn.filter.ConnJudgerFilter;
import com.qualatra.navicop.check.gdb.conn.filter.WalkingLinkFilter;

import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.ArrayList;

/**
 * 施工道路逻辑连通性检查规则
 * 
 */
public class ClosedLinkDirConnRule extends ConnRule {

	public ClosedLinkDirConnRule() {
		connType = ConnRule.CONNTYPE.DIRCONN;
	}


	/**
	 * 规则执行
	 */
	@Override
	protected boolean runCheck() {
		String msg = "施工道路逻辑连通性检查";
		logger.info(msg +  "开始");
		
		ClosedLinkFilter clFilter = null;
		WalkingLinkFilter wlFilter = null;
		
		// Only the closed-link filter is checked for null before both are registered.
		clFilter = loader.getClosedLinkFilter();
		wlFilter = loader.getWalkingLinkFilter();
		
		if (clFilter == null) {
			logger.error("获取过滤器失败");
			return false;
		}
		
		ConnJudgerFilter judgerFilter = new ConnJudgerFilter();
		
		judgerFilter.registFilter(clFilter);
		judgerFilter.registFilter(wlFilter);
		
		aConn.setConnFilter(judgerFilter);

		aConn.ccSearch();
		int ccCount = aConn.getCcCount();
		ArrayList<Scc> resulttmp = aConn.getCheckResult();
		ArrayList<Scc> result = new  ArrayList<Scc>();
		for(int i = 0; i < resulttmp.size(); i++)
		{
			Scc tmp = resulttmp.get(i);
			int nCount = tmp.sccSet.size();		
			if (nCount == 0)
			{
				continue;
			}
			// The walking-link filter is asked about each link pid with argument 1, and any link
			// it rejects is dropped from the component through the iterator.
			for (IntIterator iter = tmp.sccSet.iterator();iter.hasNext();)
			{
				int linkPid = iter.next();
				if(!wlFilter.isValidLink(linkPid, 1, aConn))
					iter.remove();
			}
			result.add(tmp);
		}
		// If output fails, the rule returns false before the completion log.
		if (!outer.outputCheckResult(ruleId, msg, result)) {
			logger.info(msg + "结果输出失败");
			return false;
		}
			
		// The count includes the main network, so 3 components are logged as 2 sub-components.
		if(ccCount > 0)
			logger.info(String.format("%s完成,除主连通网外,存在子连通分量%d个", msg, ccCount - 1));
		else
			logger.info(String.format("%s完成, 找到0个连通分量", msg));
		
		return true;
	}

}
