/*
 * Base for rules whose data source is a KDB model: setting the model also creates the
 * GdbExcepitonMapping that subclasses write results to, so setKdbModel must run before any output
 * is written.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.GdbExcepitonMapping;
import com.qualatra.navicop.check.core.Rule;
import com.qualatra.navicop.common.model.kdb.KdbModel;

/**
 * 
 * @ClassName: KdbBussiRule
 * @Description: 以KDB中对象为数据源进行检查的规则基类
 * 
 */
public abstract class KdbBussiRule extends Rule {
	/**
	 * KDB模型对象
	 */
	protected KdbModel kdbModel = null;

	/**
	 * 结果输出类
	 */
	protected GdbExcepitonMapping dbOutput = null;

	/**
	 * 获取KDB模型对象
	 * 
	 * @return KDB模型对象
	 */
	public KdbModel getKdbModel() {
		return kdbModel;
	}

	/**
	 * 设置KDB模型对象，并初始化结果输出相关对象
	 * 
	 * @param kdbModel
	 *            KDB模型对象
	 */
	public void setKdbModel(KdbModel kdbModel) {
		// A null model is ignored, so the earlier model and output object stay as they were.
		if (kdbModel == null) {
			return;
		}

		this.kdbModel = kdbModel;
		// 创建并初始化结果输出实例
		dbOutput = new GdbExcepitonMapping();
		dbOutput.setSourceName(kdbModel.getModelConfig()
				.getValue("sourceName"));
	}
}
