/*
 * Process-wide singleton that caches one CheckRuleMapping per data source name, creating it on
 * first request. Both methods synchronize on the instance, so concurrent callers share one list.
 */
package com.qualatra.navicop.check.engine;

import java.util.LinkedList;

/**
 * @ClassName: CheckRuleMgr
 * @Description: 检查规则的管理器
 */
public class CheckRuleMgr {
	private static CheckRuleMgr ruleMgr = new CheckRuleMgr();
	private LinkedList<CheckRuleMapping> ruleTabList = new LinkedList<CheckRuleMapping>();

	private CheckRuleMgr() {

	}

	public static CheckRuleMgr getInstance() {
		return ruleMgr;
	}

	/**
	 * Lookup is a linear scan by exact name.
	 */
	public synchronized CheckRuleMapping getRuleTab(String dataSourceName) {
		for (int i = 0; i < ruleTabList.size(); i++) {
			if (ruleTabList.get(i).getSourceName().compareTo(dataSourceName) == 0) {
				return ruleTabList.get(i);
			}
		}
		CheckRuleMapping mapper = new CheckRuleMapping();
		mapper.setSourceName(dataSourceName);
		ruleTabList.add(mapper);
		return mapper;
	}

	public synchronized void remove(String dataSourceName) {
		// Walking backward keeps the indices valid while removing, so every entry with the name is
		// removed.
		for (int i = ruleTabList.size() - 1; i >= 0; i--) {
			if (ruleTabList.get(i).getSourceName().compareTo(dataSourceName) == 0)
				ruleTabList.remove(i);
		}
	}

}
