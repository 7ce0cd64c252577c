package com.qualatra.navicop.stubs;

import java.math.BigDecimal;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * Stand-in for Oracle Spatial's geometry constructors. The H2 stand-in declares them as the
 * aliases SDO_GEOMETRY, SDO_POINT_TYPE, SDO_ELEM_INFO_ARRAY and SDO_ORDINATE_ARRAY, so that data
 * scripts write geometry as Oracle SQL does, for example
 * SDO_GEOMETRY(2002, 8307, NULL, SDO_ELEM_INFO_ARRAY(1,2,1), SDO_ORDINATE_ARRAY(116.0,39.0,116.1,39.0)).
 */
public class SdoGeometry {

	/**
	 * H2 turns the ARRAY that SDO_ELEM_INFO_ARRAY and SDO_ORDINATE_ARRAY return into an SQL array
	 * and hands it on as BigDecimal[], so the collections are rebuilt here.
	 */
	public static STRUCT geometry(Integer gtype, Integer srid, STRUCT point, BigDecimal[] elemInfo, BigDecimal[] ordinates) {
		return new STRUCT(StructDescriptor.createDescriptor("MDSYS.SDO_GEOMETRY", null), null, new Object[] { gtype,
				srid, point, array("MDSYS.SDO_ELEM_INFO_ARRAY", elemInfo), array("MDSYS.SDO_ORDINATE_ARRAY", ordinates) });
	}

	private static ARRAY array(String type, Object values) {
		return values == null ? null : new ARRAY(ArrayDescriptor.createDescriptor(type, null), null, values);
	}

	public static STRUCT point(Double x, Double y, Double z) {
		return new STRUCT(StructDescriptor.createDescriptor("MDSYS.SDO_POINT_TYPE", null),
				null, new Object[] { x, y, z });
	}

	public static ARRAY elemInfo(double... values) {
		return array("MDSYS.SDO_ELEM_INFO_ARRAY", values);
	}

	public static ARRAY ordinates(double... values) {
		return array("MDSYS.SDO_ORDINATE_ARRAY", values);
	}
}
