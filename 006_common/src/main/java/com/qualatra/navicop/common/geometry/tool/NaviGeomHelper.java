/*
 * Computes ground distances, polyline lengths and turning angles between road links whose points
 * hold longitude in x and latitude in y, in degrees. distance gives an approximate metre distance
 * between two points, and length adds it up over consecutive vertices. The private
 * LrsPointDistance walks a link's shape from either end to find the point a given distance along
 * it. Both link2linkAngle methods pick three points around the node two links share and pass them
 * to PlaneGeomHelper.angle, giving a signed turn angle in degrees.
 */
package com.qualatra.navicop.common.geometry.tool;

import com.qualatra.navicop.common.geometry.LineString;
import com.qualatra.navicop.common.geometry.Point;
import com.qualatra.navicop.common.geometry.ShapeFactory;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;

public class NaviGeomHelper {

	/**
	 * True when the two values differ by less than 0.000005, e.g. 116.000001 and 116.000004 differ
	 * by 0.000003 and count as equal.
	 */
	public static boolean CoordinateEqual(double a, double b) {
		if (Math.abs(a - b) < 0.000005) {
			return true;
		}
		return false;
	}


	/**
	 * Flat-earth approximation: the longitude difference is scaled by the equator circumference
	 * and shrunk by the cosine of the mean latitude, the latitude difference by the polar
	 * circumference, then Pythagoras. E.g. a 0.001 degree latitude step gives 0.001 / 360 *
	 * 39940652 ≈ 110.9 m.
	 */
	public static double distance(Point pt1, Point pt2) {
		double PI = 3.1415926;
		double DEG2RAD = PI / 180.0;
		double EQUATOR_RADIUS_METERS = 6378137.0;
		double POLAR_RADIUS_METERS = 6356752.3;
		double EQUATOR_CIRCUM_METERS = 2. * PI * EQUATOR_RADIUS_METERS;
		double POLAR_CIRCUM_METERS = 2. * PI * POLAR_RADIUS_METERS;

		double dist = 0.0;

		double aLon = pt1.x();
		double aLat = pt1.y();
		double bLon = pt2.x();
		double bLat = pt2.y();

		// The mean latitude sets how much a degree of longitude shrinks; it suits short
		// separations such as consecutive shape points.
		double avg = (aLat + bLat) / 2;

		double wkLon = (aLon - bLon) / 360 * EQUATOR_CIRCUM_METERS
				* Math.cos(Math.abs(avg) * DEG2RAD);
		double wkLat = (aLat - bLat) / 360 * POLAR_CIRCUM_METERS;

		wkLon *= wkLon;
		wkLat *= wkLat;

		dist = Math.sqrt(wkLat + wkLon);

		return dist;

	}

	/**
	 * Returns NaN for a null shape and 0 for a shape with fewer than two points, since the loop
	 * then never runs.
	 */
	public static double length(LineString linkGeom) {
		if (linkGeom == null)
			return Double.NaN;
		int size = linkGeom.pointCount();
		double len = 0;

		for (int i = 0; i < size - 1; i++) {
			len += distance(linkGeom.getPoint(i), linkGeom.getPoint(i + 1));
		}
		return len;
	}

	/**
	 * Returns the point distance metres along the shape, measured from the start when bDirect is
	 * true and from the end otherwise. Distances past the far end give the far endpoint.
	 */
	private static Point LrsPointDistance(LineString linkGeom, double distance,
			boolean bDirect) {

		if (linkGeom == null)
			return null;

		// A two-point shape returns the far endpoint whatever the distance, so no interpolation is
		// done on single-segment links.
		if (linkGeom.pointCount() == 2) {
			if (bDirect) {
				return linkGeom.endPoint();
			} else {
				return linkGeom.startPoint();
			}
		}

		// Tolerance in metres, since segment lengths come from distance(); a target within 1 m of
		// a vertex snaps to that vertex.
		double tolerance = 1.0;
		double totalLen = 0.0;
		int seq = 0;
		double lineSegLen = 0;
		int i = 0;
		int j = 0;
		if (bDirect) {
			// Adds whole segments until the accumulated length comes within the tolerance of the
			// target or overshoots it. Afterwards seq is the vertex reached and i, j are the last
			// segment taken.
			for (seq = 0; seq < linkGeom.pointCount() - 1; ++seq) {
				if (!(distance - totalLen > tolerance)) {
					break;
				}
				i = seq;
				j = seq + 1;
				lineSegLen = distance(linkGeom.getPoint(i), linkGeom.getPoint(j));
				totalLen += lineSegLen;
			}
			// The loop used every segment and the target is still farther, so the shape is shorter
			// than the requested distance.
			if (seq == linkGeom.pointCount() - 1 && distance > totalLen) {
				return linkGeom.endPoint();
			}
			i = seq - 1;
			j = seq;
		} else {
			for (seq = linkGeom.pointCount() - 1; seq > 0; --seq) {
				if (!(distance - totalLen > tolerance)) {
					break;
				}
				i = seq;
				j = seq - 1;
				lineSegLen = distance(linkGeom.getPoint(i), linkGeom.getPoint(j));
				totalLen += lineSegLen;
			}
			if (seq == 0 && distance > totalLen) {
				return linkGeom.startPoint();
			}
			i = seq + 1;
			j = seq;
		}
		// The target lies within 1 m of vertex seq, so that vertex is returned as is.
		if (Math.abs(totalLen - distance) < tolerance) {
			return linkGeom.getPoint(seq);
		}

		// yuLen is how far the last segment overshoots the target; the point moves back from
		// vertex j towards i by that share of the segment. E.g. vertices at 0, 15 and 30 m with
		// distance 20 give totalLen 30 and yuLen 10, so the point lies 10/15 of the way back from
		// the third vertex, 5 m past the second.
		double yuLen = totalLen - distance;
		double xn = linkGeom.getPoint(j).x()
				- (linkGeom.getPoint(j).x() - linkGeom.getPoint(i).x())
				* yuLen / lineSegLen;
		double yn = linkGeom.getPoint(j).y()
				- (linkGeom.getPoint(j).y() - linkGeom.getPoint(i).y())
				* yuLen / lineSegLen;

		return ShapeFactory.createPoint(xn, yn);
	}

