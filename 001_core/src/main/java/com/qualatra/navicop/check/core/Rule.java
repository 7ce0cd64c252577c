/*
 * Base class for check rules run as NavTask. run calls the subclass runCheck and marks the task
 * SUCCESS or EXE_FAILURE from its boolean. The task hooks record start and end times, tell the
 * optional listener, and report to the optional RuleStatusWriter. inital writes INIT, the begin
 * hook writes RUNNING, the end hook writes COMPLETE or ERROR, and the cancel hook writes TIME_OUT
 * or BLOCK.
 */
package com.qualatra.navicop.check.core;

import com.qualatra.navicop.common.exception.NavException;
import com.qualatra.navicop.common.parallel.ExecuteContext;
import com.qualatra.navicop.common.parallel.NavTask;

import java.sql.Timestamp;

import org.apache.log4j.Logger;

/**
 * 检查规则父类
 * <p/>
 * 实现通用任务处理流程
 */
public abstract class Rule extends NavTask

{
    protected String ruleId;// 规则标识
    protected String taskName;// 任务名称
    protected String logMsg;
    /**
     * Passed to the status writer with INIT and TIME_OUT.
     */
    protected int timeout = 0;// 超时时间
    protected Logger logger = Logger.getLogger(Rule.class);// 日志
    /**
     * Every hook checks for null, so rules run without status output when none is set.
     */
    protected RuleStatusWriter ruleStatusOutput = null;// 任务执行情况写入接口
    /**
     * Epoch milliseconds written by the begin and end hooks.
     */
    protected Long startTime = 0L;// 执行开始时间
    protected Long endTime = 0L;// 执行结束时间
    protected String taskType = "";
    protected ExeEventListener listener;

    /*
    ***********************************
    * 设置规则处理情况输出对象
    * 可以不设置
    ***********************************
     */
    public void setRuleStatusWriter(RuleStatusWriter writer) {
        ruleStatusOutput = writer;
    }

    /**
     * Only one listener is kept; a second call replaces the first.
     */
    public void addListener(ExeEventListener listener) {
        this.listener = listener;
    }

    /*
     ***********************************
     * 规则初始化
     * 设置了状态输出对象时写入初始状态
     ***********************************
     */

    public boolean inital() {
        // Returns the writer's result, or true when no writer is set.
        if (ruleStatusOutput != null) {
            return ruleStatusOutput.initRuleStatus(taskName, getTaskType(), getRuleId(), RuleStatusWriter.RULE_STATUS.INIT, null, getTimeout(), null, null, getPriority());
        }
        return true;
    }

    public void run() {

        // Only the boolean result decides the task status.
        boolean result = runCheck();
        if (result) {
            setStatus(STATUS.SUCCESS);
        } else {
            setStatus(STATUS.EXE_FAILURE);
        }
    }

    /**
     * 实际规则执行实现
     */
    protected abstract boolean runCheck();

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getLogMessage() {
        return logMsg;
    }

    public void setLogMessage(String msg) {
        logMsg = msg;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * 任务开始事件
     */
    @Override
    public void onBeginExecute(ExecuteContext context) {
        setStartTime(System.currentTimeMillis());
        // A second clock read, so the RUNNING timestamp can differ by a few milliseconds from
        // startTime.
        Timestamp stime = new Timestamp(System.currentTimeMillis());
        if (listener != null) {
            listener.onBegin(this);
        }
        if (ruleStatusOutput != null)
            ruleStatusOutput.updateRuleStatus(taskName, ruleId, RuleStatusWriter.RULE_STATUS.RUNNING, null, null, stime, null);
    }

    /**
     * 任务结束事件
     */
    @Override
    public void onEndExecute(ExecuteContext context) {
        setEndTime(System.currentTimeMillis());
        STATUS st = getStatus();

        // The listener is told before the status is written, and even when no writer is set.
        if (listener != null) {
            listener.onOver(this);
        }
        if (ruleStatusOutput == null) {
            return;
        }

        String msg = null;
        RuleStatusWriter.RULE_STATUS status = null;

        if (st == STATUS.SUCCESS) {
            status = RuleStatusWriter.RULE_STATUS.COMPLETE;
            msg = null;
        } else {
            // The ERROR message is the stack text of the task's exception, or null when there is
            // none.
            Exception ex = getException();
            if (ex != null) {
                msg = NavException.getStackMsg(ex);
            }
            status = RuleStatusWriter.RULE_STATUS.ERROR;
        }
        // Uses the same value stored just above, so the status row and getEndTime agree.
        Timestamp etime = new Timestamp(getEndTime());
        ruleStatusOutput.updateRuleStatus(taskName, ruleId, status, msg, null, null, etime);
    }

    /**
     * 任务被取消事件
     */
    @Override
    public void onCancel(ExecuteContext context) {
        if (listener != null) {
            listener.onCancel(this);
        }

        if (ruleStatusOutput == null || context == null) {
            return;
        }

        // Status is read from the context's task: CANCELED maps to TIME_OUT with the timeout, and
        // anything else maps to BLOCK with a fixed message.
        NavTask task = context.getTask();
        if (task.getStatus() == STATUS.CANCELED) {
            ruleStatusOutput.updateRuleStatus(taskName, ruleId, RuleStatusWriter.RULE_STATUS.TIME_OUT, null, getTimeout(), null, null);
        } else {
            ruleStatusOutput.updateRuleStatus(taskName, ruleId, RuleStatusWriter.RULE_STATUS.BLOCK, "依赖项失败", null, null, null);
        }
    }

    public Long getStartTime() {
        synchronized (startTime) {
            return startTime;
        }
    }

    public void setStartTime(Long startTime) {
        synchronized (this.startTime) {
            this.startTime = startTime;
        }
    }

    public Long getEndTime() {
        synchronized (endTime) {
            return endTime;
        }
    }

    public void setEndTime(Long endTime) {
        synchronized (this.endTime) {
            this.endTime = endTime;
        }
    }

    /**
     * Defaults to "" and is sent only with the INIT row.
     */
    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }
}
