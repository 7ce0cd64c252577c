/*
 * Planar vector helpers on Point x/y: a 2D cross product, a dot product, a point-on-segment test
 * and a signed angle built from both products.
 */
package com.qualatra.navicop.common.geometry.tool;

import com.qualatra.navicop.common.geometry.LineSeg;
import com.qualatra.navicop.common.geometry.Point;

import java.math.BigDecimal;

/***
 *
 *  平面几何
 *
 * */
public class PlaneGeomHelper {

	/**
	 * Tolerance 1e-7, much tighter than NaviGeomHelper.CoordinateEqual.
	 */
	private static boolean numEqual(double a, double b) {
		if (Math.abs(a - b) < 1e-7) {
			return true;
		}
		return false;
	}

	/**
	 * Z component of (sp−op)×(ep−op); positive when ep lies counterclockwise of sp around op in a
	 * y-up frame, zero when the three points are collinear.
	 */
	public static double Multiply(Point sp, Point op, Point ep) {
		return ((sp.x() - op.x()) * (ep.y() - op.y()) - (ep.x() - op.x())
				* (sp.y() - op.y()));
	}

	public static double DotMultiply(Point sp, Point op, Point ep) {
		return ((sp.x() - op.x()) * (ep.x() - op.x()) + (sp.y() - op.y())
				* (ep.y() - op.y()));
	}

	/**
	 * p is on the segment when it is collinear with both ends and lies between them on each axis;
	 * a non-positive product means p lies between the two coordinates. Endpoints count as on the
	 * segment.
	 */
	public static boolean isOnLink(LineSeg l, Point p) {
		return (numEqual(Multiply(l.endPoint(), p, l.startPoint()), 0) && (((p
				.x() - l.startPoint().x()) * (p.x() - l.endPoint().x()) <= 0) && ((p
				.y() - l.startPoint().y()) * (p.y() - l.endPoint().y()) <= 0)));
	}

	/**
	 * 
	 * 计算夹角(有向) [-180, 180]
	 * 
	 * */
	public static double angle(Point sp, Point op, Point ep) {

		double dsx = (sp.x() - op.x());
		double dsy = (sp.y() - op.y());
		double dex = (ep.x() - op.x());
		double dey = (ep.y() - op.y());

		double dotVec = DotMultiply(sp, op, ep);

		double cosVal = dotVec
				/ Math.sqrt((dsx * dsx + dsy * dsy) * (dex * dex + dey * dey));

		// Rounding to six places brings values such as 1.0000000002, left by floating error, back
		// to 1.0, because Math.acos gives NaN outside [-1, 1].
		BigDecimal bg = new BigDecimal(cosVal);
		cosVal = bg.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();

		double fi = Math.acos(cosVal);

		// The sign comes from the cross product. A zero cross product counts as positive, so
		// opposite directions give +180 rather than −180.
		if (Multiply(sp, op, ep) >= 0) {
			return (fi * 180) / Math.PI;
		} else {
			return -1 * (fi * 180) / Math.PI;
		}
	}

}
