package oracle.sql;

import java.sql.Connection;

/**
 * Stand-in for Oracle's descriptor of a database collection type (such as SDO_ORDINATE_ARRAY):
 * it keeps only the type name.
 */
public class ArrayDescriptor {
	private final String name;

	private ArrayDescriptor(String name) {
		this.name = name;
	}

	/**
	 * Ignores conn; Oracle's looks the type up through it.
	 */
	public static ArrayDescriptor createDescriptor(String name, Connection conn) {
		return new ArrayDescriptor(name);
	}

	public String getName() {
		return name;
	}
}
