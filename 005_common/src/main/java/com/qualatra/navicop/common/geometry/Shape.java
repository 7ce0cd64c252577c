package com.qualatra.navicop.common.geometry;

/**
 * 几何形状基类，x为经度，y为纬度（度）
 * 
 */
public abstract class Shape
{
	/**
	 * 释放坐标
	 */
	public abstract void clear();
}
