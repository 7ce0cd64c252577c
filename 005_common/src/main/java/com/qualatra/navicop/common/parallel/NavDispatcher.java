/*
 * Holds tasks waiting to be dispatched and tasks already dispatched. Subclasses pick the next task
 * and react when a task is canceled or ends, while clear empties both lists.
 */
package com.qualatra.navicop.common.parallel;

import java.util.LinkedList;

/**
 * 导航调度器
 */
public abstract class NavDispatcher {
    LinkedList<NavTask> waitList = new LinkedList<NavTask>();
    LinkedList<NavTask> completeList = new LinkedList<NavTask>();

    public abstract NavTask dispatch();

    public void addTask(NavTask task) {
        this.waitList.add(task);
    }

    public void clear() {
        this.waitList.clear();
        this.completeList.clear();
    }

    public abstract void OnCancelTask(ExecuteContext taskExecContext);

    public abstract void onTaskExecuteOver(ExecuteContext taskExecContext);
}
