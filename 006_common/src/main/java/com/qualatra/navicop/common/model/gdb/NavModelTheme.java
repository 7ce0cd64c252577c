/*
 * Abstract theme tied to a NavModel; subclasses report success from initial(), and GdbModel's
 * getters call setModel and setMap before initial() and keep the theme only when it returns true.
 */
package com.qualatra.navicop.common.model.gdb;

import com.qualatra.navicop.common.mapcontext.Theme;
import com.qualatra.navicop.common.model.NavModel;

/**
 * @ClassName: NavModelTheme 
 * @Description: 数据模型专注题基类
 */
public abstract class NavModelTheme extends Theme {
	/*
	 * 数据模型对象
	 */
	private NavModel model = null;

	public NavModelTheme(){}
	
	public NavModelTheme(String name)
	{
		super(name);
	}
	
	/**
	 * 功能描述: 专题初始化
	 */
	public abstract boolean initial();
	
	/**
	 * 功能描述: 获取模型对象
	 */
	public NavModel getModel() {
		return model;
	}

	/**
	 * 功能描述: 设置模型对象
	 */
	public void setModel(NavModel model) {
		this.model = model;
	}
}
