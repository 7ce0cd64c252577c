/*
 * Runs the stored-procedure side of a check task on a named data source and records each outcome
 * in a CheckResultBuilder. Each check method opens a connection through getConnection and calls a
 * procedure in the GLM_VALIDATION package through QueryRunner. An anonymous builder binds the
 * inputs and registers the OUT parameters, and an anonymous handler reads those OUT values into
 * the builder. Callers first set the data source name, task name, rule selection and connection
 * parameters, then call prepareCheck, defaultRuleCheck or runCheck; run() executes only runCheck
 * and passes its result to setResult. The three check methods write into and return the same
 * builder instance, while stopCheck builds its own.
 */
package com.qualatra.navicop.check.engine;

import com.qualatra.navicop.check.engine.CheckResultBuilder.STATE;
import com.qualatra.navicop.common.dao.DataSourceMgr;
import com.qualatra.navicop.common.dao.ProcedureBuilder;
import com.qualatra.navicop.common.dao.ProcedureHandler;
import com.qualatra.navicop.common.dao.QueryRunner;
import com.qualatra.navicop.common.exception.NavException;
import com.qualatra.navicop.common.parallel.NavTask;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

public class PlsqlCheckAgent extends NavTask{
	private String taskName = null;
	
	private String vmUserName;
	private String vmPasswd;
	private String vmHost;
	private String vmPort;
	private String vmSid;
	
	private String kdbUserName;
	private String kdbPasswd;
	private String kdbHost;
	private String kdbPort;
	private String kdbSid;
	
	private String userSelRuleIds;
	private int timeOut;
	private String dataSourceName;
    
	/**
	 * Shared by getConnection and the three check methods, so a failure that getConnection records
	 * here is exactly what those methods return when they receive a null connection.
	 */
	private CheckResultBuilder resultBuilder = new CheckResultBuilder();
	
	public void setDataSourceName(String name){
		this.dataSourceName = name;
	}
	/**
	 * Returns null instead of throwing, both when no data source is registered under
	 * dataSourceName and when the connection cannot be opened; in either case the reason is first
	 * recorded as ERROR in resultBuilder.
	 */
	public Connection getConnection(){
		try {
			DataSource ds = DataSourceMgr.getInstance().getDataSource(dataSourceName);
			if( ds == null){
				resultBuilder.setResult("未找到sourceName为"+dataSourceName+"的数据源 ", STATE.ERROR);
				return null;
			}
			Connection conn = ds.getConnection();
			return conn;
		} catch (SQLException se) {
			resultBuilder.setResult("获取数据库连接失败"+NavException.getStackMsg(se), STATE.ERROR);
		}
		return null;
	}
    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskName() {
        return taskName;
    }
    
	public void setDmsDbParam(String username,String passwd,String host,String port,String sid){
	   this.vmUserName = username;
	   this.vmPasswd = passwd;;
	   this.vmHost = host;
	   this.vmPort = port;
	   this.vmSid = sid;
	}
	
	/**
	 * These values reach PREPARE_RULE through prepareCheck, in this order, as procedure parameters
	 * 4 to 8.
	 */
	public void setKdbParam(String username,String passwd,String host,String port,String sid){
		this.kdbUserName = username;
		this.kdbPasswd = passwd;
		this.kdbHost = host;
		this.kdbPort = port;
		this.kdbSid = sid;
	}
	
	/**
	 * The rule selection is sent by runCheck and the timeout by prepareCheck.
	 */
	public void setUserRules(String userRules,int timeout){
		 this.userSelRuleIds = userRules;
	          this.timeOut = timeout; 
	}
	
	
	public String getUserRules() {
		return userSelRuleIds;
	}
	
	public int getUserTimeout(){
		return this.timeOut;
	}
	
