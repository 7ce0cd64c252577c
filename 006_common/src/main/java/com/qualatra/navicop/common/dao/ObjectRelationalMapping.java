/*
 * Base for data access classes. It resolves its data source by the configured name through
 * DataSourceMgr and opens connections with auto-commit off. It records each connection with
 * JdbcSessionMgr for the current thread. It also converts Oracle SDO_GEOMETRY structs to and from
 * Point and LineString. The source name must be set before getConnection, and callers commit and
 * close the connections they receive.
 */
package com.qualatra.navicop.common.dao;

import com.qualatra.navicop.common.geometry.LineString;
import com.qualatra.navicop.common.geometry.Point;
import com.qualatra.navicop.common.geometry.Shape;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.sql.Array;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

import org.apache.log4j.Logger;

/**
 * 数据访问基类：按数据源名取连接，并在MDSYS.SDO_GEOMETRY与几何对象之间转换
 */
public abstract class ObjectRelationalMapping {
	protected Logger loger = Logger.getLogger(getClass());

	private String sourceName = null;

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	/**
	 * 从登记的数据源取新连接，不自动提交；失败时返回null
	 */
	protected Connection getConnection() {
		try {
			DataSource ds = DataSourceMgr.getInstance().getDataSource(getSourceName());
			if (ds == null) {
				// An unregistered name is logged and reported as null, in the same way as a failed
				// connect.
				loger.error("未找到名为" + getSourceName() + "的数据源");
				return null;
			}
			Connection conn = ds.getConnection();
			// With auto-commit off, nothing is saved until the caller commits. Registering the
			// connection lets killSessionsOfThread close it later if recording is on for this
			// thread.
			conn.setAutoCommit(false);
			JdbcSessionMgr.getInstance().register(conn);
			return conn;
		} catch (SQLException se) {
			loger.error("获取数据库连接失败", se);
			return null;
		}
	}

	protected JdbcAdapter getJdbcAdapter() {
		return DataSourceMgr.getInstance().getDataSourceAdapter(getSourceName());
	}

	/**
	 * SDO_GEOMETRY转为几何对象：点(x001)为Point，线(x002)为LineString，面(x003)为其外环LineString
	 */
	protected Shape getJavaGeometry(STRUCT st) throws SQLException {
		if (st == null)
			return null;
		Object[] attrs = st.getAttributes();
		// SDO_GTYPE is read as dimensions times 1000 plus the geometry type. Example: 2002 gives 2
		// dimensions and type 2, and 3001 gives 3 dimensions and type 1. A leading digit of 0 or 1
		// falls back to 2 dimensions.
		int gtype = ((Number) attrs[0]).intValue();
		int dims = gtype / 1000 > 1 ? gtype / 1000 : 2;
		double[] ords = ordinates((Array) attrs[4]);
		// Type 1 is a point. Its SDO_POINT attribute is used when present, and otherwise the first
		// two ordinates are used.
		if (gtype % 100 == 1) {
			if (attrs[2] != null) {
				Object[] pt = ((STRUCT) attrs[2]).getAttributes();
				return new Point(((Number) pt[0]).doubleValue(), ((Number) pt[1]).doubleValue());
			}
			return new Point(ords[0], ords[1]);
		}
		int end = ords.length;
		// For type 3, the fourth elem-info value is the 1-based offset where the second ring
		// starts. Stopping one short keeps only the outer ring. Example: elem info
		// 1,1003,1,11,2003,1 gives end 10, which is five x,y pairs.
		if (gtype % 100 == 3 && attrs[3] != null) {
			Object[] elemInfo = (Object[]) ((Array) attrs[3]).getArray();
			if (elemInfo.length > 3)
				end = ((Number) elemInfo[3]).intValue() - 1;
		}
		ObjectArrayList<Point> points = new ObjectArrayList<Point>();
		// Only x and y of each vertex are kept. Stepping by dims skips any third or fourth
		// ordinate, and i + 1 < end stops before a partial vertex.
		for (int i = 0; i + 1 < end; i += dims)
			points.add(new Point(ords[i], ords[i + 1]));
		return new LineString(points);
	}

	private static double[] ordinates(Array array) throws SQLException {
		if (array == null)
			return new double[0];
		// Ordinates arrive as Number objects and are widened to double. A null array gives an
		// empty result.
		Object[] values = (Object[]) array.getArray();
		double[] result = new double[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = ((Number) values[i]).doubleValue();
		return result;
	}

	/**
	 * 几何对象转为SDO_GEOMETRY(WGS84)
	 */
	protected Object getOracleGeometry(Shape s, Connection innerConn) throws SQLException {
		// The descriptors and STRUCTs are built against innerConn, so it should be the physical
		// connection that JdbcAdapter.getInnerConnection returns.
		StructDescriptor geomDesc = StructDescriptor.createDescriptor("MDSYS.SDO_GEOMETRY", innerConn);
		if (s instanceof Point) {
			Point p = (Point) s;
			StructDescriptor pointDesc = StructDescriptor.createDescriptor("MDSYS.SDO_POINT_TYPE", innerConn);
			STRUCT point = new STRUCT(pointDesc, innerConn, new Object[] { p.x(), p.y(), null });
			// 2001 is a two-dimensional point and 8307 is the WGS84 SRID. The coordinates go into
			// SDO_POINT, and elem info and ordinates stay null.
			return new STRUCT(geomDesc, innerConn, new Object[] { 2001, 8307, point, null, null });
		}
		// Any shape other than a Point is cast to LineString and written as a 2D line with
		// interleaved x,y ordinates.
		LineString line = (LineString) s;
		double[] ords = new double[line.pointCount() * 2];
		for (int i = 0; i < line.pointCount(); i++) {
			ords[2 * i] = line.getPoint(i).x();
			ords[2 * i + 1] = line.getPoint(i).y();
		}
		// Elem info 1,2,1 describes one line element that starts at ordinate 1 and is made of
		// straight segments. It pairs with gtype 2002.
		ARRAY elemInfo = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY", innerConn),
				innerConn, new int[] { 1, 2, 1 });
		ARRAY ordinates = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_ORDINATE_ARRAY", innerConn),
				innerConn, ords);
		return new STRUCT(geomDesc, innerConn, new Object[] { 2002, 8307, null, elemInfo, ordinates });
	}

	public static String clob2String(Clob clob) throws SQLException {
		if (clob == null)
			return null;
		// CLOB positions start at 1, so this reads the whole value from the first character.
		return clob.getSubString(1, (int) clob.length());
	}
}
