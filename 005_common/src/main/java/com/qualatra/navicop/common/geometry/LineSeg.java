/*
 * Holds two point references, set once in the constructor and returned by accessors. There are no
 * setters.
 */
package com.qualatra.navicop.common.geometry;

/**
 * 线段
 * 
 */
public class LineSeg
{
	private Point startPoint;

	private Point endPoint;

	public LineSeg(Point startPoint, Point endPoint)
	{
		this.startPoint = startPoint;
		this.endPoint = endPoint;
	}

	public Point startPoint()
	{
		return startPoint;
	}

	public Point endPoint()
	{
		return endPoint;
	}
}
