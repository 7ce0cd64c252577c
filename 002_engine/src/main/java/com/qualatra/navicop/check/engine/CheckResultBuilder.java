/*
 * Holds a check run's outcome state and description and renders them as an XML reply of the form
 * result/code/desc, where code is 1 for either success state and 0 for ERROR.
 */
package com.qualatra.navicop.check.engine;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * @ClassName: CheckResultBuilder
 * @Description: 返回结果构造器
 */
public class CheckResultBuilder {
	public enum  STATE{ALL_SUCCESS,PART_SUCCESS,ERROR};
	private STATE state = STATE.ALL_SUCCESS;

	private String desc = "";
	private Logger logger = Logger.getLogger(CheckResultBuilder.class);

	public void reset() {
		state = STATE.ALL_SUCCESS;
		desc = "运行成功";
	}
	/**
	 * @Title: getState
	 * @Description: 获取状态
	 */
	public STATE getState() {
		return state;
	}

	/**
	 * @Title: getMessage
	 * @Description: 获取返回信息描述
	 */
	public String getMessage() {
		return desc;
	}

	public void setResult(String msg, STATE state) {

		this.state = state;
		desc = msg;

		// Non-empty messages are also logged, at INFO for the success states and at ERROR
		// otherwise.
		if (state == STATE.ALL_SUCCESS|| state == STATE.PART_SUCCESS) {
			if (msg != null && !msg.isEmpty())
				logger.info(msg);
		} else
			if (msg != null && !msg.isEmpty())
				logger.error(msg);
	}

	/**
	 * @Title: getResultMsg
	 * @Description: 获取返回包体
	 */
	public String getResultMsg() {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("result");
		root.addElement("code").addText((state == STATE.ALL_SUCCESS||state == STATE.PART_SUCCESS) ? "1" : "0");
		// An empty or null description is replaced with a fixed success text, which is kept in
		// desc for later calls.
		if(desc==null||desc.isEmpty()){
			desc="执行成功";
		}
		root.addElement("desc").addText(desc);

		return doc.asXML();
	}
}
