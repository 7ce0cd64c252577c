/*
 * Runs one database check task from setup to teardown, against either a GDB source with its linked
 * KDB source or a KDB source alone. A prepare method runs first: it installs a per-task log
 * appender, opens data sources under random UUID names, builds the in-memory models and lets the
 * PL/SQL agent prepare. execCheck then runs the agent's default rules. Only when those pass does
 * it run the Java rules, plus connectivity rules on their own thread for GDB, each after waiting
 * for enough CPU and memory. A lock-guarded stop flag, also passed on to registered IStopable
 * observers, is polled between steps. A static per-thread memory ledger is shared by every
 * instance in the JVM, and release() tears everything down on every return path of execCheck.
 */
package com.qualatra.navicop.check.engine;

import com.qualatra.navicop.check.core.ExeEventListener;
import com.qualatra.navicop.check.core.Rule;
import com.qualatra.navicop.check.core.RuleStatusWriter.RULE_STATUS;
import com.qualatra.navicop.check.engine.CheckResultBuilder.STATE;
import com.qualatra.navicop.check.gdb.conn.roadcon.ConnExecuter;
import com.qualatra.navicop.check.gdb.conn.rule.ConnRule;
import com.qualatra.navicop.check.gdb.rule.GdbBussiRule;
import com.qualatra.navicop.check.gdb.rule.KdbBussiRule;
import com.qualatra.navicop.common.dao.DataSourceMgr;
import com.qualatra.navicop.common.dao.JdbcAdapter;
import com.qualatra.navicop.common.dao.JdbcSessionMgr;
import com.qualatra.navicop.common.dao.NavJdbcAdapter;
import com.qualatra.navicop.common.dao.TomcatDbcpAdapter;
import com.qualatra.navicop.common.exception.NavException;
import com.qualatra.navicop.common.exception.OutOfMemoryException;
import com.qualatra.navicop.common.model.gdb.GdbModel;
import com.qualatra.navicop.common.model.kdb.KdbModel;
import com.qualatra.navicop.common.parallel.IStopable;
import com.qualatra.navicop.common.parallel.NavTask;
import com.qualatra.navicop.common.parallel.ParalExecService;
import com.qualatra.navicop.common.util.LinuxSystemInfoHelper;
import com.qualatra.navicop.common.util.SystemInfoHelper;

