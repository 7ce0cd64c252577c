/*
 * Reads and writes per-rule rows of the NAVI$JOB table, each keyed by task name and rule code.
 * initRuleStatus inserts a row, and updateRuleStatus builds an UPDATE that sets only the columns
 * whose arguments are non-null. When a rule ends in ERROR, TIME_OUT or BLOCK, updateRuleStatus
 * also sets the related rules from the rule table to BLOCK. getRuleStatus loads code-to-status
 * pairs for a task. Each method takes a connection from the inherited getConnection, closes it in
 * finally, logs SQL failures and reports them as false.
 */
package com.qualatra.navicop.check.engine;

import com.qualatra.navicop.check.core.RuleStatusWriter;
import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.dao.QueryRunner;
import com.qualatra.navicop.common.dao.ResultSetHandlerExt;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedList;

/**
 * 与navi$job表交互操作
 *
 */
public class RuleStatusInfoMapping extends ObjectRelationalMapping implements RuleStatusWriter{
	/**
	 * initRuleStatus writes this into QUEUENAME and getRuleStatus filters on it, so only rows
	 * inserted with the same value are read back.
	 */
	private String queueName = "JAVA";
	
	@Override
	public boolean updateRuleStatus(String taskName, String rule,RULE_STATUS status, String msg, Integer timeout, Timestamp startTime, Timestamp endTime){
		if(taskName == null || rule == null){
			loger.error("输出规则的状态信息时,传入的任务名或规则号为空");
			return false;
		}
		if(status == null && msg == null && timeout == null && startTime == null && endTime == null){
			return true;
		}
		final Connection conn = getConnection();
		if(conn == null){
			loger.error(String.format("更新规则%s的状态信息时,数据库连接获取失败", rule));
			return false;
		}
		StringBuilder sb = new StringBuilder();
		LinkedList<Object> objList = new LinkedList<Object>();
		sb.append("UPDATE NAVI$JOB J SET ");
		
		if(status!= null){
			sb.append(" STATUS=?,");
			objList.add(status.toString());
		}
		if(msg != null){
			sb.append("MESSAGE=?,");
			// Messages longer than 1300 characters are cut to 1300 here, whereas initRuleStatus
			// cuts at 1500.
			if(msg.length() > 1300){
				objList.add(msg.subSequence(0, 1300));
			}else{
				objList.add(msg);
			}
			
		}
		if(timeout != null){
			sb.append("TIMEOUT=?,");
			objList.add(timeout);
		}
		// These columns get the database SYSDATE; the Timestamp arguments only decide whether each
		// column is set, and their values are not used.
		if(startTime != null){
			sb.append("START_TIME=SYSDATE,");
		}
		if(endTime != null){
			sb.append("END_TIME=SYSDATE,");
		}
		// Drops the trailing comma. For example, with only status and msg set this yields "SET
		// STATUS=?,MESSAGE=? WHERE ...", with parameters [status, msg, taskName, rule] in the same
		// order as the placeholders were appended.
		sb.deleteCharAt(sb.length()-1);
		sb.append(" WHERE J.TASK_NAME=? AND J.CODE=? ");
		objList.add(taskName);
		objList.add(rule);
		QueryRunner runner = new QueryRunner();
		final Object[] qParams = objList.toArray();
		try {
			runner.update(conn,sb.toString(),qParams);
			if(status == RULE_STATUS.ERROR||status == RULE_STATUS.TIME_OUT||status == RULE_STATUS.BLOCK){
				CheckRuleMapping ruleMapper = CheckRuleMgr.getInstance().getRuleTab(this.getSourceName());
				ObjectOpenHashSet<String> ruleSet = ruleMapper.getParentRule(rule);
				// Requiring more than one entry keeps at least one other code after the failing
				// rule is removed, so the IN list below is never empty; a set that holds only the
				// rule itself blocks nothing.
				if(ruleSet != null&& ruleSet.size()>1){
					ruleSet.remove(rule);
					// dependent rules are marked as blocked, one placeholder per rule code
					StringBuilder ruleList = new StringBuilder();
					LinkedList<Object> blockParams = new LinkedList<Object>();
					blockParams.add(RULE_STATUS.BLOCK.toString());
					blockParams.add("依赖项" + rule + "失败");
					blockParams.add(taskName);
					for(String ruleName:ruleSet){
						ruleList.append("?,");
						blockParams.add(ruleName);
					}
					// For example, two remaining codes give "IN (?,?)" with parameters [BLOCK,
					// message, taskName, codeA, codeB].
					ruleList.deleteCharAt(ruleList.length()-1);
					final String strSql = String.format("UPDATE NAVI$JOB J SET J.STATUS=?, J.MESSAGE=? WHERE J.TASK_NAME=? AND J.CODE IN (%1$s)"
							, ruleList.toString());
					runner.update(conn,strSql,blockParams.toArray());
				}
			}
			
			
		} catch (SQLException se) {
			loger.error("更新navi$job表规则状态信息失败",se);
			return false;
		}
		finally{
			try {
				if(conn != null){
					conn.close();
				}
				
			} catch (SQLException s) {
			}
			
		}
		
		
		return true;
	}

	
	@Override
	public boolean initRuleStatus(String taskName, String taskType, String ruleId, RULE_STATUS status, String msg,
								  Integer timeout, Timestamp startTime, Timestamp endTime, Integer priority) {
		final Connection conn = getConnection();
		if(conn == null){
			loger.error(String.format("初始化规则%s的状态信息时,数据库连接获取失败", ruleId));
			return false;
		}
		try {
			final String strSql = "INSERT INTO NAVI$JOB(TASK_NAME,CODE,TYPE,STATUS,TIMEOUT,START_TIME,END_TIME,PRIORITY,MESSAGE,QUEUENAME)\r\n" + 
					"VALUES(?,?,?,?,?,?,?,?,?,?)";
			QueryRunner runner = new QueryRunner();
			String info = msg;
			if(info != null && info.length() > 1500){
				info = info.substring(0,1500);
			}
			// Unlike updateRuleStatus, the start and end timestamps are inserted exactly as
			// passed, and status must be non-null because of toString.
			final Object[] params = new Object[]{taskName,ruleId,taskType,status.toString(),timeout,startTime,endTime,priority,info,queueName};
			runner.update(conn,strSql,params);
		} catch (SQLException se) {
			loger.error("Navi$job表中规则执行状态写入失败",se);
			return false;
		}
		finally{

			try {
				if(conn != null){
					conn.close();
				}
				
			} catch (SQLException s) {
			}
			
		}
		
		return true;
	}
	
