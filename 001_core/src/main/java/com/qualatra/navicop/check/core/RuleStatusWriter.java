package com.qualatra.navicop.check.core;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.sql.Timestamp;

/**
 * 规则执行状态处理接口
 * <p/>
 * 对检查规则在每个状态下的执行日志和信息写入做统一处理
 */
public interface RuleStatusWriter {
    /**
     * USER_BREAK is never written by Rule; the other values map to the lifecycle events.
     */
    public enum RULE_STATUS {INIT, RUNNING, ERROR, TIME_OUT, BLOCK, COMPLETE, USER_BREAK}

    /**
     * Pass null for any field that should stay unchanged; Rule passes only the fields relevant to
     * each event.
     */
    boolean updateRuleStatus(String taskName, String ruleId, RULE_STATUS status, String msg, Integer timeout, Timestamp stime, Timestamp etime);

    /**
     * Rule calls this once from inital with status INIT.
     */
    boolean initRuleStatus(String taskName, String taskType, String ruleId, RULE_STATUS status, String msg, Integer timeout, Timestamp stime, Timestamp etime, Integer priority);

    /**
     * Fills rulesStatus with the current status of each rule of the task, keyed by rule id.
     */
    boolean getRuleStatus(String taskName, Object2ObjectOpenHashMap<String, RULE_STATUS> rulesStatus);
}