	/**
	 * Finds which ends the two links share by comparing start and end nodes. The vertex is link1's
	 * point at that node and the arms run to each link's neighbouring shape point. Returns NaN if
	 * either link is null or they share no node.
	 */
	public static double link2linkAngle(RdLinkElement link1, RdLinkElement link2) {

		if (link1 == null || link2 == null)
			return Double.NaN;
		LineString ls1 = (LineString) link1.geometry();
		LineString ls2 = (LineString) link2.geometry();

		Point sp = null;
		Point op = null;
		Point ep = null;
		if (link1.getStartNode().equals(link2.getStartNode())) {
			sp = ls1.getPoint(1);
			op = ls1.startPoint();
			ep = ls2.getPoint(1);
		} else if (link1.getStartNode().equals(link2.getEndNode())) {
			sp = ls1.getPoint(1);
			op = ls1.startPoint();
			ep = ls2.getPoint(ls2.pointCount() - 2);
		} else if (link1.getEndNode().equals(link2.getStartNode())) {
			sp = ls1.getPoint(ls1.pointCount() - 2);
			op = ls1.endPoint();
			ep = ls2.getPoint(1);
		} else if (link1.getEndNode().equals(link2.getEndNode())) {
			sp = ls1.getPoint(ls1.pointCount() - 2);
			op = ls1.endPoint();
			ep = ls2.getPoint(ls2.pointCount() - 2);
		} else {
			return Double.NaN;
		}

		return PlaneGeomHelper.angle(sp, op, ep);
	}

	/**
	 * eDirNode chooses the end of link1 and sDirNode the end of link2. Each arm is taken from that
	 * end to the point 20 m along its link rather than the adjacent vertex. NaN is returned for
	 * any null argument or for a node that is not an end of its link.
	 */
	public static double link2linkAngle(RdLinkElement link1,
			RdNodeElement eDirNode, RdLinkElement link2, RdNodeElement sDirNode) {

		if (link1 == null || eDirNode == null || link2 == null
				|| sDirNode == null)
			return Double.NaN;

		double limen = 20.0;
		Point opt = null;
		Point spt = null;

		LineString linkGeom = (LineString) link1.geometry();

		if (link1.getStartNode().equals(eDirNode)) {
			spt = linkGeom.getPoint(0);
			opt = LrsPointDistance(linkGeom, limen, true);

		} else if (link1.getEndNode().equals(eDirNode)) {
			spt = linkGeom.getPoint(linkGeom.pointCount() - 1);
			opt = LrsPointDistance(linkGeom, limen, false);

		} else {
			return Double.NaN;
		}

		LineString ls = (LineString) link2.geometry();

		Point pt3 = null;
		boolean bDirect = true;
		if (link2.getStartNode().equals(sDirNode)) {
			pt3 = ls.getPoint(0);
			bDirect = true;
		} else if (link2.getEndNode().equals(sDirNode)) {
			pt3 = ls.getPoint(ls.pointCount() - 1);
			bDirect = false;
		} else {
			return Double.NaN;
		}

		Point pt4 = LrsPointDistance(ls, limen, bDirect);

		// link2's direction vector pt3→pt4 is moved to start at opt, so the angle at opt lies
		// between the line back to link1's end and link2's leaving direction.
		return PlaneGeomHelper.angle(spt, opt, ShapeFactory.createPoint(pt4.x()
				- pt3.x() + opt.x(), pt4.y() - pt3.y() + opt.y()));

	}

}
