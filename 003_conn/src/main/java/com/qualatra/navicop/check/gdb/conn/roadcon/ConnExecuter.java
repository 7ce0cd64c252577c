/*
 * Runs a road-connectivity check as a parallel task. Configured rules are split into undirected
 * and directed groups, the loader and output worker are initialised, and each group runs against
 * one shared graph with its own connectivity algorithm; results are then finalised and transferred
 * under the task name. The loader, output worker, graph and current algorithm are fields handed to
 * every rule in turn. Setters only matter before run, whose finally block clears the rules and
 * drops the loader and output worker.
 */
package com.qualatra.navicop.check.gdb.conn.roadcon;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Conn;
import com.qualatra.navicop.check.gdb.conn.arithmetic.PhysicsConn;
import com.qualatra.navicop.check.gdb.conn.arithmetic.TarjanConn;
import com.qualatra.navicop.check.gdb.conn.graph.RoadGraph;
import com.qualatra.navicop.check.gdb.conn.io.CheckOutputWorker;
import com.qualatra.navicop.check.gdb.conn.io.DataLoadWorker;
import com.qualatra.navicop.check.gdb.conn.rule.ConnRule;
import com.qualatra.navicop.check.gdb.conn.rule.RuleConfigMgr;
import com.qualatra.navicop.check.gdb.conn.util.SystemConfig;
import com.qualatra.navicop.common.parallel.NavTask;
import com.qualatra.navicop.common.util.SysToolkit;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.apache.log4j.Logger;

public class ConnExecuter extends NavTask{

	/**
	 * Both workers get the same source name, so rules read and write the same model data.
	 */
	public void setGdbModelDataSouceName(String sourceName){
		loader.setSourceName(sourceName);
		outer.setSourceName(sourceName);
	}
	
	/**
	 * Writes to the singleton RuleConfigMgr, so the value is shared beyond this task.
	 */
	public void setRuleParam(String ruleId,String paramName,String strValue){
		RuleConfigMgr rcMgr = RuleConfigMgr.getInstance();
		rcMgr.setRulePara(ruleId, paramName, strValue);
	}
	
	/**
	 * Rules are keyed by id, so a duplicate id replaces the earlier rule; the map is not cleared,
	 * so repeated calls accumulate rules.
	 */
	public void setBatchValRules(LinkedList<ConnRule> ruleList,boolean bOutputMainConn){
		outer.setOutputMainConn(bOutputMainConn);
		for(ConnRule cr : ruleList){
			checkRuleMap.put(cr.getRuleId(), cr);
		}
	}
	
	public void setTaskName(String taskName){
		this.taskName=taskName;
	}
	
	/**
	 * Any Throwable, including Errors, becomes EXE_FAILURE with a wrapped exception, and release
	 * runs on every path.
	 */
	public void run()
	{
		try
		{
			boolean result=execConnCheck();
			if(result){
				logger.info("连通性检查执行成功");
				this.setStatus(NavTask.STATUS.SUCCESS);
			}
			else{
				logger.error("连通性检查执行失败");
				this.setStatus(NavTask.STATUS.EXE_FAILURE);
			}
			this.setResult(new Boolean(result));
		} catch(Throwable t)
		{
			logger.error("连通性检查执行失败");
			this.setStatus(NavTask.STATUS.EXE_FAILURE);
			this.setResult(new Boolean(false));
			this.setException(new Exception(t));
		}finally{
			release();
		}
	}
	
	
	/**
	 * Stages must run in this order: initial decides which graphs are needed, the workers
	 * initialise, the undirected pass runs before the directed one, and onOutputOver precedes
	 * transferCheckResult. A stop request is checked between stages.
	 */
	public boolean execConnCheck(){
		Date start = new Date();
		if(!initial())
			return false;
		if(this.wantStop()){
			logger.error("用户要求终止连通性检查,程序退出");
			return false;
		}
		// An empty rule set returns true, unlike the other early exits.
		if(this.checkRuleMap.size()==0){
			logger.error("未选择检查规则项,程序退出");
			return true;
		}
		if(bDirConnCheck==false&&bNonDirConnCheck==false){
			logger.error("用户输出规则号错误,未命中检查项,程序退出");
			return false;
		}
		if(!loader.init())
			return false;
		if(this.wantStop()){
			logger.error("用户要求终止连通性检查,程序退出");
			return false;
		}
		if(!outer.init())
			return false;
		if(this.wantStop()){
			logger.error("用户要求终止连通性检查,程序退出");
			return false;
		}
		if(bNonDirConnCheck){
			if(!nonDirMapCheck()){
				logger.error("无向图连通性检查失败");
				return false;
			}
		}
		if(bDirConnCheck){
			if(!dirMapCheck()){
				logger.error("有向图连通性检查失败");
				return false;
			}
		}
		if(!outer.onOutputOver())
			return false;
		if(this.wantStop()){
			logger.error("用户要求终止连通性检查,程序退出");
			return false;
		}
		if(!outer.transferCheckResult(taskName))
			return false;
		Date end = new Date();
		logger.info("连通性检查结束,历时"+SysToolkit.getTimeSpanString(start, end));
		return true;
	}
	
