/*
 * A polyline that adopts the caller's point list as is, so later changes to that list show here,
 * and clear() empties the caller's list too. The start and end accessors return null when there
 * are no points, and getPoint throws for an index out of range.
 */
package com.qualatra.navicop.common.geometry;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

/**
 * 折线
 * 
 */
public class LineString extends Shape
{
	private ObjectArrayList<Point> points = new ObjectArrayList<Point>();

	public LineString(ObjectArrayList<Point> points)
	{
		this.points = points;
	}

	public int pointCount()
	{
		return points.size();
	}

	public Point getPoint(int i)
	{
		return points.get(i);
	}

	public Point startPoint()
	{
		return points.isEmpty() ? null : points.get(0);
	}

	public Point endPoint()
	{
		return points.isEmpty() ? null : points.get(points.size() - 1);
	}

	@Override
	public void clear()
	{
		points.clear();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("LINESTRING(");
		for (int i = 0; i < points.size(); i++)
		{
			// The separator is skipped before the first point. Example: points (1,2) and (3,4)
			// give LINESTRING(1.0 2.0, 3.0 4.0).
			sb.append(i == 0 ? "" : ", ").append(points.get(i).x()).append(' ').append(points.get(i).y());
		}
		return sb.append(')').toString();
	}
}
