package oracle.sql;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Map;

/**
 * Stand-in for Oracle's ARRAY, a value of a database collection type such as
 * SDO_ORDINATE_ARRAY. Like Oracle's for a NUMBER collection, getArray() gives a BigDecimal[];
 * the elements may be handed in as any array of numbers. It is Serializable so that the H2
 * stand-in can store it inside a STRUCT.
 */
public class ARRAY implements java.sql.Array, Serializable {
	private static final long serialVersionUID = 1L;

	private final String typeName;

	private final BigDecimal[] elements;

	public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements) {
		this.typeName = descriptor.getName();
		int n = Array.getLength(elements);
		this.elements = new BigDecimal[n];
		for (int i = 0; i < n; i++) {
			Object v = Array.get(elements, i);
			this.elements[i] = v == null ? null : new BigDecimal(v.toString());
		}
	}

	@Override
	public String getBaseTypeName() {
		return typeName;
	}

	@Override
	public int getBaseType() {
		return Types.NUMERIC;
	}

	@Override
	public Object getArray() {
		return elements.clone();
	}

	@Override
	public Object getArray(Map<String, Class<?>> map) {
		return getArray();
	}

	@Override
	public Object getArray(long index, int count) {
		BigDecimal[] part = new BigDecimal[count];
		System.arraycopy(elements, (int) index - 1, part, 0, count);
		return part;
	}

	@Override
	public Object getArray(long index, int count, Map<String, Class<?>> map) {
		return getArray(index, count);
	}

	/**
	 * Throws in this stub, unlike Oracle's ARRAY, which gives rows of index and value.
	 */
	@Override
	public ResultSet getResultSet() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public ResultSet getResultSet(long index, int count) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void free() {
	}
}