    /**
     * Sends the task name to DEFAULT_RULE_CHECK and reads back a description and a count; a count
     * of 0 gives PART_SUCCESS with that description, and any other count gives ALL_SUCCESS with a
     * fixed message.
     */
    public CheckResultBuilder defaultRuleCheck(){
    	final String sql = "call GLM_VALIDATION.DEFAULT_RULE_CHECK(?,?,?)";
    	Connection conn = null;
		try {
			conn = getConnection();
			if(conn == null){	
				return resultBuilder;				
			}
			QueryRunner runner = new QueryRunner();
			// QueryRunner hands these arrays to the anonymous builder and handler, which is how
			// the task name reaches the statement and how the outcome reaches resultBuilder.
			Object[] builderParams = new Object[1];
			builderParams[0] = taskName;
			Object[] handlerParams = new Object[1];
			handlerParams[0] = resultBuilder;
			runner.procedureExecute(conn, sql,
					builderParams, new ProcedureBuilder(){
						@Override
						public void build(CallableStatement procStmt,
								Object[] builderParams) throws SQLException {
						    procStmt.setString(1, builderParams[0].toString());
						    procStmt.registerOutParameter(2, Types.VARCHAR);
						    procStmt.registerOutParameter(3, Types.INTEGER);
							
						}
			},handlerParams,new ProcedureHandler() {
					@Override
					public void handle(CallableStatement procStmt, Object[] handerParams)
							throws SQLException {
						CheckResultBuilder resultBuilder = (CheckResultBuilder)handerParams[0];
					     String desc=procStmt.getString(2);
					     int n = procStmt.getInt(3);
							// For example, a count of 0 stores the procedure's own description as
							// PART_SUCCESS, while a count of 3 stores the fixed success text as
							// ALL_SUCCESS.
							if(n==0){
								resultBuilder.setResult(desc,STATE.PART_SUCCESS);
							}else{
								resultBuilder.setResult("默认检查项执行成功",STATE.ALL_SUCCESS);
							}
					}
				});
		} catch (Throwable t) {
           resultBuilder.setResult("pl/sql默认检查接口意外终止:"+NavException.getStackMsg(t), STATE.ERROR);
		}
		finally{
			try {
				if(conn != null){
					conn.close();
				}
				
			} catch (SQLException e) {
			}
		}
		return resultBuilder;
    	
    }
	
	
    /**
     * Sends the task name, timeout and the five connection parameters to PREPARE_RULE; a non-empty
     * text in OUT parameter 2 is stored as ERROR, and a null or empty text means ALL_SUCCESS.
     */
    public CheckResultBuilder prepareCheck(){
        final String sql = "call GLM_VALIDATION.PREPARE_RULE(?,?,?,?,?,?,?,?)";
        Connection conn = null;
		try {
			conn = getConnection();
			if(conn == null){	
				return resultBuilder;				
			}
			QueryRunner runner = new QueryRunner();
			// Seven inputs fill eight placeholders because position 2 is an OUT parameter, so from
			// index 1 onward array index i binds to position i+2.
			Object[] builderParams = new Object[7];
			builderParams[0] = taskName;
		    builderParams[1] = timeOut;
			builderParams[2] = kdbUserName;
			builderParams[3] = kdbPasswd;
			builderParams[4] = kdbHost;
			builderParams[5] = kdbPort;
			builderParams[6] = kdbSid;
			Object[] handlerParams = new Object[1];
		    handlerParams[0] = resultBuilder;
			runner.procedureExecute(conn, sql,
					builderParams, new ProcedureBuilder(){
						@Override
						public void build(CallableStatement procStmt,
								Object[] builderParams) throws SQLException {
						    // Each element goes through toString, so a connection field that was
						    // never set raises NullPointerException here, which the outer
						    // Throwable catch records as ERROR.
						    procStmt.setString(1, builderParams[0].toString());
						    procStmt.registerOutParameter(2, Types.VARCHAR);
						    // The timeout is boxed into the array and parsed back from its text;
						    // because it started as an int, the parse always succeeds.
						    procStmt.setInt(3, Integer.parseInt(builderParams[1].toString()));
						    procStmt.setString(4, builderParams[2].toString());
						    procStmt.setString(5, builderParams[3].toString());
						    procStmt.setString(6, builderParams[4].toString());
						    procStmt.setString(7, builderParams[5].toString());
						    procStmt.setString(8, builderParams[6].toString());
						    						}
			},handlerParams,new ProcedureHandler() {
					@Override
					public void handle(CallableStatement procStmt, Object[] handerParams)
							throws SQLException {
						CheckResultBuilder resultBuilder = (CheckResultBuilder)handerParams[0];
					     String result=procStmt.getString(2);
				        if(result!=null&&!result.isEmpty()){
				        	resultBuilder.setResult(result,STATE.ERROR);
				        }else{
							resultBuilder.setResult("环境检测成功",STATE.ALL_SUCCESS);				        	
				        }
					}
				});
		} catch (Throwable t) {
			resultBuilder.setResult("prepareCheck检查接口意外终止:"+NavException.getStackMsg(t), STATE.ERROR);
		}
		finally{
			try {
				if(conn != null){
					conn.close();
				}
				
			} catch (SQLException e) {
			}
		}
		return resultBuilder;
    }

