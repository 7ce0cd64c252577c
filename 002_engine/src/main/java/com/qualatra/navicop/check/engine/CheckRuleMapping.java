/*
 * Loads validation rules and table dependency records from the database, links them into a
 * dependency graph, and turns a user's rule selection into Java Rule objects wired to their
 * dependencies. parseSelRules drives the flow: getCheckRules reloads ruleRecSet and links dRuleSet
 * and pRuleSet, getUserRuleNames picks the Java rules and sets ruleCount, and getSubRuleTree adds
 * every transitive dependency. Each selected record is then built by reflection into userRuleSet,
 * which getUserJavaRule exposes until the next parse or clear.
 */
package com.qualatra.navicop.check.engine;

import com.qualatra.navicop.check.core.Rule;
import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.dao.QueryRunner;
import com.qualatra.navicop.common.dao.ResultSetHandlerExt;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * @ClassName: CheckRuleMapping
 * @Description: 检查规则与Java对象的映射
 */
public class CheckRuleMapping extends ObjectRelationalMapping {
	/**
	 * Row read from the rules query or the table-dependency query; type is VAL_RULE or VAL_PREP,
	 * and depends holds the comma-separated ids of the records this one needs.
	 */
	class RuleStuct {
		String ruleId;
		String accessName;
		String accessType;
		String depends;
		String logMsg;
		String type;

		/**
		 * Hash and equality use only the enclosing mapping and ruleId, so a probe with just ruleId
		 * set finds the stored record through ObjectOpenHashSet.get.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + (ruleId == null ? 0 : ruleId.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			RuleStuct other = (RuleStuct) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (ruleId == null) {
				if (other.ruleId != null)
					return false;
			} else if (!ruleId.equals(other.ruleId))
				return false;
			return true;
		}

		/**
		 * dRuleSet holds the records this one depends on and pRuleSet holds those that depend on
		 * it; getCheckRules fills both sides of each link.
		 */
		ObjectOpenHashSet<RuleStuct> dRuleSet = new ObjectOpenHashSet<RuleStuct>();
		ObjectOpenHashSet<RuleStuct> pRuleSet = new ObjectOpenHashSet<RuleStuct>();

		private CheckRuleMapping getOuterType() {
			return CheckRuleMapping.this;
		}
	}

	
	/**
	 * All records from the last load, keyed by id and rebuilt by every getCheckRules call.
	 */
	private ObjectOpenHashSet<RuleStuct> ruleRecSet = new ObjectOpenHashSet<RuleStuct>();
	/**
	 * Number of selected validation rules, Java or not, as counted by getUserRuleNames.
	 */
	private int ruleCount = 0;
	private ObjectOpenHashSet<Rule> userRuleSet = new ObjectOpenHashSet<Rule>();
	private Object2ObjectOpenHashMap<String,LinkedList<String>> ruleSuiteMap = null;
	public void clear() {
		ruleRecSet.clear();
		userRuleSet.clear();
	}

	/**
	 * @Title: getRuleCount
	 * @Description: 检查规则条目
	 */
	public int getRuleCount() {
		return ruleCount;
	}

	public ObjectOpenHashSet<Rule> getUserJavaRule() {
		return userRuleSet;
	}

	/**
	 * Returns the ids of the selected Java-accessed records and recounts ruleCount as a side
	 * effect.
	 */
	private ObjectOpenHashSet<String> getUserRuleNames(String userSelRules) {
		ruleCount = 0;
		ObjectOpenHashSet<String> filterRuleSet = new ObjectOpenHashSet<String>();
		// 按名称过滤
		if (userSelRules == null || userSelRules.isEmpty()|| userSelRules.equalsIgnoreCase("ALL")) {
			// all rules
			for (RuleStuct rs : ruleRecSet) {
				// With no explicit selection, only VAL_RULE records are counted, and only those
				// accessed through JAVA are returned.
				if (!rs.type.equalsIgnoreCase("VAL_RULE"))
					continue;
				ruleCount++;
				if (!rs.accessType.equalsIgnoreCase("JAVA"))
					continue;
					filterRuleSet.add(rs.ruleId);
				
					
			}
		} else {// 按用户自定义规则过滤
			// An explicit list is split on commas and each name is trimmed. Unknown names are
			// ignored, every found name is counted, and a name given twice counts twice.
			String[] filters = userSelRules.split(",");
			RuleStuct rs = new RuleStuct();
			RuleStuct finder = null;
			for (String name : filters) {
				rs.ruleId = name.trim();
				finder = (RuleStuct) ruleRecSet.get(rs);
				if (finder != null) {
					ruleCount++;
					if(finder.accessType!=null&&finder.accessType.equalsIgnoreCase("JAVA")){
						filterRuleSet.add(finder.ruleId);
					}
						
				}
			}
		}
		return filterRuleSet;
	}