	@Override
	public boolean getRuleStatus(String taskName, Object2ObjectOpenHashMap<String, RULE_STATUS> rulesStatus){
		if(taskName == null||taskName.isEmpty()){
			loger.error("获取规则的状态信息时,传入的任务名为空");
			return false;
		}
		final Connection conn = getConnection();
		if(conn == null){
			loger.error("获取规则的状态信息时,数据库连接获取失败");
			return false;
		}
		// Clears a map passed in by the caller so that afterwards it holds only the rows from this
		// query.
		if(rulesStatus == null){
			rulesStatus = new Object2ObjectOpenHashMap<String, RULE_STATUS>();
		}else{
			rulesStatus.clear();
		}
		final String strSql = "SELECT j.CODE,  j.STATUS  FROM navi$job j WHERE j.task_name=? AND j.queuename=?";
		try {
			QueryRunner runner = new QueryRunner();
			final int fetchSize = 8000;
			Object[] handerParams = new Object[1];
			handerParams[0] = rulesStatus;
			runner.query(conn, strSql,fetchSize,handerParams, new ResultSetHandlerExt(){

				@Override
				public void handle(ResultSet rs, Object[] handerParams)
						throws SQLException {
					Object2ObjectOpenHashMap<String,RULE_STATUS> rulesStatus = (Object2ObjectOpenHashMap<String, RULE_STATUS>) handerParams[0];
					while(rs.next()){
						// The STATUS column text must exactly match the name of a RULE_STATUS
						// constant for valueOf to map it.
						rulesStatus.put(rs.getString("CODE"), RULE_STATUS.valueOf(rs.getString("STATUS")));
					}
				}
				
			}, taskName, queueName);
		} catch (SQLException se) {
			loger.error("Navi$job表中规则状态获取失败",se);
			return false;
		}
		finally{
			try {
				if(conn != null){
					conn.close();
				}
				
			} catch (SQLException s) {
			}
		}
		return true;
	}



		
}
