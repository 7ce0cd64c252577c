/*
 * Declares the single clear operation that every map element must provide.
 */
package com.qualatra.navicop.common.mapcontext;

/**
 * 地图元素接口
 * 
 */
public interface IElement
{
	public void clear();
}
