/*
 * Bundles what one task run needs: the task, the executor thread running it, the service used to
 * stop tasks, and listeners called when the run ends. NavExecuter sets the executor before the run
 * and calls notifyListener once the run ends. It clears the executor afterwards. Task and executor
 * each sit behind their own lock, so threads can read them separately. The listener list and the
 * service reference are read and written without locking.
 */
package com.qualatra.navicop.common.parallel;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 执行环境实体
 */
public class ExecuteContext {
    /**
     * 执行器
     */
    private NavExecuter executor = null;
    /**
     * 任务
     */
    private NavTask task = null;
    /**
     * 任务管理器
     */
    private ParalExecService exeService = null;
    /**
     * 任务执行完成监听器列表
     */
    private LinkedList<ExecuteListener> taskExecutedListenerList = new LinkedList<ExecuteListener>();
    /**
     * 任务锁
     */
    private Object taskLockObj = new Object();
    /**
     * 执行器锁
     */
    private Object execLockObj = new Object();

    public NavExecuter getExecutor() {
        synchronized (this.execLockObj) {
            return this.executor;
        }
    }

    public void setExecutor(NavExecuter executor) {
        synchronized (this.execLockObj) {
            this.executor = executor;
        }
    }

    public NavTask getTask() {
        synchronized (this.taskLockObj) {
            return this.task;
        }
    }

    public void setTask(NavTask task) {
        synchronized (this.taskLockObj) {
            this.task = task;
        }
    }

    /**
     * 添加任务执行完成监听器
     *
     * @param listener 任务完成监听器
     */
    public void addTaskExecutedListener(ExecuteListener listener) {
        this.taskExecutedListenerList.add(listener);
    }

    /**
     * 删除任务执行完成监听器
     *
     * @param listener 任务完成监听器
     * @return 是否删除成功
     */
    public boolean removeTaskExecutedListener(ExecuteListener listener) {
        return this.taskExecutedListenerList.remove(listener);
    }

    /**
     * 通知事件监听器
     */
    public void notifyListener() {
        if (this.taskExecutedListenerList.size() == 0) {
            return;
        }
        // 通知所有监听器
        for (ExecuteListener listener : this.taskExecutedListenerList) {
            // Each listener gets a fresh event, all carrying this same context, so a listener that
            // replaces its event's context does not affect the others.
            listener.launch(new ExecuteEvent(this));
        }
    }

    /**
     * 清除环境
     */
    public void clear() {
        // exeService is left in place, so a cleared context still reaches the same service when
        // reused.
        setExecutor(null);
        setTask(null);
        this.taskExecutedListenerList.clear();
    }

    /**
     * 获取监听器迭代器
     *
     * @return 监听器迭代器
     */
    public Iterator<ExecuteListener> listenerIterator() {
        return this.taskExecutedListenerList.iterator();
    }

    public ParalExecService getExeService() {
        return exeService;
    }

    public void setExeService(ParalExecService exeService) {
        this.exeService = exeService;
    }

}
