/*
 * Wraps the ExecuteContext of a finished run; ExecuteContext.notifyListener builds one for each
 * listener.
 */
package com.qualatra.navicop.common.parallel;

public class ExecuteEvent {

    ExecuteContext context = null;

    public ExecuteEvent(ExecuteContext context) {
        this.setContext(context);
    }

    public ExecuteContext getContext() {
        return context;
    }

    public void setContext(ExecuteContext context) {
        this.context = context;
    }

}