    /**
     * Sends the task name and rule selection to RUN_CHECK_TASK; any normal return is stored as
     * ALL_SUCCESS, with the description from OUT parameter 3.
     */
    public CheckResultBuilder runCheck(){
        final String sql = "call GLM_VALIDATION.RUN_CHECK_TASK(?,?,?)";
        Connection conn = null;
		try {
			conn = getConnection();
			if(conn == null){	
				return resultBuilder;				
			}
			QueryRunner runner = new QueryRunner();
			Object[] builderParams = new Object[2];
			builderParams[0] = taskName;
		    builderParams[1] = userSelRuleIds;
			Object[] handlerParams = new Object[1];
		    handlerParams[0] = resultBuilder;
			runner.procedureExecute(conn, sql,
					builderParams, new ProcedureBuilder(){
						@Override
						public void build(CallableStatement procStmt,
								Object[] builderParams) throws SQLException {
						    procStmt.setString(1, builderParams[0].toString());
						    String userRules = builderParams[1].toString();
							// The rule selection is bound as a character stream of its own length
							// rather than with setString, so the whole id list is passed as one
							// stream.
							StringReader reader = new StringReader(userRules);
							procStmt.setCharacterStream(2, reader, userRules.length());
						    procStmt.registerOutParameter(3, Types.VARCHAR);
						}
			},handlerParams,new ProcedureHandler() {
					@Override
					public void handle(CallableStatement procStmt, Object[] handerParams)
							throws SQLException {
						CheckResultBuilder resultBuilder = (CheckResultBuilder)handerParams[0];
					     String desc=procStmt.getString(3);
							resultBuilder.setResult(desc,STATE.ALL_SUCCESS);
					}
				});
		} catch (Throwable t) {
           resultBuilder.setResult("pl/sql检查接口意外终止:"+NavException.getStackMsg(t), STATE.ERROR);
		}
		finally{
			try {
				if(conn != null){
					conn.close();
				}
				
			} catch (SQLException e) {
			}
		}
		return resultBuilder;
    }

    /**
     * Uses a fresh result object, so a stop request leaves resultBuilder untouched. When the task
     * name or data source name is null or empty, the request reports success without contacting
     * the database.
     */
    public CheckResultBuilder stopCheck() {
    	CheckResultBuilder result = new CheckResultBuilder();
    	if(this.taskName == null || this.taskName.isEmpty() || this.dataSourceName == null || dataSourceName.isEmpty()){
    		result.setResult("pl/sql停止检查接口调用成功", STATE.ALL_SUCCESS);
    		return result;
    	}
         final String sql = "call NAVI_PARALLEL_JOB.KILL_TASK(?)";
       	Connection conn = null;
   		try {
   			conn = getConnection();
   			if(conn == null){	
   				// getConnection wrote its failure reason into the shared resultBuilder; that
   				// reason is copied into this call's result, then resultBuilder is reset.
   				result.setResult(resultBuilder.getMessage(), resultBuilder.getState());
   				this.resultBuilder.reset();
   				return result;				
   			}
   			QueryRunner runner = new QueryRunner();
   			final Object[] objParams = new Object[1];
   			objParams[0] = taskName;

   			// KILL_TASK receives only the task name and no OUT parameter is read, so a normal
   			// return from this call is taken as success.
   			runner.procedureExecute(conn, sql,objParams);
   			result.setResult("pl/sql停止检查接口调用成功", STATE.ALL_SUCCESS);
   		} catch (Throwable t) {
           result.setResult("pl/sql停止检查接口调用失败:"+NavException.getStackMsg(t), STATE.ERROR);
   		}
   		finally{
   			try {
   				if(conn != null){
   					conn.close();
   				}
   				
   			} catch (SQLException e) {
   			}
   		}
   		return result;

    }

    /**
     * Entry point when this runs as a NavTask; only runCheck happens here, so prepareCheck and
     * defaultRuleCheck have to be called separately.
     */
    public void run() {
        setResult(runCheck());            
    }





}
