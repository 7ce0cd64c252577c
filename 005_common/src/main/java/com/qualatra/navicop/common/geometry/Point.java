/*
 * A longitude/latitude point held as two doubles. clear() does nothing, and toString gives POINT(x
 * y).
 */
package com.qualatra.navicop.common.geometry;

/**
 * 点
 * 
 */
public class Point extends Shape
{
	private double x;

	private double y;

	public Point(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	public double x()
	{
		return x;
	}

	public double y()
	{
		return y;
	}

	@Override
	public void clear()
	{
	}

	@Override
	public String toString()
	{
		return "POINT(" + x + " " + y + ")";
	}
}
