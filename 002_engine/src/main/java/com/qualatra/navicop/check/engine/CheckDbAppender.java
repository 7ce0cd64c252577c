/*
 * Log4j appender that forwards only INFO and ERROR events to two optional sinks: a log4j Logger
 * and a CheckRunInfoMapping that queues rows for the database. Both sinks are injected through the
 * setters, a sink left null is skipped, and events of any other level are dropped.
 */
package com.qualatra.navicop.check.engine;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * @ClassName: CheckDbAppender
 * @Description: 将INFO和ERROR日志转发到日志记录器和运行信息表
 */
public class CheckDbAppender extends AppenderSkeleton {
    private Logger logVisitor = null;
    private CheckRunInfoMapping runInfoWriter = null;

    @Override
    public void close() {
    }

    @Override
    public boolean requiresLayout() {
        // No layout is needed because the raw message object is forwarded, not a formatted line.
        return false;
    }

    @Override
     protected void append(LoggingEvent event) {
        if (event.getLevel().equals(Level.INFO)) {
            Object obj = event.getMessage();
            if (obj != null) {
                if (logVisitor != null)
                    logVisitor.info(obj.toString())
;
                if (runInfoWriter != null)
                    runInfoWriter.Info(obj.toString());
            }
        } else if (event.getLevel().equals(Level.ERROR)) {
            // An ERROR entry joins the message and every stack trace line, each ending in CRLF.
            // With neither present the buffer stays empty and nothing is sent.
            StringBuffer sb = new StringBuffer();
            Object obj = event.getMessage();
            if (obj != null) {
                sb.append(obj.toString());
                sb.append("\r\n");
            }
            String[] infoLines = event.getThrowableStrRep();
            if (infoLines != null) {
                for (int i = 0; i < infoLines.length; i++) {
                    sb.append(infoLines[i]);
                    sb.append("\r\n");
                }
            }
            if (sb.length() > 0) {
                String msg = sb.toString();
                if (logVisitor != null)
                    logVisitor.error(msg);
                if (runInfoWriter != null)
                    runInfoWriter.error(msg);
            }
        }

    }

    public void setLogVisitor(Logger logVisitor) {
        this.logVisitor = logVisitor;
    }

    public void setRunInfoWriter(CheckRunInfoMapping runInfoWriter) {
        this.runInfoWriter = runInfoWriter;
    }

}
