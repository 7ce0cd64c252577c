/*
 * A unit of work for the executors, holding a result, the exception from a failed run, a status, a
 * priority and a stop flag. Each of these is read and written under its own lock. addDependentTask
 * builds a dependency graph: it records the other task as a dependency of this one, and this one
 * as a parent of the other. The dispatcher hands out a task only once all its dependencies are
 * SUCCESS. Identity is the name, which defaults to a random UUID string.
 */
package com.qualatra.navicop.common.parallel;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class NavTask extends NavTaskRuntimeInfoLogger implements Runnable,
        IStopable {
    // 运行结果
    private Object result = null;
    // 运行异常
    private Exception exception = null;
    // 依赖任务,任务完成并不会从该列表中删除自己
    private ObjectOpenHashSet<NavTask> dependentTasks = new ObjectOpenHashSet<NavTask>();
    /**
     * Tasks that depend on this one, filled only by their addDependentTask calls; the dispatcher
     * uses it to stop them when this task fails.
     */
    private ObjectOpenHashSet<NavTask> parentTasks = new ObjectOpenHashSet<NavTask>();

    /**
     * 当前任务的状态
     */
    public enum STATUS {
        /**
         * Executors run only INITIAL tasks, moving them to RUNNING and then SUCCESS or
         * EXE_FAILURE. The dispatcher treats EXE_FAILURE, DPT_FAILURE and CANCELED alike as
         * failed.
         */
        INITIAL, RUNNING, SUCCESS, EXE_FAILURE, DPT_FAILURE, CANCELED
    }

    // 任务的执行状态
    private NavTask.STATUS status = NavTask.STATUS.INITIAL;
    // 保护异常对象
    private ReentrantLock aExceptionLock = new ReentrantLock();
    // 保护结果对象
    private ReentrantLock aResultLock = new ReentrantLock();
    // 保护状态对象
    private ReentrantLock aStatusLock = new ReentrantLock();
    // 保护任务中断对象
    private ReentrantLock aStopSIgnalLock = new ReentrantLock();
    // 优先级保护锁
    private ReentrantLock aPriorityLock = new ReentrantLock();
    // 强制中断标识位
    private boolean stopSignal = false;
    // 默认优先级
    private int priority = 0;

    // 任务名字
    private String name = UUID.randomUUID().toString();

    /*
     * 打印任务运行模拟情况
     */
    public void run() {
        // Never returns on its own: an interrupt only ends the current sleep and the loop goes on.
        // An executor running a task that keeps this body stays inside this call.
        System.out.println(this.name + "请在此处实现业务逻辑,执行线程:"
                + Thread.currentThread().getName());
        // 循环休眠,模拟一直运行的任务
        while (true) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ie) {

            }
        }
    }

    /**
     * Only sets the flag. The work in run must poll wantStop to end early, and NavExecuter checks
     * it after run to skip end callbacks.
     */
    public void stop() {
        this.aStopSIgnalLock.lock();
        this.stopSignal = true;
        this.aStopSIgnalLock.unlock();

    }

    /**
     * 报告是否要停止
     *
     * @return 是否停止信号
     */
    public boolean wantStop() {
        this.aStopSIgnalLock.lock();
        boolean mark = this.stopSignal;
        this.aStopSIgnalLock.unlock();
        return mark;
    }

    public Object getResult() {
        this.aResultLock.lock();
        Object obj = this.result;
        this.aResultLock.unlock();
        return obj;
    }

    public void setResult(Object result) {
        this.aResultLock.lock();
        this.result = result;
        this.aResultLock.unlock();
    }

    public Exception getException() {
        this.aExceptionLock.lock();
        Exception ex = this.exception;
        this.aExceptionLock.unlock();
        return ex;
    }

    public void setException(Exception exception) {
        this.aExceptionLock.lock();
        this.exception = exception;
        this.aExceptionLock.unlock();
    }

    public int getDependentTaskSize() {
        return this.dependentTasks.size();
    }

    public int getParentTaskSize() {
        return this.parentTasks.size();
    }

    /**
     * Example: a.addDependentTask(b) makes a wait for b and lists a among b's parents. Adding b
     * again changes nothing, because both sides are sets.
     */
    public void addDependentTask(NavTask task) {
        this.dependentTasks.add(task);
        task.parentTasks.add(this);
    }

    public ObjectIterator<NavTask> dependentTaskIterator() {
        return this.dependentTasks.iterator();
    }

    public ObjectIterator<NavTask> parentTaskIterator() {
        return this.parentTasks.iterator();
    }

    public void setStatus(NavTask.STATUS status) {
        this.aStatusLock.lock();
        this.status = status;
        this.aStatusLock.unlock();
    }

    public NavTask.STATUS getStatus() {
        this.aStatusLock.lock();
        STATUS s = this.status;
        this.aStatusLock.unlock();
        return s;
    }

    public int getPriority() {
        this.aPriorityLock.lock();
        int p = priority;
        this.aPriorityLock.unlock();
        return p;
    }

    public void setPriority(int priority) {
        this.aPriorityLock.lock();
        this.priority = priority;
        this.aPriorityLock.unlock();
    }

    /**
     * 被取消时调用
     *
     * @param context
     */
    public void onCancel(ExecuteContext context) {

    }

    /**
     * 开始执行时调用
     *
     * @param context
     */
    public void onBeginExecute(ExecuteContext context) {

    }

    /**
     * 执行结束时调用
     *
     * @param context
     */
    public void onEndExecute(ExecuteContext context) {

    }

    /**
     * 获取任务名
     *
     * @return 任务名
     */
    public String getName() {
        return name;
    }

    /**
     * 设置任务名
     *
     * @param taskName
     */
    public void setName(String taskName) {
        this.name = taskName;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode() {
        // Hash and equality use only the name, and both are final so subclasses keep this
        // identity. Renaming a task already stored in another task's set leaves it under its old
        // hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }

        NavTask other = (NavTask) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

}