	public boolean parseSelRules(String userSelRules)
	{
		// Clearing first means a failed parse leaves no rules from an earlier one, though a
		// failure during instantiation keeps the rules already built.
		userRuleSet.clear();
		try {
			if (!getCheckRules()||ruleRecSet.size()==0) {
				
				return false;
			}

			
			ObjectOpenHashSet<String> filterRuleSet=getUserRuleNames(userSelRules);
			
			// A selection with no Java rules is still a success, just with an empty userRuleSet.
			if(filterRuleSet==null||filterRuleSet.size()==0){
				return true;
			}
			//补充被依赖
			ObjectOpenHashSet<String> selRuleNames = new ObjectOpenHashSet<String>();
			// Each id is expanded to its dependency closure, so dependencies are built even when
			// the user did not name them.
			ObjectIterator<String> iter = filterRuleSet.iterator();
			while(iter.hasNext()){
				selRuleNames.addAll(getSubRuleTree(iter.next()));
			}
			//生成java对象
			Rule finder = null;
			Rule curRule = null;
			Rule depRule = null;
			String qualifyName = null;
			RuleStuct rsFinder = new RuleStuct();
			RuleStuct rs = null;
			if (selRuleNames.size() > 0) {

				for (String name : selRuleNames) {
					try {
						rsFinder.ruleId = name;
						rs = (RuleStuct) ruleRecSet.get(rsFinder);
						qualifyName = rs.accessName;
						// accessName is a fully qualified class name, instantiated through its
						// no-argument constructor; the rule id also serves as the rule's name.
						Rule rule = (Rule) Class.forName(qualifyName).newInstance();
						rule.setLogMessage(rs.logMsg);
						rule.setRuleId(rs.ruleId);
						rule.setTaskType(rs.type);
						rule.setName(rs.ruleId);
						userRuleSet.add(rule);
						// A spare instance of the first class built is kept to serve later as a
						// lookup probe.
						if (finder == null) {// 创建一个临时检查对象用于查找
							finder = (Rule) Class.forName(qualifyName).newInstance();
						}
					} catch (Exception e) {
						// Any single failure aborts the whole parse and returns false.
						loger.error("创建检查规则对象失败", e);
						e.printStackTrace();
						return false;
					}
				}

				// construct relationships

				ObjectIterator<Rule> ruleIter = userRuleSet.iterator();
				while (ruleIter.hasNext()) {
					curRule = ruleIter.next();
					rsFinder.ruleId = curRule.getRuleId();
					rs = (RuleStuct) ruleRecSet.get(rsFinder);
					// For each built rule, the probe's name is set to each dependency id to fetch
					// the matching built instance; dependencies without one are skipped.
					ObjectIterator<RuleStuct> rsIter = rs.dRuleSet.iterator();
					while (rsIter.hasNext()) {
						finder.setName(rsIter.next().ruleId);
						depRule = (Rule) userRuleSet.get(finder);
						if (depRule != null) {

							curRule.addDependentTask(depRule);
						}
					}
				}

				
			}
		} catch (Throwable t) {

			loger.error("检查规则解析失败", t);
			return false;
		}
		return true;
	}

