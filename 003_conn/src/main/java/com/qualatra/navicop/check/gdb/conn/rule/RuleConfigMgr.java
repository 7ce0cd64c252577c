/*
 * Holds rule parameters as (rule ID, name, value) string triples in a single eagerly created
 * instance. The private constructor fills the list from SystemConfig keys, giving a default text
 * for each missing key. Callers read values with getParaValue, where an empty rule ID marks the
 * global range parameters used by the rule classes. setRulePara can add entries later, but lookups
 * return the first match.
 */
package com.qualatra.navicop.check.gdb.conn.rule;

import com.qualatra.navicop.check.gdb.conn.util.SystemConfig;

import java.util.ArrayList;

/**
 * 规则配置管理类 支持配置文件读取及，规则参数的设置及获取
 */
public class RuleConfigMgr {

	/**
	 * An inner class, so each entry is tied to the manager instance that creates it.
	 */
	class RulePara {
		RulePara(String ruleId, String paraName, String paraValue) {
			oRuleId = ruleId;
			oParaName = paraName;
			oParaValue = paraValue;
		}

		String oRuleId = ""; // 规则ID
		String oParaName = ""; // 参数名
		String oParaValue = ""; // 参数值
	}

	/**
	 * 构造函数 私有
	 */
	private RuleConfigMgr() {
		// Runs while the static instance is being built, so SystemConfig is read once, when the
		// class is first initialised.
		getParaFromFile();
	}

	/**
	 * 从配置文件中获得规则参数
	 */
	private void getParaFromFile() {
		// The FC and road rank bounds and the route-adopt bounds go under an empty rule ID; the
		// road rank maximum defaults to 8, not the 9 the rank rule starts from.
		String strValue = SystemConfig.getInstance().getValue("minFc", "1");
		setRulePara("", "FC最小值", strValue);
		strValue = SystemConfig.getInstance().getValue("maxFc", "4");
		setRulePara("", "FC最大值", strValue);

		strValue = SystemConfig.getInstance().getValue("minRoadRank", "1");
		setRulePara("", "道路等级最小值", strValue);
		strValue = SystemConfig.getInstance().getValue("maxRoadRank", "8");
		setRulePara("", "道路等级最大值", strValue);
		strValue = SystemConfig.getInstance().getValue("minRouteAdopt", "2");
		setRulePara("", "路径采纳最小值", strValue);
		strValue = SystemConfig.getInstance().getValue("maxRouteAdopt", "5");
		setRulePara("", "路径采纳最大值", strValue);
		// 配置文件读取限制条件参数
		strValue = SystemConfig.getInstance().getValue("forbid", "1");
		setRulePara("CONN51011", "禁止穿行", strValue);
		strValue = SystemConfig.getInstance().getValue("foreverLimit", "1");
		setRulePara("CONN51011", "永久交限", strValue);
		strValue = SystemConfig.getInstance().getValue("timeLimit", "0");
		setRulePara("CONN51011", "时间段交限", strValue);
		strValue = SystemConfig.getInstance().getValue("pointBlock", "1");
		setRulePara("CONN51011", "点障碍物", strValue);
		strValue = SystemConfig.getInstance().getValue("closedInConstruction", "1");
		setRulePara("CONN51011", "施工中不开放", strValue);
		// 配置文件读取区域内禁止穿行参数
		strValue = SystemConfig.getInstance().getValue("region_pointBlock", "1");
		setRulePara("CONN51012", "点障碍物", strValue);
		strValue = SystemConfig.getInstance().getValue("region_foreverLimit", "1");
		setRulePara("CONN51012", "永久交限", strValue);
		strValue = SystemConfig.getInstance().getValue("region_timeLimit", "0");
		setRulePara("CONN51012", "时间段交限", strValue);
		strValue = SystemConfig.getInstance().getValue("region_closedInConstruction", "1");
		setRulePara("CONN51012", "施工中不开放", strValue);
		strValue = SystemConfig.getInstance().getValue("region_vehicleLimit", "1");
		setRulePara("CONN51012", "车辆类型限制", strValue);
		strValue = SystemConfig.getInstance().getValue("forbid", "1");
		setRulePara("CONN51022", "禁止穿行", strValue);
		strValue = SystemConfig.getInstance().getValue("foreverLimit", "1");
		setRulePara("CONN51022", "永久交限", strValue);
		strValue = SystemConfig.getInstance().getValue("timeLimit", "0");
		setRulePara("CONN51022", "时间段交限", strValue);
		strValue = SystemConfig.getInstance().getValue("pointBlock", "1");
		setRulePara("CONN51022", "点障碍物", strValue);
		strValue = SystemConfig.getInstance().getValue("closedInConstruction", "1");
		setRulePara("CONN51022", "施工中不开放", strValue);
		// 配置文件读取区域内禁止穿行参数
		strValue = SystemConfig.getInstance().getValue("region_pointBlock", "1");
		setRulePara("CONN51023", "点障碍物", strValue);
		strValue = SystemConfig.getInstance().getValue("region_foreverLimit", "1");
		setRulePara("CONN51023", "永久交限", strValue);
		strValue = SystemConfig.getInstance().getValue("region_timeLimit", "0");
		setRulePara("CONN51023", "时间段交限", strValue);
		strValue = SystemConfig.getInstance().getValue("region_closedInConstruction", "1");
		setRulePara("CONN51023", "施工中不开放", strValue);
		strValue = SystemConfig.getInstance().getValue("region_vehicleLimit", "1");
		setRulePara("CONN51023", "车辆类型限制", strValue);
	}

	/**
	 * 获得实例 采用单例模式实现
	 */
	public static RuleConfigMgr getInstance() {
		// The instance is created in a static initializer, so no lazy creation or locking is done
		// here.
		return ruleParaMgr;
	}

	/**
	 * 为规则设置参数信息
	 * 
	 * @param ruleId
	 *            规则ID
	 * @param paraName
	 *            参数名称
	 * @param paraValue
	 *            参数值
	 */
	public void setRulePara(String ruleId, String paraName, String paraValue) {
		// An entry is always appended, never replaced, so a repeated rule ID and name is hidden by
		// the first entry stored.
		ruleParaList.add(new RulePara(ruleId, paraName, paraValue));
	}

	/**
	 * 获得规则参数值
	 * 
	 * @param category
	 *            规则ID
	 * @param paraName
	 *            参数名
	 * @return String 参数值
	 */
	public String getParaValue(String category, String paraName) {
		// The search is a linear scan in insertion order; an unknown pair returns null, which
		// callers that parse numbers turn into a NumberFormatException.
		for (RulePara rp : ruleParaList) {
			if (rp.oRuleId.equals(category) && rp.oParaName.equals(paraName)) {
				return rp.oParaValue;
			}
		}
		return null;
	}

	/**
	 * Instance fields get their initial values before the constructor body runs, so this list
	 * already exists when getParaFromFile adds to it.
	 */
	private ArrayList<RulePara> ruleParaList = new ArrayList<RulePara>();
	private static RuleConfigMgr ruleParaMgr = new RuleConfigMgr();
}
