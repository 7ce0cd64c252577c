package oracle.sql;

import java.sql.Connection;

/**
 * Stand-in for Oracle's descriptor of a database object type: it keeps only the type name that
 * a STRUCT built from it carries.
 */
public class StructDescriptor {
	private final String name;

	private StructDescriptor(String name) {
		this.name = name;
	}

	/**
	 * Ignores conn; Oracle's looks the type up through it.
	 */
	public static StructDescriptor createDescriptor(String name, Connection conn) {
		return new StructDescriptor(name);
	}

	public String getName() {
		return name;
	}
}