	/**
	 * Also forwards the stop to the loader and to the current algorithm, which is non-null only
	 * during a graph pass.
	 */
	public void stop(){
		super.stop();
		if(loader!=null)
			loader.stop();
		if(sccConn!=null)
			sccConn.stop();
	}
	
	/**
	 * Loads the directed graph into the shared graph, then runs each non-undirected rule with a
	 * TarjanConn.
	 */
	private boolean dirMapCheck(){
		logger.info("开始进行有向图连通性检查...");
		if(!loader.loadDirLinkGraph(graph)){
			logger.error("加载有向图失败");
			return false;
		}
		if(this.wantStop()){
			logger.error("用户要求终止连通性检查,程序退出");
			return false;
		}
		sccConn = this.getSccConn();
		this.sccConn.setGraph(graph);
		Set<String> keys = checkRuleMap.keySet();
		Iterator<String> iter = keys.iterator();
		String strRuleId = null;
		ConnRule aRule = null;
		while(iter.hasNext()){
			strRuleId = iter.next();
			aRule = checkRuleMap.get(strRuleId);
			// Any type other than NONDIRCONN counts as directed, matching how initial sets
			// bDirConnCheck.
			if(aRule.getConnType()==ConnRule.CONNTYPE.NONDIRCONN)
				continue;
			// Resetting before each rule keeps one rule's results from carrying into the next.
			sccConn.reset();
			graph.reset();
			aRule.setConn(sccConn);
			aRule.setConnOutputWorker(outer);
			aRule.setDataLoadWorker(loader);
			aRule.setGraph(graph);
			aRule.run();
			if(this.wantStop()){
				logger.error("用户要求终止连通性检查,程序退出");
				sccConn.reset();
				graph.reset();
				return false;
			}
		}
		logger.info("有向图连通性检查完成");
		sccConn.reset();
		graph.reset();
		// Nulling it keeps stop() from reaching a finished algorithm.
		sccConn = null;
		return true;
	}
	
	/**
	 * Mirrors dirMapCheck with a PhysicsConn on the undirected graph.
	 */
	private boolean nonDirMapCheck(){
		logger.info("无向图物理连通性检查开始");
		if(!loader.loadNonDirLinkGraph(graph)){
			logger.error("无向图加载失败");
			return false;
		}
		if(this.wantStop()){
			logger.error("用户要求终止连通性检查,程序退出");
			return false;
		}
		sccConn = this.getPhyConn();
		sccConn.setGraph(graph);
		Set<String> keys = checkRuleMap.keySet();
		Iterator<String> iter = keys.iterator();
		ConnRule aRule = null;
		while(iter.hasNext()){
			String strRuleId = iter.next();
			aRule = checkRuleMap.get(strRuleId);
			// Only DIRCONN is skipped, so a rule of any other type runs in this pass.
			if(aRule.getConnType()== ConnRule.CONNTYPE.DIRCONN)
				continue;
			sccConn.reset();
			graph.reset();
			aRule.setConn(sccConn);
			aRule.setConnOutputWorker(outer);
			aRule.setDataLoadWorker(loader);
			aRule.setGraph(graph);
			aRule.run();
			if(this.wantStop()){
				logger.error("用户要求终止连通性检查,程序退出");
				sccConn.reset();
				graph.reset();
				return false;
			}
		}
		logger.info("无向图物理连通性检查完成");
		sccConn.reset();
		graph.reset();
		sccConn = null;
		return true;
	}
	
	private Conn getSccConn(){
		return new TarjanConn();
	}
	
	private Conn getPhyConn(){
		return new PhysicsConn();
	}
	
	/**
	 * Called from run's finally block; empties the shared graph and rule map and hints a garbage
	 * collection.
	 */
	private void release(){
		checkRuleMap.clear();
		loader.release();
		loader = null;
		outer = null;
		graph.clear();
		System.gc();
	}
	