	/**
	 * @Title: getSubRuleTree
	 * @Description: 遍历子规则
	 */
	private ObjectOpenHashSet<String> getSubRuleTree(String ruleId) {
		// Returns the id plus all ids it reaches through depends, recursively; an unknown id gives
		// an empty set. Example: if A depends on "B, C" and C depends on D, A gives {A, B, C, D}.
		if (ruleId == null || ruleId.isEmpty() || ruleRecSet.size() == 0) {
			return null;
		}
		ObjectOpenHashSet<String> result = new ObjectOpenHashSet<String>();
		CheckRuleMapping.RuleStuct rsFinder = new RuleStuct();
		CheckRuleMapping.RuleStuct rsAim = null;
		rsFinder.ruleId = ruleId;
		rsAim = (CheckRuleMapping.RuleStuct) ruleRecSet.get(rsFinder);
		if (rsAim == null) {
			return result;
		} else {
			result.add(ruleId);
		}
		if (rsAim.depends == null) {// 无本身依赖关系

		} else {
			String[] depNames = rsAim.depends.split(",");
			for (String name : depNames) {
				result.addAll(getSubRuleTree(name.trim()));
			}
		}
		return result;
	}

	/**
	 * @Title: getParentRule
	 * @Description: 遍历上级规则
	 */
	public ObjectOpenHashSet<String> getParentRule(String ruleId) {
		// Mirror of getSubRuleTree that walks pRuleSet upward; in the example above, D yields {D,
		// C, A}.
		if (ruleId == null || ruleId.isEmpty() || ruleRecSet.size() == 0) {
			return null;
		}
		ObjectOpenHashSet<String> result = new ObjectOpenHashSet<String>();
		CheckRuleMapping.RuleStuct rsFinder = new RuleStuct();
		CheckRuleMapping.RuleStuct rsAim = null;
		rsFinder.ruleId = ruleId;
		rsAim = (CheckRuleMapping.RuleStuct) ruleRecSet.get(rsFinder);
		if (rsAim == null) {
			return result;
		} else {
			result.add(ruleId);
		}

		ObjectIterator<RuleStuct> iter = rsAim.pRuleSet.iterator();
		while (iter.hasNext()) {
			result.addAll(getParentRule(iter.next().ruleId));
		}

		return result;
	}

