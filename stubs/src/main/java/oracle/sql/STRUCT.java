package oracle.sql;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Struct;
import java.util.Map;

/**
 * Stand-in for Oracle's STRUCT, a value of a database object type such as MDSYS.SDO_GEOMETRY.
 * It holds the type name and the attribute values in order; it is Serializable so that the H2
 * stand-in stores it in a JAVA_OBJECT column and hands it back to the client.
 */
public class STRUCT implements Struct, Serializable {
	private static final long serialVersionUID = 1L;

	private final String typeName;

	private final Object[] attributes;

	/**
	 * No check against the type's attributes here, unlike Oracle's STRUCT.
	 */
	public STRUCT(StructDescriptor descriptor, Connection conn, Object[] attributes) {
		this.typeName = descriptor.getName();
		this.attributes = attributes.clone();
	}

	@Override
	public String getSQLTypeName() {
		return typeName;
	}

	@Override
	public Object[] getAttributes() {
		return attributes.clone();
	}

	@Override
	public Object[] getAttributes(Map<String, Class<?>> map) {
		return getAttributes();
	}
}
