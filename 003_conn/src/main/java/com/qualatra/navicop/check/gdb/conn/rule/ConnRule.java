/*
 * Base for connectivity rules. The graph, search object, output worker and loader are supplied
 * through setters and must be set before run, because subclasses use them in runCheck without null
 * checks. run wraps the subclass's runCheck and turns its boolean, or any thrown error, into a
 * task status and result. connType is set by each subclass constructor and records whether that
 * rule's search is directed or non-directed.
 */
package com.qualatra.navicop.check.gdb.conn.rule;

import com.qualatra.navicop.check.core.Rule;
import com.qualatra.navicop.check.gdb.conn.arithmetic.Conn;
import com.qualatra.navicop.check.gdb.conn.graph.RoadGraph;
import com.qualatra.navicop.check.gdb.conn.io.CheckOutputWorker;
import com.qualatra.navicop.check.gdb.conn.io.DataLoadWorker;
import com.qualatra.navicop.common.parallel.NavTask;

/**
 * 逻辑连通性检查抽象规则
 */
public abstract class ConnRule extends Rule {
    /**
     * 设置连通分量解析对象
     */
    public void setConn(Conn con) {
        aConn = con;
    }

    /**
     * 设置road Graph
     *
     * @param graph
     */
    public void setGraph(RoadGraph graph) {
        this.graph = graph;
    }

    /**
     * 获取规则类型
     *
     * @return
     */
    public CONNTYPE getConnType() {
        return connType;
    }

    /**
     * 设置输出对象
     *
     * @param aOuter
     */
    public void setConnOutputWorker(CheckOutputWorker aOuter) {
        this.outer = aOuter;
    }

    /**
     * 设置数据加载组件
     *
     * @param loadWorker
     */
    public void setDataLoadWorker(DataLoadWorker loadWorker) {
        this.loader = loadWorker;
    }

    /**
     * Accepts any parameter name and value and always reports success; subclasses that need
     * parameters read them from RuleConfigMgr instead.
     */
    public boolean setRuleParam(String paramName, String strValue) {
        return true;
    }

    /**
     * 规则执行
     */
    @Override
    public void run() {
        try {
            // onEndExecute is called on both the normal path and the exception path, so every
            // begin is matched by an end.
            onBeginExecute(null);

            // A false result from runCheck maps to EXE_FAILURE and a false result, and true maps
            // to SUCCESS.
            boolean result = runCheck();

            if (result) {
                logger.info(getRuleId() + "连通性规则执行成功");
                setStatus(NavTask.STATUS.SUCCESS);
            } else {
                logger.error(getRuleId() + "连通性规则执行失败");
                setStatus(NavTask.STATUS.EXE_FAILURE);
            }

            setResult(new Boolean(result));
            onEndExecute(null);
        } catch (Throwable t) {
            logger.error(getRuleId() + "连通性规则执行失败");
            setStatus(NavTask.STATUS.EXE_FAILURE);
            setResult(new Boolean(false));
            setException(new Exception(t));
            onEndExecute(null);
        }
    }

    /**
     * 道路图
     */
    protected RoadGraph graph = null;

    /**
     * 规则类型
     */
    protected CONNTYPE connType = CONNTYPE.UNKNOWN;

    /**
     * 连通分量解析对象
     */
    protected Conn aConn = null;

    /**
     * 检查结果输出对象
     */
    protected CheckOutputWorker outer = null;

    /**
     * 加载组件
     */
    protected DataLoadWorker loader = null;

    /**
     * 连通性规则类型: 逻辑连通规则、物理连通性规则
     */
    public enum CONNTYPE {UNKNOWN, DIRCONN, NONDIRCONN}

    ;
}
