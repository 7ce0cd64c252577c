/*
 * Runs a directed connectivity search over the road graph with the bus-lane and ten-link filters
 * combined, then logs how many components exist apart from the main network. Before output, each
 * non-empty component in the search result has every link pid that the ten-link filter rejects
 * removed from its set, and those components are gathered into a separate list.
 */
package com.qualatra.navicop.check.gdb.conn.rule;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Scc;
import com.qualatra.navicop.check.gdb.conn.filter.BusLanesFilter;
import com.qualatra.navicop.check.gdb.conn.filter.ConnJudgerFilter;
import com.qualatra.navicop.check.gdb.conn.filter.TenLinkFilter;

import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.ArrayList;

/**
 * 公交专用道逻辑连通性检查规则
 *
 */
public class BusLanesDirConnRule extends ConnRule {

	public BusLanesDirConnRule() {
		connType = ConnRule.CONNTYPE.DIRCONN;
	}

	/**
	 * 规则执行
	 */
	@Override
	protected boolean runCheck() {
		
		String msg = "公交专用道逻辑浮岛连通性检查";
		logger.info(msg + "开始");

		BusLanesFilter clFilter = null;
		TenLinkFilter tlFilter = null;

		// Both filters come from the injected loader, but only the bus-lane filter is checked for
		// null before it is registered.
		clFilter = loader.getBusLanesFilter();
		tlFilter = loader.getTenLinkFilter();

		if (clFilter == null) {
			logger.error("获取过滤器失败");
			return false;
		}

		ConnJudgerFilter judgerFilter = new ConnJudgerFilter();

		judgerFilter.registFilter(clFilter);
		judgerFilter.registFilter(tlFilter);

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
			// Removing through the iterator edits each component's set in place, so the Scc
			// objects held in the list returned by getCheckResult are themselves trimmed.
			for (IntIterator iter = tmp.sccSet.iterator();iter.hasNext();)
			{
				int linkPid = iter.next();
				if(!tlFilter.isValidLink(linkPid, 1, aConn))
					iter.remove();
			}
			result.add(tmp);
		}
		if (!outer.outputCheckResult(ruleId, msg, aConn.getCheckResult())) {
			logger.info(msg + "结果输出失败");
			return false;
		}

		// ccCount includes the main network, so the log reports one fewer; for example, 4
		// components are logged as 3 sub-components.
		if (ccCount > 0)
			logger.info(String.format("%s完成,除主连通网外,存在子连通分量%d个", msg, ccCount - 1));
		else
			logger.info(String.format("%s完成, 找到0个连通分量", msg));

		
		return true;
	}
}
