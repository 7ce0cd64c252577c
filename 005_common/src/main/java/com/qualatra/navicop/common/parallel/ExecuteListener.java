package com.qualatra.navicop.common.parallel;

/**
 * 任务执行完成事件监听器，任务执行环境中一个任务可以有多个父任务
 */
public interface ExecuteListener {
    /**
     * 触发事件
     *
     * @param e 执行事件包含了完成的子任务执行环境
     */
    public void launch(ExecuteEvent e);
}
