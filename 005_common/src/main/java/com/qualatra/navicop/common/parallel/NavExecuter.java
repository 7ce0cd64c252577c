/*
 * Worker thread that repeatedly takes an ExecuteContext from its ParalExecService, runs the task
 * in it, and exits when the service returns null. A task moves from INITIAL to RUNNING, then to
 * SUCCESS or EXE_FAILURE. This does not happen if the task sets its own status, and once it has
 * been asked to stop no end callbacks fire. The current context is kept under a lock so faceStop,
 * called from another thread, can see which task is interrupted.
 */
package com.qualatra.navicop.common.parallel;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 任务执行线程,从任务执行管理器中不断领取任务并执行
 */
public class NavExecuter extends Thread {
    // 任务执行管理器
    private ParalExecService taskExeMgr = null;
    // 需要执行的任务执行环境
    private ExecuteContext context = new ExecuteContext();
    // 保护context
    private ReentrantLock contextLock = new ReentrantLock();
    // 保护状态处理
    private ReentrantLock stateLock = new ReentrantLock();
    // 是否挂起
    private boolean isSuspended = false;

    public NavExecuter(ThreadGroup tg, String name, long stackSize) {
        super(tg, null, name, stackSize);
        // Discards the ExecuteContext made by the field initializer, so getContext returns null
        // until run picks up work.
        this.setContext(null);
    }

    /**
     * With the three-argument constructor this must be called before start(), because run returns
     * at once without a service.
     */
    public void setParalExecService(ParalExecService taskExeMgr) {
        this.taskExeMgr = taskExeMgr;
    }

    public NavExecuter(ThreadGroup tg, String name, long stackSize,
                       ParalExecService taskExeMgr) {
        super(tg, null, name, stackSize);
        this.setContext(null);
        this.taskExeMgr = taskExeMgr;
    }

    /*
     * 强制停止执行器线程,线程已挂起或未存活时不做处理
     */
    public void faceStop() {
        ExecuteContext ec = this.getContext();
        NavTask task = null;
        if (ec != null) {
            task = ec.getTask();
        }
        this.setContext(null);
        // Skips the hard stop for a thread marked suspended or no longer alive.
        if (this.isSuspended() || !this.isAlive()) {
            System.out.println(this.getName() + "线程已经挂起,不需要中断");
            return;
        }
        if (task != null) {
            System.out.println(this.getName() + "线程执行的任务"
                    + task.getName() + "被强制中断");
        }
        this.stop();
    }

    /**
     * 线程执行实体
     */
    @Override
    public void run() {
        // 没有初始化任务执行管理器,不能启动线程
        if (this.taskExeMgr == null) {
            return;
        }
        NavTask task = null;
        ExecuteContext ec = null;
        while (true) {
            // 从任务执行管理器获取下一个任务执行环境,为空时线程退出
            ec = this.taskExeMgr.getExeTask();
            this.setContext(ec);

            if (ec == null) {
                System.out.println(this.getName() + "线程任务执行完毕,正常退出");
                return;
            }
            boolean ended = false;
            try {
                task = ec.getTask();
                // A task already moved out of INITIAL, for example canceled or failed, is skipped;
                // the finally block still clears the executor and context.
                if (task.getStatus() != NavTask.STATUS.INITIAL) {
                    continue;
                }
                ec.setExecutor(this);
                task.setStatus(NavTask.STATUS.RUNNING);
                task.onBeginExecute(ec);
                task.run();
                // A stop request suppresses onEndExecute and listener notification. A task that
                // set its own status during run keeps it instead of SUCCESS.
                if (!task.wantStop()) {
                    if (task.getStatus() == NavTask.STATUS.RUNNING) {
                        task.setStatus(NavTask.STATUS.SUCCESS);
                    }
                    // Set before the callbacks, so that if onEndExecute or a listener throws, the
                    // catch block neither marks the task failed nor notifies a second time.
                    ended = true;
                    task.onEndExecute(ec);
                    ec.notifyListener();
                }
            } catch (Throwable t) {
                if (task != null) {
                    if (t instanceof Exception) {
                        task.setException((Exception) t);
                    } else {
                        // Errors and other non-Exception throwables are wrapped so the task can
                        // store them in its Exception field.
                        Exception ex = new Exception(t);
                        task.setException(ex);
                    }
                    if (!task.wantStop() && !ended) {
                        if (task.getStatus() == NavTask.STATUS.RUNNING) {
                            task.setStatus(NavTask.STATUS.EXE_FAILURE);
                        }
                        task.onEndExecute(ec);
                        ec.notifyListener();
                    }
                }
            } finally {
                ec.setExecutor(null);
                this.setContext(null);
            }
        }
    }

    public ExecuteContext getContext() {
        this.contextLock.lock();
        ExecuteContext ctxt = this.context;
        this.contextLock.unlock();
        return ctxt;
    }

    private void setContext(ExecuteContext ctxt) {
        this.contextLock.lock();
        this.context = ctxt;
        this.contextLock.unlock();
    }

    public boolean isSuspended() {
        this.stateLock.lock();
        boolean state = isSuspended;
        this.stateLock.unlock();
        return state;
    }

    /**
     * The message names the calling thread, which is this executor only when it calls this on
     * itself.
     */
    public void setSuspended(boolean isSuspended) {
        this.stateLock.lock();
        this.isSuspended = isSuspended;
        this.stateLock.unlock();
        if (isSuspended) {
            System.out
                    .println(Thread.currentThread().getName() + "线程进入等待");
        } else {
            System.out
                    .println(Thread.currentThread().getName() + "线程退出等待");
        }
    }

}
