/*
 * Model with no cached state, so clear() has nothing to reset.
 */
package com.qualatra.navicop.common.model.kdb;

import com.qualatra.navicop.common.model.NavModel;

/**
 * KDB模型：道路名库的数据源。道路名在GDB道路专题加载时读取，不在此缓存
 */
public class KdbModel extends NavModel {

	@Override
	public void clear() {
	}
}