import it.unimi.dsi.fastutil.longs.Long2FloatMap;
import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.net.URL;
import java.util.LinkedList;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class NaviCopCheckMgr
{
	/**
	 * Because this logger is a child of the CheckLogerName logger, its events also reach the
	 * per-task DB appender attached there, through log4j's default additivity.
	 */
	private Logger loger =Logger.getLogger(NaviCopCheckMgr.class);
	/**
	 * Run-info sink for the current task: initialised in the prepare methods, committed on each
	 * monitoring tick by OnIdle, and committed and released in release().
	 */
	private CheckRunInfoMapping runInfoWriter = new CheckRunInfoMapping();
	/**
	 * Holds the current task's name, KDB parameters, selected rule ids and timeout, which
	 * execCheck reads back later. In execParallCheck it is also scheduled as a task with top
	 * priority, and its result becomes the run's result.
	 */
	private PlsqlCheckAgent plsqlCheckAgent = new PlsqlCheckAgent();
	/**
	 * Parent logger name to which installLogDbAppender attaches, and from which
	 * unInstallLogAppender removes, the task's DB appender.
	 */
	private final String CheckLogerName = "com.qualatra.navicop";
	/**
	 * Rule table for the current source, set by execGdbCheck or execKdbCheck. It stays null until
	 * then, so release() and execParallCheck test it before use.
	 */
	private CheckRuleMapping ruleMapping =null;
	/**
	 * Shared with every rule as its status writer, and polled by execParallCheck for per-rule
	 * user-break requests.
	 */
	private RuleStatusInfoMapping ruleStatusWriter = new RuleStatusInfoMapping();
	
	/**
	 * Kind of check selected by the prepare method that ran last; execCheck uses it to choose
	 * which models must exist and which rule path to run.
	 */
	public enum CHECK_TYPE
	{
		GDB, KDB
	}

	private CHECK_TYPE checkType = null;

	/**
	 * Set by kdbCheckInit, or through gdbCheckInit, and cleared and nulled by checkDataRelease;
	 * execCheck refuses to run while a model the check type needs is null.
	 */
	private KdbModel kdbModel = null;
	private GdbModel gdbModel = null;
	/**
	 * Handed to each DB appender as it is created, so it must be set before installLogDbAppender
	 * to take effect for that task.
	 */
	private Logger visitorLoger = null;

	/**
	 * UUID names under which the data sources were created; releaseDataSource closes them through
	 * DataSourceMgr and nulls them so a second call closes nothing.
	 */
	private String gdbDataSourceName = null;
	private String kdbDataSourceName = null;

	/**
	 * Set only by stop() and never cleared, so once a stop is requested every later wantStop() on
	 * this instance returns true.
	 */
	private boolean wantToStop = false;
	private ReentrantLock aSignalLock = new ReentrantLock();
	/**
	 * Observers told to stop when stop() runs; a set, so registering the same observer twice keeps
	 * one entry.
	 */
	private ObjectOpenHashSet<IStopable> stopSignalObserver = new ObjectOpenHashSet<IStopable>();
	/**
	 * Static ledger from thread id to registered megabytes, shared by all instances; every access
	 * synchronizes on the map itself.
	 */
	private static Long2FloatOpenHashMap checkMemInfo = new Long2FloatOpenHashMap();

	/**
	 * Null observers are ignored; execGdbCheck registers the connectivity task here so that stop()
	 * reaches it.
	 */
	public void register(IStopable observer)
	{
		if (observer == null)
		{
			return;
		}

		this.stopSignalObserver.add(observer);
	}

	public void unregister(IStopable observer)
	{
		if (observer == null)
		{
			return;
		}

		this.stopSignalObserver.remove(observer);
	}

	/**
	 * Attaches a DB appender named taskName + "_DbAppender" to the shared check logger;
	 * unInstallLogAppender and release() rely on that exact name to remove it.
	 */
	protected void installLogDbAppender(String taskName)
	{
		// release() removes the appender by the agent's task name, so that name is set here.
		this.plsqlCheckAgent.setTaskName(taskName);
		CheckDbAppender dbAppender = new CheckDbAppender();
		dbAppender.setRunInfoWriter(this.runInfoWriter);
		dbAppender.setLogVisitor(this.visitorLoger);
		dbAppender.setName(taskName + "_DbAppender");

		CheckLogFilter filter = new CheckLogFilter();
		// The filter gets the installing thread's id as decimal text, for example "57" for thread
		// id 57.
		filter.setValidStub(String.format("%d", Thread.currentThread().getId()));

		dbAppender.addFilter(filter);

		Logger aloger = Logger.getLogger(CheckLogerName);
		aloger.addAppender(dbAppender);
	}

	/**
	 * Removes the appender by the name built in installLogDbAppender; log4j leaves the logger
	 * unchanged if no appender of that name is attached.
	 */
	protected void unInstallLogAppender(String taskName)
	{
		Logger aloger = Logger.getLogger(CheckLogerName);
		aloger.removeAppender(taskName + "_DbAppender");
	}

	public void setLogVisitor(Logger visitor)
	{
		this.visitorLoger = visitor;
	}

	protected boolean wantStop()
	{
		// The flag is read under the same lock that stop() writes it with.
		this.aSignalLock.lock();
		boolean toStop = this.wantToStop;
		this.aSignalLock.unlock();

		return toStop;
	}

	/**
	 * Sets the flag first, then calls stop() on each observer outside the lock, so work that polls
	 * wantStop() sees the request even while observers are still being told.
	 */
	protected void stop()
	{
		this.aSignalLock.lock();
		this.wantToStop = true;
		this.aSignalLock.unlock();

		ObjectIterator<IStopable> iter = this.stopSignalObserver.iterator();
		while (iter.hasNext())
		{
			iter.next().stop();
		}
	}

	/**
	 * Raises the local stop signal, then asks the PL/SQL agent to stop and returns its message;
	 * running loops notice the flag at their next poll.
	 */
	public String stopCheck()
	{
		this.stop();

		CheckResultBuilder result = this.plsqlCheckAgent.stopCheck();
		return result.getResultMsg();
	}

	public String prepareDmsCheck(String taskName, String gdbUserName, String gdbPasswd, String gdbHost,
			String gdbPort, String gdbSid, String kbdbUserName, String kbdbPasswd, String kbdbHost, String kbdbPort,
			String kbdbSid, String userSelRuleIds, int timeOut)
	{
		try
		{
			// Installed before anything else so that the setup messages logged below are captured;
			// any Throwable becomes an ERROR result carrying the stack text, and release() then
			// undoes what was set up.
			this.installLogDbAppender(taskName);
			this.loger.info("环境检测开始");

			DmsInfoHelper dmsInfoHelper = new DmsInfoHelper();
			dmsInfoHelper.setTaskName(taskName);
			dmsInfoHelper.setGdbDbParam(gdbUserName, gdbPasswd, gdbHost, gdbPort, gdbSid);
			dmsInfoHelper.setKdbDbParam(kbdbUserName, kbdbPasswd, kbdbHost, kbdbPort, kbdbSid);
			dmsInfoHelper.setUserSelRuleIds(userSelRuleIds);
			dmsInfoHelper.setTimeOut(timeOut);

			this.loger.info("从DMS履历库获取任务相关的信息开始");

			return this.prepareCheck(dmsInfoHelper);
		}
		catch (Throwable t)
		{
			CheckResultBuilder builder = new CheckResultBuilder();
			builder.setResult(NavException.getStackMsg(t), STATE.ERROR);

			this.release();
			return builder.getResultMsg();
		}
	}

	public String prepareAgentPoiCheck(String parentVersionId, String vmUserName, String vmPasswd, String vmHost,
			String vmPort, String vmSid, 
			String gdbUserName, String gdbPasswd, String gdbHost,String gdbPort, String gdbSid, 
			String userSelRuleIds, int timeOut)
	{
		try
		{
			// A fresh random task name is generated here, so the caller cannot choose it; it also
			// names the log appender.
			String taskName =UUID.randomUUID().toString();
			this.installLogDbAppender(taskName);
			this.loger.info("环境检测开始");

			DmsInfoHelper dmsInfoHelper = new DmsInfoHelper();
			dmsInfoHelper.setDataType(DmsInfoHelper.CHECK_DATA_TYPE.GDB);
			dmsInfoHelper.setTaskName(taskName);
			dmsInfoHelper.setDmsDbParam(vmUserName, vmPasswd, vmHost, vmPort, vmSid);
			dmsInfoHelper.setUserSelRuleIds(userSelRuleIds);
			dmsInfoHelper.setTimeOut(timeOut);
			dmsInfoHelper.setGdbUserName(gdbUserName);
			dmsInfoHelper.setGdbPasswd(gdbPasswd);
			dmsInfoHelper.setGdbHost(gdbHost);
			dmsInfoHelper.setGdbPort(gdbPort);
			dmsInfoHelper.setGdbSid(gdbSid);
			this.loger.info("从DMS履历库获取任务相关的信息开始");
			
			// The helper is released right after the query whether it succeeded or not; its error
			// result is still read afterwards on failure. KDB connection fields are not set here,
			// so prepareCheck uses whatever the helper holds after the query.
			boolean result=dmsInfoHelper.queryDmsInfoByParentVersionId(parentVersionId);
			dmsInfoHelper.release();
			
			if (!result)
			{
				this.loger.error("环境检测失败, 查询dms履历库中检查任务相关信息失败");

				this.release();

				return dmsInfoHelper.getErrResult().getResultMsg();
			}
			this.loger.info("从DMS履历库获取任务相关的信息完成");
			return this.prepareCheck(dmsInfoHelper);
		}
		catch (Throwable t)
		{
			CheckResultBuilder builder = new CheckResultBuilder();
			builder.setResult(NavException.getStackMsg(t), STATE.ERROR);

			this.release();
			return builder.getResultMsg();
		}
	}

	/**
	 * Chooses a KDB-only check when the GDB and KDB user, password and host are all equal;
	 * Objects.equals treats two nulls as equal, and port and SID are not compared. For example,
	 * the same user, password and host with ports 1521 and 1522 still take the KDB path.
	 */
	private String prepareCheck(DmsInfoHelper dmsInfoHelper)
	{
		// kdb库检测
		if (Objects.equals(dmsInfoHelper.getGdbUserName(), dmsInfoHelper.getKdbUserName()) && 
			Objects.equals(dmsInfoHelper.getGdbPasswd(), dmsInfoHelper.getKdbPasswd()) && 
			Objects.equals(dmsInfoHelper.getGdbHost(), dmsInfoHelper.getKdbHost()))
		{
			return this.prepareKdbCheck(dmsInfoHelper.getTaskName(), 
										dmsInfoHelper.getUserSelRuleIds(), 
										dmsInfoHelper.getTimeOut(), 
										dmsInfoHelper.getKdbUserName(), 
										dmsInfoHelper.getKdbPasswd(),
										dmsInfoHelper.getKdbHost(), 
										dmsInfoHelper.getKdbPort(),
										dmsInfoHelper.getKdbSid()).getResultMsg();
		}

		// gdb检测
		return this.prepareGdbCheck(dmsInfoHelper.getTaskName(), 
									dmsInfoHelper.getUserSelRuleIds(),
									dmsInfoHelper.getTimeOut(), 
									dmsInfoHelper.getGdbUserName(), 
									dmsInfoHelper.getGdbPasswd(),
									dmsInfoHelper.getGdbHost(), 
									dmsInfoHelper.getGdbPort(), 
									dmsInfoHelper.getGdbSid(),
									dmsInfoHelper.getKdbUserName(),
									dmsInfoHelper.getKdbPasswd(),
									dmsInfoHelper.getKdbHost(), 
									dmsInfoHelper.getKdbPort(),
									dmsInfoHelper.getKdbSid()).getResultMsg();
	}
	
	public CheckResultBuilder prepareGdbCheck(String taskName, String userSelRuleIds, int timeOut, String gdbUserName, String gdbPasswd,
			String gdbHost, String gdbPort, String gdbSid, 
			String kdbUserName, String kdbPasswd, String kdbHost, String kdbPort,String kbdbSid)
	{
		// Agent parameters are set before any initialisation so that release() on a failure path
		// can still find the task name to remove the log appender.
		this.checkType = CHECK_TYPE.GDB;

		this.plsqlCheckAgent.setTaskName(taskName);
		this.plsqlCheckAgent.setKdbParam(kdbUserName, kdbPasswd, kdbHost, kdbPort, kbdbSid);
		this.plsqlCheckAgent.setUserRules(userSelRuleIds, timeOut);

		CheckResultBuilder checkResult = new CheckResultBuilder();

		if (!this.gdbCheckInit(gdbUserName, gdbPasswd, gdbHost, gdbPort, gdbSid, 
				kdbUserName, kdbPasswd, kdbHost, kdbPort, kbdbSid))
		{
			checkResult.setResult("GDB或KDB初始化失败", STATE.ERROR);
			this.release();

			return checkResult;
		}

		// This is the UUID that gdbCheckInit stored under "sourceName"; the agent and run-info
		// writer both use it to reach the GDB source.
		String gdbSourceName = this.gdbModel.getModelConfig().getValue("sourceName");
		this.plsqlCheckAgent.setDataSourceName(gdbSourceName);

		// A failed run-info initial is reported as a broken database link, and everything opened
		// so far is released.
		if (!this.runInfoWriter.initial(taskName, gdbSourceName))
		{
			checkResult.setResult("数据库链接断开,请检查网络状态", STATE.ERROR);
			this.release();

			return checkResult;
		}

		this.loger.info("当前检查任务名:" + taskName);
		// Passwords are replaced by a fixed mask in the log lines.
		this.loger.info(
				String.format("GDB参数:%s|%s@%s:%s:%s", gdbUserName, "******", gdbHost, gdbPort, gdbSid));
		this.loger.info(String.format("KDB参数:%s|%s@%s:%s:%s", kdbUserName, "******", kdbHost, kdbPort, kbdbSid));
		this.loger.info("用户选择规则:" + userSelRuleIds);

		// On success nothing is released, because models, data sources and the appender must stay
		// open for execCheck; only an ERROR state tears them down here.
		checkResult = this.plsqlCheckAgent.prepareCheck();

		if (checkResult.getState() == STATE.ERROR)
		{
			this.release();
		}

		return checkResult;
	}

	public CheckResultBuilder prepareKdbCheck(String taskName, String userSelRuleIds, int timeOut, String kdbUserName,
			String kdbPasswd, String kdbHost, String kdbPort, String kbdbSid)
	{
		// Same sequence as prepareGdbCheck, but only the KDB source and model are created, and the
		// run info uses the KDB source name.
		this.checkType = CHECK_TYPE.KDB;

		this.plsqlCheckAgent.setTaskName(taskName);
		this.plsqlCheckAgent.setKdbParam(kdbUserName, kdbPasswd, kdbHost, kdbPort, kbdbSid);
		this.plsqlCheckAgent.setUserRules(userSelRuleIds, timeOut);

		CheckResultBuilder checkResult = new CheckResultBuilder();

		if (!this.kdbCheckInit(kdbUserName, kdbPasswd, kdbHost, kdbPort, kbdbSid))
		{
			checkResult.setResult("KDB初始化失败", STATE.ERROR);
			this.release();

			return checkResult;
		}

		String kdbSourceName = this.kdbModel.getModelConfig().getValue("sourceName");
		this.plsqlCheckAgent.setDataSourceName(kdbSourceName);

		if (!this.runInfoWriter.initial(taskName, kdbSourceName))
		{
			checkResult.setResult("数据库链接断开,请检查网络状态", STATE.ERROR);
			this.release();

			return checkResult;
		}

		this.loger.info("当前检查任务名:" + taskName);
		this.loger.info(String.format("KDB参数:%s|%s@%s:%s:%s", kdbUserName, "******", kdbHost, kdbPort, kbdbSid));
		this.loger.info("用户选择规则:" + userSelRuleIds);

		checkResult = this.plsqlCheckAgent.prepareCheck();

		if (checkResult.getState() == STATE.ERROR)
		{
			this.release();
		}

		return checkResult;
	}

	/**
	 * Order matters: stop check, model presence, default PL/SQL rules, then the type-specific rule
	 * run. Every return path calls release(), so one prepare/execCheck pair is one complete task.
	 */
	public String execCheck()
	{
		CheckResultBuilder result = new CheckResultBuilder();

		// A stop requested before the run starts is reported as ALL_SUCCESS with a message rather
		// than as an error.
		if (this.wantStop())
		{
			result.setResult("用户请求终止检查任务", STATE.ALL_SUCCESS);
			this.release();

			return result.getResultMsg();
		}

		try
		{
			// plsql检查对象和数据要初始化
			if (this.checkType == CHECK_TYPE.GDB && this.gdbModel == null)
			{
				result.setResult("GDB库对象没有初始化,请先调用prepareCheck函数", STATE.ERROR);
				this.release();

				return result.getResultMsg();
			}

			// A GDB check also needs the KDB model, because gdbCheckInit links it into the GDB
			// model.
			if (this.checkType == CHECK_TYPE.GDB && this.kdbModel == null)
			{
				result.setResult("GDB相关的KDB库对象没有初始化,请先调用prepareCheck函数", STATE.ERROR);
				this.release();

				return result.getResultMsg();
			}

			if (this.checkType == CHECK_TYPE.KDB && this.kdbModel == null)
			{
				result.setResult("知识库对象没有初始化,请先调用prepareCheck函数", STATE.ERROR);
				this.release();

				return result.getResultMsg();
			}

			// 先执行plsql检查接口, 该段检查为常用检查,如果不通过则不需运行java的检查
			this.loger.info("默认检查项执行开始");
			// The default check's state gates the rest: ERROR and PART_SUCCESS end the task here,
			// and any other state goes on to the Java rules.
			result = this.plsqlCheckAgent.defaultRuleCheck();

			// A stop during the default check is returned as ALL_SUCCESS but recorded as ERROR in
			// the run info.
			if (this.wantStop())
			{
				String errMsg = "用户请求终止检查任务";
				result.setResult(errMsg, STATE.ALL_SUCCESS);
				this.runInfoWriter.updateCheckStatus("ERROR", errMsg);

				this.release();
				return result.getResultMsg();
			}

			if (result.getState() == STATE.ERROR)
			{
				this.loger.info("默认检查项执行异常,检查任务终止");

				this.release();
				return result.getResultMsg();
			}

			if (result.getState() == STATE.PART_SUCCESS)
			{
				this.loger.info("默认检查项执行完成, 请修改未通过检查的数据");

				this.release();
				return result.getResultMsg();
			}

			this.loger.info("默认检查项执行成功");

			if (this.checkType == CHECK_TYPE.GDB)
			{
				result = this.execGdbCheck(this.plsqlCheckAgent.getTaskName(), this.plsqlCheckAgent.getUserRules(),
						this.plsqlCheckAgent.getUserTimeout());
			}
			else if (this.checkType == CHECK_TYPE.KDB)
			{
				result = this.execKdbCheck(this.plsqlCheckAgent.getTaskName(), this.plsqlCheckAgent.getUserRules(),
						this.plsqlCheckAgent.getUserTimeout());
			}

			// Released here on the normal path, after whichever branch ran; the catch below does
			// the same for any Throwable.
			this.release();
			return result.getResultMsg();
		}
		catch (Throwable t)
		{
			result.setResult(NavException.getStackMsg(t), STATE.ERROR);

			this.release();
			return result.getResultMsg();
		}
	}

	// 计算已登记内存, 资源足够时登记当前线程的内存使用
	public static boolean registerMemUsage(float expectedMem, Logger loger)
	{
		// The amount already used is the sum of every other thread's entry. The ceiling is the JVM
		// max heap in MB, or three quarters of the server's available memory when the heap is
		// unbounded. After 5% is reserved, the request must fit under 95% of what is left.
		// Example: a 4096 MB heap gives reserve 204.8 and avail 3891.2, so the limit is 3696.64;
		// with 3000 used, a request of 700 (total 3700) is refused.
		float usedMem = 0, availMem = 0, maxMem = 0, reserveMem = 0;
		long id = Thread.currentThread().getId();
		
		// The same monitor is used by unRegisterMemUsage, so a sum and a put cannot interleave
		// with another thread's update.
		synchronized (checkMemInfo)
		{
			try
			{
				ObjectIterator<Long2FloatMap.Entry> iter = NaviCopCheckMgr.checkMemInfo.long2FloatEntrySet().iterator();
				Long2FloatMap.Entry entry = null;

				// 每个线程只占有一条内存登记，后续为内存登记刷新
				while (iter.hasNext())
				{
					entry = iter.next();

					// The caller's own earlier entry is skipped, so registering again replaces
					// that amount instead of adding to it.
					if (entry.getLongKey() == id)
					{
						continue;
					}

					usedMem = usedMem + entry.getValue();
				}

				loger.info("目前已登记内存(M):"+usedMem);
				loger.info("当前任务计划申请内存(M):"+expectedMem);
				
				// An unbounded heap reports Long.MAX_VALUE from maxMemory(), so the server's
				// memory figure is used instead.
				if ((Runtime.getRuntime().maxMemory() == Long.MAX_VALUE))
				{
					maxMem = LinuxSystemInfoHelper.getAvailableMemery() * 3.0f / 4.0f;
					loger.info("虚拟机没有设置上限内存,取服务器可用内存四分之三值计算:"+maxMem);
				}
				else
				{
					// This is long division, so the heap size is truncated to whole megabytes
					// before it becomes a float.
					maxMem = Runtime.getRuntime().maxMemory() / (1024 * 1024);
				}

				reserveMem = maxMem * 0.05f;
				availMem = maxMem - reserveMem;

				loger.info("为其他服务保留内存(M)" + reserveMem + ",检查服务初始最大可用内存(M):"+availMem );
				
				if ((expectedMem + usedMem) > (availMem * 0.95))
				{
					return false;
				}

				// Recorded only when the request fits; a refusal leaves the ledger unchanged, and
				// any exception is logged and counted as a refusal.
				NaviCopCheckMgr.checkMemInfo.put(id, expectedMem);
			}
			catch(Exception ex)
			{
				loger.info("内存测试异常", ex);
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Removes only the calling thread's entry, so it must run on the thread that registered; with
	 * no entry present it changes nothing.
	 */
	public static void unRegisterMemUsage()
	{
		synchronized (checkMemInfo)
		{
			long id = Thread.currentThread().getId();
			checkMemInfo.remove(id);		
		}
	}

	protected boolean isAvailableForConnCheck(int gdbDataSize)
	{
		// On non-Unix systems it returns at once and registers no memory.
		if (!SystemInfoHelper.isUnix())
			return true;

		// 超过指定cpu比例或可允许内存小于指定比例等待
		boolean bCpuWaitOutMark = false;
		// These flags make each kind of wait log only once, however many times the loop retries.
		boolean bMemWaitOutMark = false;

		while (true)
		{
			// A stop request ends the wait with true, so callers must test wantStop() themselves
			// afterwards.
			if (this.wantStop())
				return true;
			
			try
			{
				// With no stop request it waits without limit, retrying every 3 s while CPU use is
				// above 90% or memory cannot be registered; an exception, including an interrupted
				// sleep, returns false.
				float cpuUsage = LinuxSystemInfoHelper.getCpuUsage();
				if (cpuUsage > 0.9 )
				{
					if (!bCpuWaitOutMark)
					{
						this.loger.info("CPU利用率高达90%,连通性检查线程挂起,等待系统资源...");
						bCpuWaitOutMark = true;
					}

					Thread.sleep(3000);
					continue;
				}

				// 单位万
				float ExpectedMem =(float) (16. * (gdbDataSize / 10000.0));
				
				// Asks for 16 MB per 10,000 records: 250,000 records gives 16 × 25 = 400 MB. On
				// success the entry stays in the ledger until the caller unregisters it.
				if (!registerMemUsage(ExpectedMem, this.loger))
				{
					if (!bMemWaitOutMark)
					{
						this.loger.info("可用内存不足,连通性检查线程挂起,等待系统资源...");
						bMemWaitOutMark = true;
					}
					
					Thread.sleep(3000);
					continue;
				}
			}
			catch(Exception e)
			{
				this.loger.error("计算资源检验过程被终止",e);
				return false;
			}
			
			this.loger.info("当前计算资源满足连通性检查请求");		
			return true;
		}
	}

	protected boolean isAvailableForParallCheck(int gdbDataSize)
	{
		if (!SystemInfoHelper.isUnix())
			return true;

		// 超过指定cpu比例或可允许内存小于指定比例等待
		boolean bCpuWaitOutMark = false;
		boolean bMemWaitOutMark = false;

		while (true)
		{
			if (this.wantStop())
				return true;
			
			try
			{
				float cpuUsage = LinuxSystemInfoHelper.getCpuUsage();
				// Same wait as isAvailableForConnCheck, but with an 85% CPU threshold and a 2 s
				// CPU retry.
				if (cpuUsage > 0.85 )
				{
					if (!bCpuWaitOutMark)
					{
						this.loger.info("CPU利用率高达80%,检查线程挂起,等待系统资源...");
						bCpuWaitOutMark = true;
					}

					Thread.sleep(2000);
					continue;
				}

				// 单位万
				float ExpectedMem =(float) (35. * (gdbDataSize / 10000.0));
				if (!registerMemUsage(ExpectedMem,this.loger))
				{
					if (!bMemWaitOutMark)
					{
						this.loger.info("可用内存不足,检查线程挂起,等待系统资源...");
						bMemWaitOutMark = true;
					}
					
					Thread.sleep(3000);
					// After a memory refusal it sleeps, then requests a garbage collection before
					// trying again.
					System.gc();
					continue;
				}
			}
			catch(Exception e)
			{
				this.loger.info("计算资源检验过程被终止",e);
				return false;
			}
			
			this.loger.info("当前计算资源满足检查请求");		
			return true;
		}
	}
	
	/**
	 * Runs the selected Java rules against the KDB model only; no CPU or memory wait is done on
	 * this path.
	 */
	protected CheckResultBuilder execKdbCheck(String taskName, String userSelRules, int timeout)
	{
		this.loger.info("KDB检查开始");

		CheckResultBuilder result = new CheckResultBuilder();
		String errMsg = null;

		 String kdbSourceName = this.kdbModel.getModelConfig().getValue("sourceName");

		this.loger.info("解析用户选择规则开始");
		this.ruleMapping = CheckRuleMgr.getInstance().getRuleTab(kdbSourceName);
		// A rule string that fails to parse ends the task with ERROR, and the reason is recorded
		// in the run info.
		if (!this.ruleMapping.parseSelRules(userSelRules))
		{
			errMsg = "KDB检查规则解析失败:" + userSelRules;
			result.setResult(errMsg, STATE.ERROR);

			this.runInfoWriter.updateCheckStatus("ERROR", errMsg);
			return result;
		}
		this.loger.info("解析用户选择规则完成");

		ObjectOpenHashSet<Rule> ruleSet = ruleMapping.getUserJavaRule();
		ObjectIterator<Rule> iter = ruleSet.iterator();

		LinkedList<Rule> ncRuleList = new LinkedList<Rule>();

		Rule rule = null;
		this.ruleStatusWriter.setSourceName(kdbSourceName);

		while (iter.hasNext())
		{
			rule = iter.next();

			rule.setTaskName(taskName);
			rule.setRuleStatusWriter(this.ruleStatusWriter);
			
			// Every selected Java rule is cast to KdbBussiRule; a rule of another type throws
			// here, and execCheck's catch turns that into an ERROR result.
			KdbBussiRule br = (KdbBussiRule) rule;
			br.setKdbModel(this.kdbModel);

			// The scheduling priority is taken from the rule's parent task size.
			rule.setPriority(rule.getParentTaskSize());
			
			// A timeout of 0 means the rule has none of its own, so the task-wide timeout applies.
			if (rule.getTimeout() == 0)
			{
				rule.setTimeout(timeout);
			}

			ncRuleList.add(rule);

			// The rule is queued before inital() is called; if any rule fails to initialise, the
			// whole task ends with ERROR and nothing is executed.
			if (!rule.inital())
			{
				errMsg = "KDB检查规则状态初始化失败";
				result.setResult(errMsg, STATE.ERROR);

				this.runInfoWriter.updateCheckStatus("ERROR", errMsg);
				return result;
			}

			if (this.wantStop())
			{
				errMsg = "用户请求终止检查任务";
				result.setResult(errMsg, STATE.ALL_SUCCESS);

				this.runInfoWriter.updateCheckStatus("ERROR", errMsg);
				return result;
			}
		}

		// java检查开始
		result = this.execParallCheck(ncRuleList);

		this.loger.info("KDB检查执行完成");
		return result;
	}

	/**
	 * Splits the selected rules into connectivity rules and GDB business rules, sizes and waits
	 * for resources, runs the connectivity rules on a single dedicated thread to completion, and
	 * then runs the business rules in parallel with the PL/SQL agent.
	 */
	protected CheckResultBuilder execGdbCheck(String taskName, String userSelRules, int timeout)
	{
		this.loger.info("GDB检查开始");

		CheckResultBuilder result = new CheckResultBuilder();
		String errMsg = null;

		String gdbSourceName = this.gdbModel.getModelConfig().getValue("sourceName");

		this.loger.info("解析用户选择规则开始");
		this.ruleMapping = CheckRuleMgr.getInstance().getRuleTab(gdbSourceName);
		if (!this.ruleMapping.parseSelRules(userSelRules))
		{
			errMsg = "检查规则解析失败:" + userSelRules;
			result.setResult(errMsg, STATE.ERROR);

			this.runInfoWriter.updateCheckStatus("ERROR", errMsg);

			return result;
		}

		ObjectOpenHashSet<Rule> ruleSet = this.ruleMapping.getUserJavaRule();
		this.loger.info("解析用户选择规则完成");
		
		ObjectIterator<Rule> iter = ruleSet.iterator();

		// 运行异常(方法内部异常或java检查进程异常中断的话直接终止返回)
		// 超出,程序检查内存限制终止返回
		LinkedList<ConnRule> connRuleList = new LinkedList<ConnRule>();
		LinkedList<Rule> ncRuleList = new LinkedList<Rule>();
		Rule rule = null;

		this.ruleStatusWriter.setSourceName(gdbSourceName);

		while (iter.hasNext())
		{
			rule = iter.next();

			rule.setTaskName(taskName);
			rule.setRuleStatusWriter(this.ruleStatusWriter);
			
			if (rule.getTimeout() == 0)
			{
				rule.setTimeout(timeout);
			}

			// A ConnRule only joins the connectivity list. A GdbBussiRule gets the model, a
			// session listener and a priority; a rule of neither type joins no list but is still
			// initialised below.
			if (rule instanceof ConnRule)
			{
				connRuleList.add((ConnRule) rule);
			}
			else if (rule instanceof GdbBussiRule)
			{
				GdbBussiRule br = (GdbBussiRule) rule;
				br.setGdbModel(this.gdbModel);

				// Each business rule gets its own listener, because the listener remembers one
				// worker thread.
				RuleExeListener listener = new RuleExeListener();
				br.addListener(listener);

				rule.setPriority(rule.getParentTaskSize());
				ncRuleList.add(rule);
			}

			if (!rule.inital())
			{
				errMsg = "GDB检查规则状态初始化失败";
				result.setResult(errMsg, STATE.ERROR);

				this.runInfoWriter.updateCheckStatus("ERROR", errMsg);
				return result;
			}

			if (this.wantStop())
			{
				errMsg = "用户请求终止检查任务";
				result.setResult(errMsg, STATE.ALL_SUCCESS);

				this.runInfoWriter.updateCheckStatus("ERROR", errMsg);

				return result;
			}
		}

		GdbMetaData meta = new GdbMetaData();
		meta.setSourceName(gdbSourceName);
		
		// The data size drives the memory request and the connectivity stack size; without it the
		// task stops with ERROR.
		Integer dataSize = meta.getDataSize();
		if (dataSize == null)
		{
			errMsg = "获取检查数据规模失败,无法评估检查所需资源大小";
			result.setResult(errMsg, STATE.ERROR);

			this.runInfoWriter.updateCheckStatus("ERROR", errMsg);
			return result;
		}

		if (connRuleList.size()>0)
		{
			if (!this.isAvailableForConnCheck(dataSize))
			{
				errMsg = "连通性计算资源申请失败";
				result.setResult(errMsg, STATE.ERROR);

				// Clears any ledger entry this thread still holds; with none it changes nothing.
				this.unRegisterMemUsage();
				this.runInfoWriter.updateCheckStatus("ERROR", errMsg);
				
				return result;
			}
			
			if (this.wantStop())
			{
				errMsg = "用户请求终止检查任务";
				result.setResult(errMsg, STATE.ALL_SUCCESS);

				this.unRegisterMemUsage(); 
				this.runInfoWriter.updateCheckStatus("ERROR", errMsg);

				return result;
			}

			// 所有连通性规则交给一个新线程检查
			ConnExecuter connTask = new ConnExecuter();
			// All connectivity rules go to one task, which is registered as a stop observer so
			// that stopCheck reaches it.
			connTask.setTaskName(taskName);
			connTask.setGdbModelDataSouceName(gdbSourceName);
			connTask.setBatchValRules(connRuleList, false);
			this.register(connTask);
			
			ParalExecService execMgr = new ParalExecService();
			execMgr.setBlocked(false);
			// A one-thread pool with a stack sized from the data volume; setBlocked(false) lets
			// this thread go on to the polling loop below.
			execMgr.setPoolSize(1);

			long stackSize = this.getConnCheckStackSize(dataSize);
			this.loger.info("连通性检查堆栈大小(M):"+(stackSize/1E06));
			
			execMgr.setThreadStackSize(stackSize);
			execMgr.addNavTask(connTask);

			try
			{
				// If the thread cannot be started for lack of memory, the memory entry is released
				// and the pool cleared before returning ERROR.
				execMgr.start();
			}
			catch (OutOfMemoryException e)
			{
				errMsg = "内存不足,连通性检查线程启动失败";
				result.setResult(errMsg, STATE.ERROR);

				this.runInfoWriter.updateCheckStatus("ERROR", errMsg);
				this.unRegisterMemUsage();
				this.loger.info("连通性检查内存登记注销");
				
				execMgr.clear();
				return result;
			}
			
			// Polls every 3 s until the connectivity run is over; interrupted sleeps are ignored,
			// so only completion ends the wait.
			do
			{
				try
				{
					Thread.sleep(3000L);
				}
				catch (InterruptedException ie)
				{
				}
			}
			while (!execMgr.isOver());

			// The connectivity memory is returned before the Java-rule resource wait registers its
			// own, larger amount.
			this.unRegisterMemUsage();
			this.loger.info("连通性检查内存登记注销");
			
			execMgr.clear();
		}

		// 源间语义(java)检查开始
		if (ncRuleList.size()>0 && !this.isAvailableForParallCheck(dataSize))
		{
			// The Java-rule resource wait is skipped when no business rules were selected, but
			// execParallCheck still runs so the PL/SQL agent is executed.
			errMsg = "java检查规则计算资源申请失败";
			result.setResult(errMsg, STATE.ERROR);

			this.unRegisterMemUsage();
			this.runInfoWriter.updateCheckStatus("ERROR", errMsg);
			
			return result;
		}

		if (this.wantStop())
		{
			errMsg = "用户请求终止检查任务";
			result.setResult(errMsg, STATE.ALL_SUCCESS);

			this.unRegisterMemUsage();
			this.runInfoWriter.updateCheckStatus("ERROR", errMsg);

			return result;
		}
		
		// java检查开始
		result = this.execParallCheck(ncRuleList);

		// Memory registered by the Java-rule wait stays in the ledger until checkDataRelease runs,
		// through onJavaCheckOver or release().
		this.loger.info("GDB检查执行完成");
		return result;
	}

	private long getConnCheckStackSize(int dataSize)
	{
		// That is 180 bytes per record, for example 250,000 records gives 45,000,000 bytes, logged
		// as 45.0. Sizes up to 128,000 bytes, which is about 711 records or fewer, are raised to
		// 1,024,000: 500 records gives 90,000, so it uses the floor.
		double mem = 1.8* 1000 * 1000
				*  (dataSize / 10000.0);

		if (mem <= 128000)
		{
			mem = 1024000;
		}

		return (long) (mem);
	}

	private CheckResultBuilder execParallCheck(LinkedList<Rule> ruleList)
	{
		CheckResultBuilder result = new CheckResultBuilder();

		ParalExecService execMgr = new ParalExecService();
		execMgr.setBlocked(false);

		// With no Java rules a single thread is enough for the PL/SQL agent alone; otherwise 4
		// threads are shared by the rules and the agent.
		int size = ((ruleList == null || ruleList.size() == 0) ? 1
				: 4);
		execMgr.setPoolSize(size);

		this.loger.info("检查线程池初始化个数: " + size);

		// A 2 MiB (2 × 1024 × 1024) stack for each pooled thread.
		long threadStackSize = 2097152L;
		execMgr.setThreadStackSize(threadStackSize);

		Object2ObjectOpenHashMap<String, Rule> ruleTaskMap = new Object2ObjectOpenHashMap<String, Rule>();
		ObjectIterator<Object2ObjectMap.Entry<String, Rule>> ruleIter = null;
		Object2ObjectMap.Entry<String, Rule> ruleEntry = null;
		Rule rule = null;

		// Ids of connectivity rules from the rule table; status updates for these ids are skipped
		// in the loop below, since that thread has already finished.
		Object2ObjectOpenHashMap<String, Rule> connRuleMap = new Object2ObjectOpenHashMap<String, Rule>();
		if (this.ruleMapping != null)
		{
			ObjectOpenHashSet<Rule> ruleSet = this.ruleMapping.getUserJavaRule();
			ObjectIterator<Rule> iter = ruleSet.iterator();

			while (iter.hasNext())
			{
				rule = iter.next();
				if (rule instanceof ConnRule)
				{
					connRuleMap.put(rule.getRuleId(), rule);
				}
			}
		}

		if (ruleList != null)
		{
			for (Rule r : ruleList)
			{
				// Keyed by rule id, so a repeated id keeps only the last rule in the map, though
				// both are queued.
				ruleTaskMap.put(r.getRuleId(), r);
				execMgr.addNavTask(r);
			}
		}

		// The agent gets the highest possible priority and shares the pool with the rules.
		this.plsqlCheckAgent.setPriority(Integer.MAX_VALUE);
		execMgr.addNavTask(this.plsqlCheckAgent);

		long curTime = 0;
		Object2ObjectOpenHashMap<String, RULE_STATUS> rulesStatus = new Object2ObjectOpenHashMap<String, RULE_STATUS>();
		ObjectIterator<Object2ObjectMap.Entry<String, RULE_STATUS>> statusIter = null;
		Object2ObjectMap.Entry<String, RULE_STATUS> statusEntry = null;
		String ruleId = null;
		RULE_STATUS status = null;
		int timeout = 0;
		int exitedCount = 0;
		boolean bNotified = false;
		
		NavTask.STATUS taskState = null;
		
		try
		{
			this.loger.info("检查线程池启动...");

			execMgr.start();

			this.loger.info("检查线程池启动成功");

			while (true)
			{
				// Each 1.5 s tick ends the loop if all tasks are over; otherwise it enforces
				// timeouts, detects that all Java rules have finished, handles stop, commits run
				// info and applies user-break requests.
				Thread.sleep(1500L);

				if (execMgr.isOver())
				{
					break;
				}

				ruleIter = ruleTaskMap.object2ObjectEntrySet().fastIterator();
				exitedCount = 0;
				
				while (ruleIter.hasNext())
				{
					ruleEntry = ruleIter.next();
					rule = ruleEntry.getValue();
					timeout = rule.getTimeout();
					taskState = rule.getStatus();
					
					if (taskState == NavTask.STATUS.RUNNING && timeout > 0)
					{
						curTime = System.currentTimeMillis();

						// The timeout is in seconds and compared in milliseconds: a 600 s timeout
						// cancels a rule still running 600,000 ms after its start time.
						if ((curTime - rule.getStartTime()) >= (timeout * 1000))
						{
							execMgr.stopTask(rule, NavTask.STATUS.CANCELED);
							this.loger.info(rule.getRuleId() +"规则超时取消, 时间限制:"+timeout+"秒");
						}
					}
					
					if (taskState== NavTask.STATUS.SUCCESS || 
						taskState==NavTask.STATUS.EXE_FAILURE ||
						taskState==NavTask.STATUS.DPT_FAILURE ||
						taskState==NavTask.STATUS.CANCELED)
					{
						exitedCount++;
					}
				}

				// Fires once, when every Java rule has exited, to free the models while the agent
				// may still be running. With no Java rules, 0 == 0 makes it fire on the first
				// tick.
				if (!bNotified && exitedCount == ruleTaskMap.size())
				{
					bNotified = true;
					this.onJavaCheckOver();
				}
				
				if (this.wantStop())
				{
					// Thrown on purpose so that the catch below cancels the rules and waits for
					// the agent.
					throw new NavException("用户请求终止检查任务");
				}

				// A failed run-info commit is treated as a lost database link and ends monitoring
				// with ERROR.
				if (!this.OnIdle())
				{
					result.setResult("检查主线程终止, 数据库连接网络异常", STATE.ERROR);

					execMgr.clear();
					return result;
				}

				if (this.ruleStatusWriter.getRuleStatus(plsqlCheckAgent.getTaskName(), rulesStatus))
				{
					statusIter = rulesStatus.object2ObjectEntrySet().fastIterator();

					while (statusIter.hasNext())
					{
						statusEntry = statusIter.next();
						ruleId = statusEntry.getKey();
						status = statusEntry.getValue();
						
						// 连通性规则
						rule = connRuleMap.get(ruleId);
						if (rule != null)
							continue;

						// java规则
						rule = ruleTaskMap.get(ruleId);
						if (rule != null)
						{
							// A user break cancels only rules that are still running or have not
							// started; finished rules are left alone.
							if (status == RULE_STATUS.USER_BREAK)
							{
								if (rule.getStatus() == NavTask.STATUS.RUNNING
										|| rule.getStatus() == NavTask.STATUS.INITIAL)
								{
									execMgr.stopTask(rule, NavTask.STATUS.CANCELED);
									this.loger.info("用户要求停止规则" + ruleId);
								}
							}

							continue;
						}

						// Ids that are neither connectivity rules nor scheduled rules are only
						// logged; rules cannot be added during a run.
						this.loger.info("暂不支持新增规则" + ruleId);
					}
				}
			}// end while

			// 全部任务完成获取plsql规则结果
			result = (CheckResultBuilder) this.plsqlCheckAgent.getResult();
		}
		catch (Throwable t)
		{
			// On any Throwable, including a stop request, all unfinished rules are cancelled
			// first.
			ruleIter = ruleTaskMap.object2ObjectEntrySet().fastIterator();
			while (ruleIter.hasNext())
			{
				ruleEntry = ruleIter.next();
				rule = ruleEntry.getValue();
				if (rule.getStatus() == NavTask.STATUS.RUNNING || rule.getStatus() == NavTask.STATUS.INITIAL)
				{
					execMgr.stopTask(rule, NavTask.STATUS.CANCELED);
					this.loger.info(rule.getRuleId() + "规则因主线程异常而终止");
				}
			}

			// The agent cannot be cancelled here, so the thread polls every 1.5 s until it leaves
			// RUNNING.
			this.loger.info("java规则全部停止, 等待plsql检查接口返回...");

			// 等待plsql检查返回
			while (this.plsqlCheckAgent.getStatus() == NavTask.STATUS.RUNNING)
			{
				try
				{
					Thread.sleep(1500L);
				}
				catch (InterruptedException ie)
				{
				}
			}

			// After a user stop the agent's own result is returned; any other failure returns
			// ERROR with the stack text.
			if (this.wantStop())
			{
				result = (CheckResultBuilder) this.plsqlCheckAgent.getResult();
			}
			else
			{
				result.setResult("检查主线程异常终止:" + NavException.getStackMsg(t), STATE.ERROR);;
			}
		}

		execMgr.clear();
		return result;
	}

	/**
	 * Returns the run-info commit result, or true when there is no writer; false makes
	 * execParallCheck abort.
	 */
	protected boolean OnIdle()
	{
		if (this.runInfoWriter != null)
			return this.runInfoWriter.commit();

		return true;
	}

	protected void onJavaCheckOver()
	{
		this.loger.info("虚拟机最大内存(M): "+(Runtime.getRuntime().maxMemory() / 1048576L));
		this.loger.info("虚拟机当前已分配内存(M): "+(Runtime.getRuntime().totalMemory() / 1048576L));
		this.loger.info("虚拟机当前已分配内存中剩余内存(M): "+(Runtime.getRuntime().freeMemory() / 1048576L));
		// Available memory is computed as max − total + free, that is the unallocated heap plus
		// free space inside the allocated part.
		this.loger.info("虚拟机当前可用内存(M): "+((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime()
				.freeMemory()) / 1048576L));
		
		this.loger.info("java规则执行完成,释放内存资源");
		// Drops both models and this thread's memory entry, logging heap figures before and after
		// the release.
		this.checkDataRelease();

		this.loger.info("虚拟机最大内存(M): "+(Runtime.getRuntime().maxMemory() / 1048576L));
		this.loger.info("虚拟机当前已分配内存(M): "+(Runtime.getRuntime().totalMemory() / 1048576L));
		this.loger.info("虚拟机当前已分配内存中剩余内存(M): "+(Runtime.getRuntime().freeMemory() / 1048576L));
		this.loger.info("虚拟机当前可用内存(M): "+((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime()
				.freeMemory()) / 1048576L));

	}

	protected boolean gdbCheckInit(String gdbUserName, String gdbPasswd, String gdbHost, String gdbPort,
			String gdbOraSid,
			String kdbUserName, String kdbPasswd, String kdbHost, String kdbPort, String kbdbOraSid)
	{
		// 初始化数据源
		if (!this.kdbCheckInit(kdbUserName, kdbPasswd, kdbHost, kdbPort, kbdbOraSid))
		{
			return false;
		}

		// Random names keep the data sources of concurrent tasks apart in DataSourceMgr.
		String gdbName = UUID.randomUUID().toString();

		if (!this.initialGdbDataSoure(gdbName, gdbUserName, gdbPasswd, gdbHost, gdbPort, gdbOraSid))
		{
			this.loger.error("GDB数据源初始化失败");
			return false;
		}

		// 初始化数据模型
		this.gdbModel = new GdbModel();
		this.gdbModel.getModelConfig().put("sourceName", gdbName);

		this.gdbDataSourceName = gdbName;
		this.gdbModel.setModelName(gdbName);
		this.gdbModel.setKdbModel(this.kdbModel);

		return true;
	}

	protected boolean kdbCheckInit(String kdbUserName, String kdbPasswd, String kdbHost, String kdbPort,
			String kbdbOraSid)
	{
		// 初始化数据源
		String kdbName = UUID.randomUUID().toString();

		if (!this.initialKdbDataSoure(kdbName, kdbUserName, kdbPasswd, kdbHost, kdbPort, kbdbOraSid))
		{
			this.loger.error("KDB数据源初始化失败");

			return false;
		}

		// 初始化数据模型
		this.kdbModel = new KdbModel();
		this.kdbModel.setModelName(kdbName);
		this.kdbModel.getModelConfig().put("sourceName", kdbName);
		this.kdbDataSourceName = kdbName;

		return true;
	}

	protected void checkDataRelease()
	{
		// After the first call both models are null, so a repeat call returns here and skips the
		// ledger removal.
		if (this.gdbModel == null && this.kdbModel == null)
			return;

		if (this.gdbModel != null)
		{
			this.gdbModel.clear();
			this.gdbModel = null;

			this.loger.info("gdb数据内存资源释放成功");
		}

		if (this.kdbModel != null)
		{
			this.kdbModel.clear();
			this.kdbModel = null;

			this.loger.info("kdb数据内存资源释放成功");
		}

		// Runs on the calling thread, so it removes only that thread's ledger entry.
		this.unRegisterMemUsage();
		this.loger.info("内存资源使用登记注销成功");
	}

	protected void releaseDataSource()
	{
		if(this.gdbDataSourceName!=null)
		{
			DataSourceMgr.getInstance().closeDataSource(this.gdbDataSourceName);
			this.gdbDataSourceName=null;
			
			this.loger.info("gdb数据源连接关闭");
		}
		
		if(this.kdbDataSourceName!=null)
		{
			DataSourceMgr.getInstance().closeDataSource(this.kdbDataSourceName);
			this.kdbDataSourceName=null;
			
			this.loger.info("kdb数据源连接关闭");
		}
	}
	
	public void release()
	{
		try
		{
			// Order: flush and release the run info, remove the appender, free the models and
			// ledger entry, drop the rule table, then close the data sources. Any Throwable is
			// logged and swallowed, so a failure in an early step skips all later ones.
			this.runInfoWriter.commit();
			this.runInfoWriter.release();
			this.unInstallLogAppender(this.plsqlCheckAgent.getTaskName());

			this.checkDataRelease();

			if(this.ruleMapping!=null)
			{
				this.ruleMapping.clear();
				// The rule table is also removed from CheckRuleMgr by its source name.
				CheckRuleMgr.getInstance().remove(this.ruleMapping.getSourceName());
			}
			
			this.releaseDataSource();
			
			this.loger.info(this.plsqlCheckAgent.getTaskName()+"检查资源释放成功");
		}
		catch(Throwable t)
		{
			this.loger.error("资源释放异常", t);
		}
	}

	protected boolean initialGdbDataSoure(String gdbDataSourceName, String username, String passwd, String host,
			String port, String ora_sid)
	{
		// A pooled source: 3 connections at start and 10 as the cap for active, idle and minimum
		// idle, with a 30 s wait for a free connection and a trivial query against dual for
		// validation.
		TomcatDbcpAdapter pooledDs = new TomcatDbcpAdapter(gdbDataSourceName, JdbcAdapter.DBTYPE.ORACLE);

		String driveClassName = "oracle.jdbc.driver.OracleDriver";
		int dbpool_maxActive = 10;
		int dbpool_initial_size = 3;

		pooledDs.setDriveClassName(driveClassName);
		pooledDs.setUserName(username);
		pooledDs.setPasswd(passwd);
		pooledDs.setUrl(TomcatDbcpAdapter.buildOracleConnectionUrl(host, port, ora_sid));
		pooledDs.setValidationSql(" select 1 from dual ");
		pooledDs.setInitialSize(dbpool_initial_size);
		pooledDs.setMaxActive(dbpool_maxActive);
		pooledDs.setMaxIdle(dbpool_maxActive);
		pooledDs.setMinIdle(dbpool_maxActive);
		pooledDs.setMaxWaitMiliSecond(30 * 1000);

		pooledDs.setValidationInterval(0);

		DataSource ds = pooledDs.getDataSource();

		// Success means only that the adapter produced a DataSource object.
		return (ds != null);
	}

	/**
	 * Configures only the driver, credentials and URL; success again means a non-null DataSource.
	 */
	protected boolean initialKdbDataSoure(String dataSourceName, String userName, String passwd, String host,
			String port, String ora_sid)
	{
		NavJdbcAdapter navAdapter = new NavJdbcAdapter(dataSourceName, JdbcAdapter.DBTYPE.ORACLE);

		navAdapter.setDriveClassName("oracle.jdbc.driver.OracleDriver");
		navAdapter.setUserName(userName);
		navAdapter.setPasswd(passwd);
		navAdapter.setUrl(NavJdbcAdapter.buildOracleConnectionUrl(host, port, ora_sid));

		DataSource ds = navAdapter.getDataSource();

		return (ds != null);
	}

	public static void main(String[] args)
	{
		String logFilePath = "checkconfig/check_log.properties";
		URL logConfigUrl = ClassLoader.getSystemResource(logFilePath);

		// log4j is configured from a classpath resource before any logger is used.
		PropertyConfigurator.configure(logConfigUrl);

		NaviCopCheckMgr checkMgr = new NaviCopCheckMgr();

		try
		{
			if (args.length == 18)
			{
				// GDB参数:taskName userSelRuleIds timeOut gdbUserName gdbPasswd
				// gdbHost gdbPort gdbSid kdbUser kdbPasswd kdbHost kdbPort kdbSid
				String taskName = args[5];
				// With 18 arguments it runs a GDB check and with 13 a KDB check, reading the
				// values from position 5 onward; the first five arguments are not read.
				String rules = args[6];
				int timeout = Integer.parseInt(args[7]);
				String gdbUserName = args[8];
				String gdbPasswd = args[9];
				String gdbHost = args[10];
				String gdbPort = args[11];
				String gdbSid = args[12];
				String kdbUserName = args[13];
				String kdbPasswd = args[14];
				String kdbHost = args[15];
				String kdbPort = args[16];
				String kdbSid = args[17];

				// The appender is installed here because prepareGdbCheck and prepareKdbCheck do
				// not install it themselves.
				checkMgr.installLogDbAppender(taskName);
				CheckResultBuilder result = checkMgr.prepareGdbCheck(taskName, rules, timeout, gdbUserName, gdbPasswd, gdbHost,
						gdbPort, gdbSid, kdbUserName, kdbPasswd, kdbHost, kdbPort, kdbSid);

				if (result.getState() == STATE.ERROR)
				{
					System.out.println(result.getResultMsg());
					return;
				}
			}
			else if (args.length == 13)
			{
				// KDB参数:taskName userSelRuleIds timeOut kdbUser kdbPasswd
				// kdbHost kdbPort kdbSid
				String taskName = args[5];
				String rules = args[6];
				int timeout = Integer.parseInt(args[7]);

				String kdbUserName = args[8];
				String kdbPasswd = args[9];
				String kdbHost = args[10];
				String kdbPort = args[11];
				String kdbSid = args[12];

				checkMgr.installLogDbAppender(taskName);
				CheckResultBuilder result = checkMgr.prepareKdbCheck(taskName, rules, timeout, kdbUserName, kdbPasswd, kdbHost,
						kdbPort, kdbSid);

				if (result.getState() == STATE.ERROR)
				{
					System.out.println(result.getResultMsg());
					return;
				}
			}
			else
			{
				System.out.println("参数个数错误, GDB检查");
			}

			// execCheck releases every resource itself before returning its message.
			String re = checkMgr.execCheck();
			System.out.println(re);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Ties a business rule to the thread that runs it, so that a cancelled rule's database
	 * sessions can be closed.
	 */
	class RuleExeListener implements ExeEventListener
	{
		private Thread td = null;

		@Override
		public void onBegin(Rule rule)
		{
			// Records the worker thread and enables session registration for it in JdbcSessionMgr.
			this.td = Thread.currentThread();

			// 线程注册信号
			JdbcSessionMgr.getInstance().enableResigter(this.td, true);
		}

		@Override
		public void onOver(Rule rule)
		{
			if (this.td != null)
			{
				this.td = Thread.currentThread();
			}

			// 取消注册信号
			JdbcSessionMgr.getInstance().enableResigter(this.td, false);
		}

		@Override
		public void onCancel(Rule rule)
		{
			// If onBegin never ran, there is no thread and nothing is closed; failures are logged
			// and not rethrown.
			try
			{
				if (this.td != null)
				{
					JdbcSessionMgr.getInstance().killSessionsOfThread(this.td);
					NaviCopCheckMgr.this.loger.info(rule.getRuleId() + "检查规则会话关闭");
				}
			}
			catch (Exception e)
			{
				NaviCopCheckMgr.this.loger.error(rule.getRuleId() + "检查规则会话关闭失败", e);
			}
		}
	}
}
