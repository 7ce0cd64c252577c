/*
 * Callbacks that Rule invokes when it starts, finishes or is cancelled.
 */
package com.qualatra.navicop.check.core;

/**
 * 
 *任务事件通知
 * <pre>
 * 需要另外处理任务状态的时候可以实现该接口的回调函数
 * </pre>
 */
public interface ExeEventListener {
	void onBegin(Rule rule);
	void onOver(Rule rule);
	void onCancel(Rule rule);
}
