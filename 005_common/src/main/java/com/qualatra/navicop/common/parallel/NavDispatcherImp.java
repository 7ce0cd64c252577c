/*
 * Picks the next runnable task. The wait list is sorted by ascending priority once and scanned
 * from its tail. A task is handed out when all its dependencies have succeeded; otherwise its
 * still-waiting dependencies are searched the same way. Dispatched tasks move to completeList.
 * When a run ends without success, or a waiting task is canceled, dependentAnalyse walks
 * completeList. It asks the context's ParalExecService to stop dependents that can no longer run
 * and dependencies no live task needs, then drops every entry that is not RUNNING.
 */
package com.qualatra.navicop.common.parallel;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class NavDispatcherImp extends NavDispatcher {

    /**
     * True once waitList has been sorted. Only clear() resets it, so tasks added later with
     * addTask keep their appended position until then.
     */
    private boolean ordered = false;

    public NavDispatcherImp() {

    }


    /**
     * Returns null when nothing is waiting, or when neither a waiting task nor any waiting
     * dependency of one is ready.
     */
    public NavTask dispatch() {
        // 根据优先级对任务队列进行排序
        this.sortByPriority();

        NavTask result = null;
        if (this.waitList.size() == 0) {
            return null;
        }

        // 选择可执行的任务
        result = this.selectTask(this.waitList);
        // 将就绪的任务放入关注集合中,并从等待列表中删除,下一次进行依赖分析
        if (result != null) {
            // The result may be a dependency found by the recursive search rather than a wait-list
            // entry; either way it is tracked in completeList for later analysis.
            this.waitList.remove(result);
            this.completeList.add(result);
        }
        return result;
    }


    /*
     * 获得当前准备就绪任务,从列表尾部开始向前遍历
     */
    private NavTask selectTask(LinkedList<NavTask> taskList) {

        // A task is ready when it has no dependencies or every dependency is SUCCESS. Dependencies
        // still INITIAL are searched recursively. RUNNING or failed dependencies count toward
        // neither list, so they block the task without being searched. Example: A depends on B
        // (SUCCESS) and C (INITIAL, no dependencies); A is not ready, so C is returned.
        NavTask task = null;
        NavTask tk = null;
        NavTask aim = null;
        // 准备就绪任务列表
        LinkedList<NavTask> successTaskList = new LinkedList<NavTask>();
        // 未准备就绪的任务列表
        LinkedList<NavTask> initialTaskList = new LinkedList<NavTask>();
        // 从最高优先级的初始任务开始,反向遍历
        for (int k = taskList.size() - 1; k >= 0; k--) {
            successTaskList.clear();
            initialTaskList.clear();
            task = taskList.get(k);
            // 该任务无依赖,就绪
            if (task.getDependentTaskSize() == 0) {
                return task;
            }
            ObjectIterator<NavTask> iter = task.dependentTaskIterator();
            while (iter.hasNext()) {
                tk = iter.next();
                NavTask.STATUS status = tk.getStatus();
                // 如果依赖任务处于等待中,则将其加入候选列表,如果已成功则加入准备就绪列表
                if (status == NavTask.STATUS.INITIAL) {
                    initialTaskList.add(tk);
                } else if (status == NavTask.STATUS.SUCCESS) {
                    successTaskList.add(tk);
                }
            }

            // 遍历依赖任务结束之后,如果任务就绪列表尺寸等于依赖任务尺寸,该任务就绪
            if (successTaskList.size() == task.getDependentTaskSize()) {
                return task;
            }
            // 对未就绪的任务列表进行深入排查
            if (initialTaskList.size() != 0) {
                if (initialTaskList.size() > 1) {
                    // Ascending sort, so the recursive call, which scans from the tail, tries the
                    // highest-priority dependency first.
                    Collections.sort(initialTaskList, new NavTaskComp());
                }
                aim = this.selectTask(initialTaskList);
                if (aim != null) {
                    return aim;
                }
            }
        }
        return null;

    }

    /**
     * 按优先级数值升序排序,数值大的先被调度
     */
    public void sortByPriority() {
        if (this.waitList.size() == 0) {
            return;
        }
        if (!this.ordered) {
            Collections.sort(this.waitList, new NavTaskComp());
            this.ordered = true;
        }
    }

    /**
     * Here a task's parents depend on it, and its dependents are what it depends on. Each failed
     * or canceled task in completeList is handled once per call. Its waiting parents are stopped
     * with DPT_FAILURE, since one of their dependencies can no longer succeed. Each of its
     * dependencies that has not failed is also stopped when all of that dependency's parents have
     * failed. Stops are skipped when the service is null.
     */
    private void dependentAnalyse(ExecuteContext context) {
        if (this.completeList.size() == 0) {
            return;
        }
        // 临时任务对象和状态对象
        NavTask task = null;
        NavTask ptask = null;
        NavTask ctask = null;
        NavTask.STATUS s = null;
        NavTask.STATUS s2 = null;
        NavTask.STATUS s3 = null;
        // 已处理过的失败任务
        ObjectOpenHashSet<NavTask> failedTaskList = new ObjectOpenHashSet<NavTask>();
        ObjectIterator<NavTask> iter = null;
        ObjectIterator<NavTask> iter2 = null;
        // 是否全部失败的标记
        boolean allFailed = false;
        ParalExecService service = context.getExeService();
        // 检查当前关注任务列表中的子任务
        for (int i = 0; i < this.completeList.size(); i++) {
            task = this.completeList.get(i);
            s = task.getStatus();
            // 如果当前任务失败,不管是父任务还是依赖任务
            if (s == NavTask.STATUS.EXE_FAILURE
                    || s == NavTask.STATUS.DPT_FAILURE
                    || s == NavTask.STATUS.CANCELED) {

                // 检查当前任务和父任务之间是否还有关系,如果还存在未执行的,则将其移除,无论是向上还是向下
                if (failedTaskList.contains(task)) {
                    continue;
                }

                iter = task.parentTaskIterator();
                while (iter.hasNext()) {
                    ptask = iter.next();
                    if (ptask.getStatus() == NavTask.STATUS.INITIAL) {
                        if (service != null) {
                            service.stopTask(ptask, NavTask.STATUS.DPT_FAILURE);
                        }
                    }
                }

                iter = task.dependentTaskIterator();
                while (iter.hasNext()) {
                    ctask = iter.next();
                    s2 = ctask.getStatus();
                    // 只有未失败的子任务,才应该去分析其父任务的执行状态
                    if (s2 == NavTask.STATUS.EXE_FAILURE
                            || s2 == NavTask.STATUS.DPT_FAILURE
                            || s2 == NavTask.STATUS.CANCELED) {
                        continue;
                    }
                    // Starts true and turns false at the first parent of ctask that has not
                    // failed. ctask always has task among its parents, so the loop runs at least
                    // once.
                    allFailed = true;
                    iter2 = ctask.parentTaskIterator();
                    while (iter2.hasNext()) {
                        s2 = iter2.next().getStatus();
                        if (s2 == NavTask.STATUS.EXE_FAILURE
                                || s2 == NavTask.STATUS.DPT_FAILURE
                                || s2 == NavTask.STATUS.CANCELED) {
                            continue;
                        }
                        allFailed = false;
                        break;
                    }
                    if (allFailed) {
                        if (service != null) {
                            service.stopTask(ctask, NavTask.STATUS.DPT_FAILURE);
                        }
                    }
                }
                failedTaskList.add(task);
            }
        }

        // 剔除已经不在运行中的任务
        for (int k = this.completeList.size() - 1; k >= 0; k--) {
            // Reverse index loop, so removing an entry does not shift the ones not yet visited.
            // Only RUNNING tasks stay, so a task that succeeded earlier leaves at the next
            // analysis.
            task = this.completeList.get(k);
            s3 = task.getStatus();
            if (s3 == NavTask.STATUS.RUNNING) {
                continue;
            }
            this.completeList.remove(k);
        }
    }

    /**
     * Acts only while the task is still waiting. The analysis then propagates only if its status
     * is already EXE_FAILURE, DPT_FAILURE or CANCELED.
     */
    public void OnCancelTask(ExecuteContext taskExecContext) {
        if (taskExecContext == null) {
            return;
        }
        NavTask task = taskExecContext.getTask();
        boolean bInit = false;
        for (NavTask t : this.waitList) {
            if (t.equals(task)) {
                bInit = true;
                break;
            }
        }
        if (bInit) {
            this.waitList.remove(task);
            this.completeList.add(task);
            this.dependentAnalyse(taskExecContext);
        }

    }

    public void onTaskExecuteOver(ExecuteContext taskExecContext) {
        if (taskExecContext == null) {
            return;
        }
        NavTask task = taskExecContext.getTask();
        if (task == null || task.getStatus() == NavTask.STATUS.SUCCESS) {
            // 如果当前子任务执行成功,不必进行父、子任务依赖分析
            return;
        }
        this.dependentAnalyse(taskExecContext);
    }

    @Override
    public void clear() {
        this.ordered = false;
        super.clear();
    }

    /**
     * Orders by ascending priority. Collections.sort is stable, so the tail-first scan picks the
     * later-added of two equal priorities. Example: tasks added as 5, 1, 5 sort to 1, 5, 5, and
     * the second 5 is tried first.
     */
    class NavTaskComp implements Comparator<NavTask> {
        @Override
        public int compare(NavTask o1, NavTask o2) {
            if (o1.getPriority() > o2.getPriority()) {
                return 1;
            }
            if (o1.getPriority() < o2.getPriority()) {
                return -1;
            }
            return 0;
        }
    }

}
