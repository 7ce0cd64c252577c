/*
 * Receives a task's messages, errors and overall progress values.
 */
package com.qualatra.navicop.common.parallel;

public interface NavRuntimeInfoListener {


    public void info(String msg);

    public void error(String msg);

    public void setProgress(int progress);
}
