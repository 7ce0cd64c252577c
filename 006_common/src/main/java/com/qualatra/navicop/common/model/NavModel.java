/*
 * Abstract base for data models: each instance starts with a random UUID string as its name and
 * its own ConfigCache, and each subclass must supply its own clear().
 */
package com.qualatra.navicop.common.model;

import com.qualatra.navicop.common.config.ConfigCache;

import java.util.UUID;

/**
 * 模型基类
 */
public abstract class NavModel {
	private String modelName = UUID.randomUUID().toString();
	private ConfigCache modelConfig = new ConfigCache();

	/**
	 * 功能描述: 获取编号
	 */
	public String getModelName() {
		return modelName;
	}

	/**
	 * 功能描述: 设置编号
	 */
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	/**
	 * 功能描述: 获取模型缓存对象
	 */
	public ConfigCache getModelConfig() {
		return modelConfig;
	}

	public abstract void clear();
}