	/**
	 * @Title: getCheckRules
	 * @Description: 从数据库加载检查规则
	 */
	private boolean getCheckRules() {
		ruleRecSet.clear();
		Connection conn = getConnection();
		if (conn == null)
			return false;
		// The REGION_INFO parameter picks the query. When it is null or ML, rules whose HKMC_FLAG
		// contains D or is null are kept; any other value keeps those with H, M or null.
		String strSql = "SELECT P.PARAMETER FROM M_PARAMETER P WHERE P.NAME='REGION_INFO'";
		String region = null;
		try {
			// 根据区域筛选
			QueryRunner runner = new QueryRunner();
			region = runner.queryForString(conn, strSql);
			if (region != null && !region.equalsIgnoreCase("ML"))
				strSql = " SELECT R.RULE_ID, R.LOGMSG, R.ACCESSOR_TYPE, R.DEPENDS,  \r\n"
						+ "  CASE WHEN UPPER(R.ACCESSOR_TYPE)='JAVA' THEN R.ACCESSOR_NAME ELSE NULL END ACCESSOR_NAME\r\n"
						+ "  FROM NI_VAL_RULE R WHERE R.STATUS = 'E' AND R.APP_FLAG LIKE '%G%'   \r\n"
						+ "  AND (R.HKMC_FLAG LIKE '%H%' OR  R.HKMC_FLAG LIKE '%M%' OR R.HKMC_FLAG IS NULL) ";
			else
				strSql = "  SELECT R.RULE_ID, R.LOGMSG, R.ACCESSOR_TYPE, R.DEPENDS ,\r\n"
						+ " CASE WHEN UPPER(R.ACCESSOR_TYPE)='JAVA' THEN R.ACCESSOR_NAME ELSE NULL END ACCESSOR_NAME\r\n"
						+ " FROM NI_VAL_RULE R \r\n"
						+ " WHERE R.STATUS = 'E'  AND R.APP_FLAG LIKE '%G%'  \r\n"
						+ "AND (R.HKMC_FLAG LIKE '%D%' OR R.HKMC_FLAG IS NULL) ";
			// Both queries fill the same ruleRecSet; ACCESSOR_NAME is read only for JAVA accessors
			// and arrives as a CLOB.
			int fetchSize = 1000;
			Object[] handerParams = new Object[] { ruleRecSet };
			runner.query(conn, strSql, fetchSize, handerParams,
					new ResultSetHandlerExt() {
						@Override
						public void handle(ResultSet rs, Object[] handerParams)
								throws SQLException {
							ObjectOpenHashSet<RuleStuct> ruleRecList = (ObjectOpenHashSet<RuleStuct>) handerParams[0];
							while (rs.next()) {
								RuleStuct rule = new RuleStuct();
								rule.ruleId = rs.getString("RULE_ID");
								rule.accessType = rs.getString("ACCESSOR_TYPE");
								rule.logMsg = rs.getString("LOGMSG");
								rule.depends = rs.getString("DEPENDS");
								Clob cb = rs.getClob("ACCESSOR_NAME");
								rule.accessName = ObjectRelationalMapping
										.clob2String(cb);
								rule.type = "VAL_RULE";
								ruleRecList.add(rule);
							}
						}

					});

			// Table dependency rows join the set as VAL_PREP records keyed by table name. A row
			// whose id is already present is not added, so the earlier record stays.
			strSql = "  SELECT D.TABNAME, D.ACCESSOR_TYPE, \r\n"
					+ " CASE WHEN UPPER(D.ACCESSOR_TYPE)='JAVA' THEN D.ACCESSOR_NAME ELSE NULL END ACCESSOR_NAME,\r\n"
					+ " D.DEPENDS FROM NI_TAB_DEPENDS D ";
			runner.query(conn, strSql, fetchSize, handerParams,
					new ResultSetHandlerExt() {
						@Override
						public void handle(ResultSet rs, Object[] handerParams)
								throws SQLException {
							ObjectOpenHashSet<RuleStuct> ruleRecList = (ObjectOpenHashSet<RuleStuct>) handerParams[0];
							while (rs.next()) {
								RuleStuct rule = new RuleStuct();
								rule.ruleId = rs.getString("TABNAME");
								rule.accessType = rs.getString("ACCESSOR_TYPE");
								rule.depends = rs.getString("DEPENDS");
								Clob cb = rs.getClob("ACCESSOR_NAME");
								rule.accessName = ObjectRelationalMapping
										.clob2String(cb);
								rule.type = "VAL_PREP";
								ruleRecList.add(rule);
							}
						}

					});
		} catch (SQLException se) {
			loger.error(null, se);
			return false;
		} finally {
			// The connection is closed in every case before linking, since linking needs only the
			// in-memory set.
			try {
				conn.close();
			} catch (SQLException e) {
			}
		}

		// build dependancy relationship
		ObjectIterator<RuleStuct> iter = ruleRecSet.iterator();
		RuleStuct rs = null;
		RuleStuct drs = null;
		RuleStuct finder = new RuleStuct();
		while (iter.hasNext()) {
			rs = iter.next();
			if (rs.depends == null || rs.depends.isEmpty()) {// 无本身依赖关系
				continue;
			}
			// Each comma-separated name must match a loaded id exactly. An unknown name logs the
			// pair and fails the whole load, leaving the links made so far in place.
			String[] depRuleNames = rs.depends.split(",");
			for (String rname : depRuleNames) {
				finder.ruleId = rname;
				drs = (RuleStuct) ruleRecSet.get(finder);
				if (drs == null) {
					loger.error("分析规则" + rs.ruleId + "的依赖关系失败,依赖项" + rname + "不存在");
					return false;
				}
				rs.dRuleSet.add(drs);
				drs.pRuleSet.add(rs);

			}
		}
		return true;
	}
	/**
	 * @param ruleSuiteMap the ruleSuiteMap to set
	 */
	public void setRuleSuiteMap(Object2ObjectOpenHashMap<String,LinkedList<String>> ruleSuiteMap) {
		this.ruleSuiteMap = ruleSuiteMap;
	}

	

}