	/**
	 * Sets the two pass flags and picks checkAppType for SystemConfig. Example: rule A in the app
	 * list and rule B in the aif list give 2 in either order, since 2 is never downgraded; A alone
	 * gives 1; no match gives 0.
	 */
	private boolean initial(){
		bNonDirConnCheck = false;
		bDirConnCheck = false;
		// Any data type other than "aif" reads the app-list file.
		Set<String> appRulesId=loadSpecialRulesId("tencent");
		Set<String> aifRulesId=loadSpecialRulesId("aif");
		logger.info("appRules"+appRulesId.toString()+",加载未供用规则");
		logger.info("aifRules"+aifRulesId.toString()+",加载未屏蔽未供用规则");
		Set<String> keys = checkRuleMap.keySet();
		Iterator<String> iter = keys.iterator();
		String strRuleId = null;
		ConnRule aRule = null;
		int checkAppType=0;
		while(iter.hasNext()){
			strRuleId = iter.next();
			aRule = checkRuleMap.get(strRuleId);
			if(aRule.getConnType()==ConnRule.CONNTYPE.NONDIRCONN)
				bNonDirConnCheck = true;
			else
				bDirConnCheck = true;
			// A rule in the aif list sets type 2 and skips the app-list test. Otherwise a rule in
			// the app list sets type 1 unless type 2 is already set. With no match, the type stays 0.
			if(aifRulesId.contains(strRuleId)){
				checkAppType = 2;
				continue;
			}
			if(appRulesId.contains(strRuleId) && checkAppType != 2){
				checkAppType = 1;
			}
		}
		SystemConfig sc = SystemConfig.getInstance();
		if(2==checkAppType)
			logger.info("加载要素种类为"+checkAppType+",不包含未供用未验证道路");
		else if(1==checkAppType)
			logger.info("加载要素种类为"+checkAppType+",包含未供用道路");
		else
			logger.info("加载要素种类为"+checkAppType+",不包含未供用道路");
		// The outcome of SystemConfig initialisation decides whether the check continues.
		return sc.initSystemConfig(checkAppType);
	}
	
    /**
     * Parses comma-separated ids, e.g. "R1,R2" gives {R1, R2}. It tries the file relative to the
     * working directory, then the system class loader, then resources relative to SystemConfig. A
     * missing file is logged and yields an empty set.
     */
    private Set<String> loadSpecialRulesId(String dataType){
        Set<String> appRulesId=new HashSet<String>();
        String configFilePath="connectivityconfig/appRulesId.txt";
        if(dataType.equals("aif"))
            configFilePath="connectivityconfig/aifRulesId.txt";
        InputStream is;
        try {
            is = new FileInputStream(configFilePath);
        } catch (FileNotFoundException f) {
            is = ClassLoader.getSystemResourceAsStream(configFilePath);
            if(is == null)
                is = SystemConfig.class.getResourceAsStream(configFilePath);
        }
        if(is == null){
            logger.error(configFilePath+"文件未找到!");
        }else{
            StringBuffer appRuleString=new StringBuffer("");
            try {
                int ch;
                // Each byte is cast straight to a char, so whitespace and newlines stay inside
                // ids: "R1,\nR2" yields "\nR2".
                while((ch = is.read()) != -1){
                    if((char)ch==','){
                        appRulesId.add(appRuleString.toString());
                        appRuleString=new StringBuffer("");
                    }else
                        appRuleString.append((char)ch);
                }

                // Adds the final id, which has no trailing comma; ",," still adds an empty id.
                if(appRuleString.length() > 0)
                    appRulesId.add(appRuleString.toString());
            } catch (IOException e) {
               logger.error(configFilePath+"读取失败",e);
            }
        }
        return appRulesId;
    }
	/**
	 * The algorithm for the pass in progress, replaced per pass and nulled after it.
	 */
	private Conn sccConn = null;
	private RoadGraph graph = new RoadGraph();
	private HashMap<String,ConnRule> checkRuleMap = new HashMap<String,ConnRule>();
	private DataLoadWorker loader = new DataLoadWorker();
	private CheckOutputWorker outer = new CheckOutputWorker();
	private Logger logger = Logger.getLogger(ConnExecuter.class);
	/**
	 * Set by initial from the rule types; they select which graph passes run.
	 */
	private boolean bNonDirConnCheck = false;
	private boolean bDirConnCheck = false;
	/**
	 * Passed to transferCheckResult when results are handed over.
	 */
	private String taskName=null;
}
