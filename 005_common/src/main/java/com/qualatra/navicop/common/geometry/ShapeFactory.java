/*
 * A static factory that builds a Point from x and y coordinates.
 */
package com.qualatra.navicop.common.geometry;

/**
 * 几何形状工厂
 * 
 */
public class ShapeFactory
{
	public static Point createPoint(double x, double y)
	{
		return new Point(x, y);
	}
}
