/*
 * Forwards messages, errors and progress from a task to its registered listeners. Progress maps in
 * two levels: setProgressRange sets the stage bounds on the overall scale, and setProgress turns a
 * percentage of that stage into an overall value. The sub-range methods compute a percentage of
 * the stage and pass it to setProgress. The listener list and progress fields are not locked.
 */
package com.qualatra.navicop.common.parallel;

import com.qualatra.navicop.common.exception.NavException;

import java.util.Iterator;
import java.util.LinkedList;

public class NavTaskRuntimeInfoLogger {
    // 任务总体进度开始位置 默认0
    private int progressStartPos = 0;
    // 任务总体进度结束位置 默认100
    private int progressEndPos = 100;
    // 任务总体进度 默认0
    private int progressPos = 0;
    // 任务当前阶段进度开始位置 默认0
    private int subProgressStartPos = 0;
    // 任务当前阶段进度结束位置 默认0
    private int subProgressEndPos = 0;
    // 任务当前阶段进度 默认0
    private int subProgressPos = 0;

    /**
     * 任务运行监听器列表
     */
    private LinkedList<NavRuntimeInfoListener> runInfoListenerList = new LinkedList<NavRuntimeInfoListener>();

    /**
     * 添加运行信息监听器
     *
     * @param listener 监听器
     */
    public void addRuntimeInfoListener(NavRuntimeInfoListener listener) {
        // Null, and any listener equal to one already held, is ignored, so each listener is
        // notified at most once per message.
        if (listener != null) {
            for (NavRuntimeInfoListener li : this.runInfoListenerList) {
                if (li.equals(listener)) {
                    return;
                }
            }
            this.runInfoListenerList.add(listener);
        }
    }

    /**
     * 删除一个运行时信息监听器
     *
     * @param listener 监听器
     */
    public void removeRuntimeInfoListener(NavRuntimeInfoListener listener) {
        // Removes only the first equal entry; adding never stores duplicates.
        for (int i = 0; i < this.runInfoListenerList.size(); i++) {
            if (this.runInfoListenerList.get(i).equals(listener)) {
                this.runInfoListenerList.remove(i);
                break;
            }
        }
    }

    /**
     * 移除所有的监听器
     */
    public void removeAllRuntimeInfoListener() {
        this.runInfoListenerList.clear();
    }

    /**
     * 获取监听器迭代器
     *
     * @return 监听器迭代器
     */
    public Iterator<NavRuntimeInfoListener> iterator() {
        return this.runInfoListenerList.iterator();
    }


    /**
     * 记录一般的运行信息
     *
     * @param msg 信息文本
     */
    public void info(String msg) {
        for (NavRuntimeInfoListener listener : this.runInfoListenerList) {
            listener.info(msg);
        }
    }

    /**
     * 记录错误信息
     *
     * @param msg 错误文本
     */
    public void error(String msg) {
        for (NavRuntimeInfoListener listener : this.runInfoListenerList) {
            listener.error(msg);
        }
    }

    /**
     * 记录错误信息
     *
     * @param msg 错误文本
     * @param t   异常
     */
    public void error(String msg, Throwable t) {
        for (NavRuntimeInfoListener listener : this.runInfoListenerList) {
            listener.error(msg + "," + NavException.getStackMsg(t));
        }
    }

    /**
     * 指定任务阶段进度左值和右值,如果有阶段划分其阶段的右值即为下个阶段左值
     *
     * @param start 进度左值
     * @param end   进度右值
     */
    public void setProgressRange(int start, int end) {
        this.progressStartPos = start;
        this.progressEndPos = end;
    }

    /**
     * 设置任务阶段进度值
     *
     * @param pos 进度值(0,100]
     */
    public void setProgress(int pos) {
        // Values outside (0,100] are ignored, so this cannot reset progress to the stage start.
        // Example: range 20..60 with pos 50 gives 20 + 40 * 0.5 = 40.
        if (pos <= 0 || pos > 100) {
            return;
        }
        this.progressPos = this.progressStartPos
                + (int) ((this.progressEndPos - this.progressStartPos) * pos / 100.0);
        for (NavRuntimeInfoListener listener : this.runInfoListenerList) {
            listener.setProgress(this.progressPos);
        }
    }

    /**
     * 增长任务阶段进度,将当前进度增长整个阶段的百分比
     *
     * @param pos 增长的幅度
     */
    public void stepProgress(int pos) {
        if (pos <= 0 || pos > 100) {
            return;
        }
        // Adds a share of the stage width to the current value, capped at the stage end.
        // progressPos starts at 0, not at the stage start. Example: range 20..60 at 40; a step of
        // 25 gives 50, and then a step of 50 would give 70, capped to 60.
        this.progressPos += (int) ((this.progressEndPos - this.progressStartPos) * pos / 100.0);
        if (this.progressPos > this.progressEndPos) {
            this.progressPos = this.progressEndPos;
        }
        // The absolute total is passed to the listeners as it is.
        for (NavRuntimeInfoListener listener : this.runInfoListenerList) {
            listener.setProgress(this.progressPos);
        }
    }

    /**
     * 给定某一阶段的子进度范围
     *
     * @param start 左值
     * @param end   右值
     */
    public void setSubProgressRange(int start, int end) {
        // An inverted range is ignored and the previous one kept.
        if (end < start) {
            return;
        }
        this.subProgressStartPos = start;
        this.subProgressEndPos = end;
    }

    /**
     * 设置相对于某一阶段的子进度值
     *
     * @param pos 取值范围(0,100]
     */
    public void setsubProgress(int pos) {
        // The sub value is a percentage of the stage, passed on to setProgress. Example: stage
        // 20..60, sub range 50..100, pos 50 gives 75, then overall 20 + 40 * 0.75 = 50. With the
        // default sub range 0..0 the sub value is 0, which setProgress ignores.
        if (pos <= 0 || pos > 100) {
            return;
        }
        // 设定当前阶段的子进度值
        this.subProgressPos = this.subProgressStartPos
                + (int) ((this.subProgressEndPos - this.subProgressStartPos) * pos / 100.0);
        // 修改任务总体进度值
        this.setProgress(this.subProgressPos);
    }

    /**
     * 增长任务阶段子进度,将当前进度增长整个子阶段的百分比
     *
     * @param pos 增长的幅度
     */
    public void stepsubProgress(int pos) {
        if (pos <= 0 || pos > 100) {
            return;
        }
        // Same capping as stepProgress, but in stage percent; a result of 0, as with an unset sub
        // range, is dropped by setProgress.
        this.subProgressPos += (int) ((this.subProgressEndPos - this.subProgressStartPos) * pos / 100.0);
        if (this.subProgressPos > this.subProgressEndPos) {
            this.subProgressPos = this.subProgressEndPos;
        }
        this.setProgress(this.subProgressPos);
    }
}
