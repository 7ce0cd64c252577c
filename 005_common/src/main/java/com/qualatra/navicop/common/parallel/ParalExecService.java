/*
 * Runs NavTask objects on a pool of NavExecuter threads that share one NavDispatcher. addTask
 * registers each task with its ExecuteContext in taskMap, then hands it to the dispatcher and
 * wakes a waiting thread. Executer threads call getExeTask, which asks the dispatcher for the next
 * task and waits on remainingTaskCondition while none is available. isOver reports completion once
 * every live executer is suspended, and in blocked mode start polls it before calling stop.
 * aTaskLock guards taskMap, aDispatchLock guards the dispatcher and the condition, and
 * aStopSignalLock guards wantStop, which ends waiting and fetching.
 */
package com.qualatra.navicop.common.parallel;

import com.qualatra.navicop.common.exception.OutOfMemoryException;
import com.qualatra.navicop.common.parallel.NavTask.STATUS;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ParalExecService {
	private LinkedList<NavExecuter> executerList = new LinkedList<NavExecuter>();
	/**
	 * Constructors ignore values of zero or less, but setPoolSize does not; the value is read only
	 * by start.
	 */
	private int poolSize = 3; // 本服务的执行的线程池大小
	/**
	 * When true, start does not return until the pool has gone idle and stop has run.
	 */
	private boolean blocked = false; // 是否同步调用, 默认为异步调用
	/**
	 * Set by start once the first thread exists; start and stop both return early on it.
	 */
	private boolean bRunning = false; // 是否已启动
	/**
	 * Never reset, so names continue across restarts: with a pool of 3, a second start gives
	 * thread_4 to thread_6.
	 */
	private int ThreadNameSeq = 1; // 递增型线程名序号
	/**
	 * Created on the first createExecutor call as a child of the caller's group, named with the
	 * caller's thread id, and reused after restarts.
	 */
	private ThreadGroup tg = null; // 线程组
	private ReentrantLock aDispatchLock = new ReentrantLock();
	private NavDispatcher taskDispatcher = new NavDispatcherImp();
	/**
	 * Must be awaited and signalled only while aDispatchLock is held, as getExeTask and addTask
	 * do.
	 */
	private Condition remainingTaskCondition = aDispatchLock.newCondition();
	/**
	 * Passed to each NavExecuter when it is built, so a change affects only threads created by a
	 * later start.
	 */
	private long threadStackSize = 0;
	private ReentrantLock aTaskLock = new ReentrantLock();
	/******************************************************************************
	 * 用来存放所关联的任务，用于了解该服务的所有任务状态等信息
	 * 因涉及同步问题，统一应由aTaskLock控制
	 *******************************************************************************/
	private Object2ObjectOpenHashMap<NavTask,ExecuteContext> taskMap = new Object2ObjectOpenHashMap<NavTask,ExecuteContext>();
	
	/******************************************************************************
	 * 在停止服务时，可能需要等待一段时间，让任一执行线程检测到这个状态
	 *******************************************************************************/
	private boolean wantStop = false;
	
	private ReentrantLock aStopSignalLock = new ReentrantLock();

	public ParalExecService() {
	}

	public ParalExecService(int poolSize, boolean blocked) {
		if (poolSize > 0)
			this.poolSize = poolSize;
		this.blocked = blocked;
	}

	public ParalExecService(boolean blocked) {
		this.blocked = blocked;
	}

	public ParalExecService(int poolSize) {
		if (poolSize > 0)
			this.poolSize = poolSize;
	}

	/**
	 * Tasks already given to the previous dispatcher are not moved to the new one, while taskMap
	 * keeps their contexts.
	 */
	public void setTaskDispatcher(NavDispatcher userDispatcher) {
		aDispatchLock.lock();
		taskDispatcher = userDispatcher;
		aDispatchLock.unlock();
	}

	public void setThreadStackSize(long size) {
		threadStackSize = size;
	}

	public long getThreadStackSize() {
		return threadStackSize;
	}

	private boolean isWantStop() {
		aStopSignalLock.lock();
		boolean ws = wantStop;
		aStopSignalLock.unlock();
		return ws;
	}

	private void setWantStop(boolean wantStop) {
		aStopSignalLock.lock();
		this.wantStop = wantStop;
		aStopSignalLock.unlock();
	}

	public void start() throws OutOfMemoryException {
		if (bRunning)
			return;
		executerList.clear();
		setWantStop(false);
		// create executor pool
		for (int i = 0; i < poolSize; i++) {
			NavExecuter exec = createExecutor();
			// Set only after a thread is created, so if the first creation throws, the service
			// stays not running; with a pool size of zero or less no thread starts and it never
			// runs.
			if (!bRunning)
				bRunning = true;
			executerList.add(exec);
		}

		// The first check comes only after a 1500 ms sleep, and interrupts are ignored, so a
		// blocked start lasts at least 1.5 s.
		if (blocked) {
			final int waitMillseconds = 1500;
			while (true) {
				try {
					Thread.sleep(waitMillseconds);
				} catch (InterruptedException ie) {
				}
				if (isOver())
					break;
			}
			stop();
		}
	}

	/******************************************************************************
	 * 服务的所有线程都处于suspend状态，表示本服务已完成执行。
	 * 如果是异步调用本服务，则应由调用者周期性检查该状态，以决定何时关闭服务
	 *******************************************************************************/
	public boolean isOver() {
		// Dead executers are skipped, so a pool whose threads have all ended, or an empty pool,
		// counts as over.
		for (NavExecuter exec : executerList) {
			if (!exec.isAlive())
				continue;
			if (!exec.isSuspended())
				return false;
		}
		return true;
	}

	/**
	 * Stops in two phases: set wantStop and cancel each held task, wait 2 s only if one was
	 * cancelled, then interrupt idle threads and call onCancel and faceStop on busy ones.
	 */
	public void stop() {
		if (!bRunning)
			return;
		// 首先给出停止信号，让线程主动发觉这个情况，合理地做停止处理
		setWantStop(true);
		boolean bWait = false;
		ExecuteContext ec = null;
		NavTask task = null;
		for (NavExecuter exec : executerList) {
			ec = exec.getContext();
			if (ec == null)
				continue;
			task = ec.getTask();
			if (task != null) {
				bWait = true;
				task.setStatus(STATUS.CANCELED);
				task.stop();
			}
		}
		if (bWait) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
			}
		}
		// 未等主动检测出停止信号的线程，通过interrupt方式强迫停止，但这可能影响所调用类的线程安全机制
		for (NavExecuter exec : executerList) {
			if (!exec.isAlive())
				continue;
			ec = exec.getContext();
			// A thread with no context is idle, most likely waiting in getExeTask; the interrupt
			// makes that method catch the exception and return null.
			if (ec == null) {
				exec.interrupt();
				continue;
			}
			
			task = ec.getTask();
			task.onCancel(ec);
			
			exec.faceStop();
		}
		bRunning = false;
		// Cleared so the next start builds a new pool.
		executerList.clear();
	}

	/**
	 * Resets wantStop last so a later start begins with a pool that is allowed to fetch tasks.
	 */
	public void clear() {
		if (bRunning)
			stop();
		aTaskLock.lock();
		taskMap.clear();
		aTaskLock.unlock();
		aDispatchLock.lock();
		taskDispatcher.clear();
		aDispatchLock.unlock();
		bRunning = false;
		setWantStop(false);
	}

	/******************************************************************************
	 * 停止或取消指定的任务，任务的数据结构非常重要，所以不用interrupt方式直接终止；
	 * 只给出结束信号，让任务自行停止
	 *******************************************************************************/
	public NavTask.STATUS stopTask(NavTask task, NavTask.STATUS newStatus) {
		if (task == null)
			return null;
		// A task already in a terminal status is left untouched and its status is returned.
		STATUS status = task.getStatus();
		if (status == STATUS.CANCELED || status == STATUS.DPT_FAILURE
				|| status == STATUS.EXE_FAILURE || status == STATUS.SUCCESS)
			return status;
		aTaskLock.lock();
		ExecuteContext ec = taskMap.get(task);
		aTaskLock.unlock();
		// A null newStatus means CANCELED, the same value returned at the end.
		task.setStatus(newStatus == null ? STATUS.CANCELED : newStatus);
		aDispatchLock.lock();
		taskDispatcher.OnCancelTask(ec);
		aDispatchLock.unlock();
		/******************************************************************************
		 * 即时取消任务
		 *******************************************************************************/
		task.stop();
		task.onCancel(ec);
		
		/******************************************************************************
		 * 考虑到线程间的安全，让任务自己以恰当的方式来停止
		 *******************************************************************************/
		if (status == STATUS.RUNNING) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
			}
		}
		/******************************************************************************
		 * 取不同执行线程操作一下状态，便其在完成本次任务后会暂停而不是继续去取任务
		 *******************************************************************************/
		NavExecuter exec = getExecuter(task);
		if (exec!=null)
			exec.faceStop();
		
		// Listeners are notified only after the status, dispatcher and executer have all been
		// updated.
		ec.notifyListener();

		return newStatus == null ? STATUS.CANCELED : newStatus;
	}

	private NavExecuter getExecuter(NavTask task) {
		aTaskLock.lock();
		ExecuteContext ec = taskMap.get(task);
		aTaskLock.unlock();
		if (ec == null)
			return null;
		return ec.getExecutor();
	}

	/*****************************************************************
	 * 获取一个执行线程
	 */
	private NavExecuter createExecutor() throws OutOfMemoryException {
		try {
			if (tg == null)
				tg = new ThreadGroup(Thread.currentThread().getThreadGroup(), String.format("%d",Thread.currentThread().getId()));
			NavExecuter exec = new NavExecuter(tg, "thread_" + ThreadNameSeq,
					threadStackSize, this);
			// Incremented only after construction succeeds, so a failed attempt reuses the name.
			ThreadNameSeq++;
			exec.start();
			return exec;
		} catch (Throwable t) {
			throw new OutOfMemoryException(t);
		}
	}
	
	/**
	 * Builds a snapshot under aTaskLock, which the count methods use; a null status selects every
	 * task.
	 */
	private LinkedList<NavTask> getTask(NavTask.STATUS status) {		
		LinkedList<NavTask> taskList = new LinkedList<NavTask>();
		aTaskLock.lock();
		final ObjectIterator<NavTask> iter = taskMap.keySet().iterator();
		NavTask task = null;
		while (iter.hasNext()) {
			task = iter.next();
			if (status != null && task.getStatus() != status)
				continue;
			taskList.add(task);
		}
		aTaskLock.unlock();
		return taskList;
	}

	public int getRemainingTaskCount() {
		LinkedList<NavTask> list = getTask(NavTask.STATUS.INITIAL);
		return list.size();
	}

	public int getRunningTaskCount() {
		LinkedList<NavTask> list = getTask(NavTask.STATUS.RUNNING);
		return list.size();

	}

	public int getCompleteTaskCount() {
		LinkedList<NavTask> list = getTask(NavTask.STATUS.SUCCESS);
		return list.size();
	}

	public int getExeFailedTaskCount() {
		LinkedList<NavTask> list = getTask(NavTask.STATUS.EXE_FAILURE);
		return list.size();

	}

	public int getDptFailedTaskCount() {
		LinkedList<NavTask> list = getTask(NavTask.STATUS.DPT_FAILURE);
		return list.size();
	}

	/**************************************************************************** 
	 * 来自调度者的启动信号及取下一个任务指令
	 */
	protected ExecuteContext getExeTask() {
		ExecuteContext ec = null;
		NavTask task = null;
		// Must run on a NavExecuter thread, or the cast throws ClassCastException.
		NavExecuter exec = (NavExecuter) Thread.currentThread();
		aDispatchLock.lock();
		try {
			while (!isWantStop()) {
				task = taskDispatcher.dispatch(); // 调度者只管返回一个任务，不关心如何进行调度
				if (task == null) {
					// Marked suspended before await so isOver can see this thread as idle; await
					// releases aDispatchLock while waiting.
					exec.setSuspended(true); // 置挂起状态，以供服务的所有者检测整体的状态是否已结束
					remainingTaskCondition.await(); // 控制线程等待着任务的增加
					exec.setSuspended(false);
				} else {
					// 有新任务增加了，控制线程都悉数唤醒
					remainingTaskCondition.signalAll();
					break;
				}
			}
		} catch (InterruptedException ie) {
		} finally {
			aDispatchLock.unlock();
		}
		if (task != null) {
			aTaskLock.lock();
			ec = taskMap.get(task);
			aTaskLock.unlock();
		}
		
		// A stop signal wins even over a task just dispatched.
		return (isWantStop() ? null : ec);
	}

	/******************************************************************************
	 * 给服务加入任务
	 * @param task 任务有状态
	 * @param listeners 监听者 
	 *******************************************************************************/
	private NavTask addTask(final NavTask task, ExecuteListener[] listeners) {
		if (task == null)
			return null;
		task.setStatus(STATUS.INITIAL);
		final ExecuteContext ec = new ExecuteContext();
		ec.setExeService(this);
		ec.addTaskExecutedListener(new TaskExeOverListener());
		if (listeners != null && listeners.length > 0) {
			for (ExecuteListener l : listeners) {
				ec.addTaskExecutedListener(l);
			}
		}
		ec.setTask(task);
		aTaskLock.lock();
		// Registered before the dispatcher sees the task, so getExeTask's lookup always finds the
		// context.
		taskMap.put(task, ec);
		aTaskLock.unlock();
		aDispatchLock.lock();
		taskDispatcher.addTask(task);
		remainingTaskCondition.signal();
		aDispatchLock.unlock();
		return task;
	}

	public void addNavTask(NavTask task) {
		addTask(task, null);
	}

	/*****************************************************************
	 * 外部系统添加一个任务给服务去执行
	 * 
	 * @param task
	 *            任务
	 * @param listener
	 *            任务执行结束后的监听器
	 */
	public void addNavTask(NavTask task, ExecuteListener listener) {
		addTask(task, new ExecuteListener[] { listener });
	}

	/*****************************************************************
	 * 外部系统添加一个任务给服务去执行
	 */
	public NavTask addNavTask(final Object obj, final String methodName, final Object... args) {
		return addTask(new NavTask() {
			@Override
			public void run() {
				Method m = null;
				try {
					if (args.length > 0) {
						m = findMethod(obj, methodName, args);
					} else
						m = obj.getClass().getMethod(methodName);
					// Exceptions thrown by the invoked method arrive wrapped in
					// InvocationTargetException, which the catch stores along with EXE_FAILURE.
					Object res = m.invoke(obj, args);
					this.setResult(res);
				} catch (Exception e) {
					this.setStatus(STATUS.EXE_FAILURE);
					this.setException(e);
				}
			}
		}, null);
	}

	/*****************************************************************
	 * 外部系统添加一个任务给服务去执行
	 */
	public NavTask addNavTask(ExecuteListener listener, final Object obj, final String methodName, final Object... args) {
		return addTask(new NavTask() {
			@Override
			public void run() {
				Method m = null;
				try {
					if (args.length > 0) {
						// Same lookup rules as the listener-less overload, and a failure becomes
						// EXE_FAILURE.
						m = findMethod(obj, methodName, args);
					} else
						m = obj.getClass().getMethod(methodName);
					Object res = m.invoke(obj, args);
					this.setResult(res);
				} catch (Exception e) {
					this.setStatus(STATUS.EXE_FAILURE);
					this.setException(e);
				}
			}
		}, new ExecuteListener[] { listener });
	}

	/**
	 * The public method of obj named methodName whose parameters take args: a boxed value fits its
	 * primitive parameter, a value fits any supertype, and null fits any reference parameter.
	 */
	private static Method findMethod(Object obj, String methodName, Object[] args) throws NoSuchMethodException {
		for (Method m : obj.getClass().getMethods()) {
			if (!m.getName().equals(methodName) || m.getParameterCount() != args.length)
				continue;
			Class<?>[] types = m.getParameterTypes();
			int i = 0;
			// For args {5, null}, m(int, String) fits because int wraps to Integer and null fits
			// String; m(int, int) fails because null cannot fill a primitive.
			while (i < args.length && (args[i] == null ? !types[i].isPrimitive()
					: MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])))
				i++;
			if (i == args.length)
				return m;
		}
		throw new NoSuchMethodException(obj.getClass().getName() + "." + methodName);
	}

	public int getPoolSize() {
		return poolSize;
	}

	/**
	 * Takes effect only at the next start, with no check for a positive value.
	 */
	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	/******************************************************************************
	 * 任务执行结束时通知调度者，但不强制其停止；
	 * 因为可能任务是跨循环的，此时需要用stop指令使其停止
	 *******************************************************************************/
	class TaskExeOverListener implements ExecuteListener {
		public void launch(ExecuteEvent event) {
			ExecuteContext context = event.getContext();
			aDispatchLock.lock();
			taskDispatcher.onTaskExecuteOver(context);
			aDispatchLock.unlock();
		}
	}

}
