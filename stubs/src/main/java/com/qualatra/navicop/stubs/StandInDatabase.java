package com.qualatra.navicop.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.Server;

/**
 * Stand-in for the Oracle databases the checker reads and writes (GDB, KDB, DMS): an H2 TCP
 * server on localhost whose databases run in Oracle mode and are reached through the stand-in
 * oracle.jdbc.driver.OracleDriver as jdbc:oracle:thin:@localhost:PORT:SID. In production
 * Oracle's database and driver take its place.
 *
 * <pre>java ... com.qualatra.navicop.stubs.StandInDatabase [port]</pre>
 * starts it with the sample data (default port 1521). Tests call {@link #start(int)} with port 0
 * for a free port, {@link #create} for a database of their own, then {@link #stop()}.
 */
public class StandInDatabase {
	/** Engine tables and procedures, loaded into every GDB and KDB. */
	public static final String ENGINE = "standin/engine.sql";
	/** GDB map and connectivity work tables. */
	public static final String GDB = "standin/gdb.sql";
	/** KDB road-name library. */
	public static final String KDB = "standin/kdb.sql";
	/** DMS version metadata. */
	public static final String DMS = "standin/dms.sql";

	private final Server server;

	private final Path baseDir;

	private StandInDatabase(Server server, Path baseDir) {
		this.server = server;
		this.baseDir = baseDir;
	}

	/**
	 * Starts the server on the port (0: a free one) with the sample databases GDB (user gdb), KDB
	 * (user kdb) and DMS (user dms), each password equal to its user.
	 */
	public static StandInDatabase start(int port) throws SQLException, IOException {
		Path dir = Files.createTempDirectory("standin");
		Server server = Server.createTcpServer("-tcpPort", String.valueOf(port), "-baseDir", dir.toString(),
				"-ifNotExists").start();
		StandInDatabase db = new StandInDatabase(server, dir);
		db.create("GDB", "gdb", "gdb", ENGINE, GDB, "standin/sample-gdb.sql");
		db.create("KDB", "kdb", "kdb", ENGINE, KDB, "standin/sample-kdb.sql");
		db.create("DMS", "dms", "dms", DMS, "standin/sample-dms.sql");
		return db;
	}

	public int getPort() {
		return server.getPort();
	}

	/**
	 * Creates the database sid owned by user and runs the scripts in it, in order: each is a
	 * class-path resource or a file. A script can read the server's port as @STANDIN_PORT.
	 */
	public void create(String sid, String user, String password, String... scripts) throws SQLException {
		try (Connection conn = DriverManager.getConnection(
				"jdbc:h2:tcp://localhost:" + getPort() + "/" + sid + ";MODE=Oracle", user, password);
				PreparedStatement port = conn.prepareStatement("SET @STANDIN_PORT = ?");
				Statement st = conn.createStatement()) {
			port.setString(1, String.valueOf(getPort()));
			port.execute();
			for (String script : scripts) {
				String source = Files.exists(Path.of(script)) ? Path.of(script).toAbsolutePath().toString()
						: "classpath:/" + script;
				st.execute("RUNSCRIPT FROM '" + source + "' CHARSET 'UTF-8'");
			}
		}
	}

	public void stop() {
		server.stop();
		try (var files = Files.walk(baseDir)) {
			files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
		}
	}

	public static void main(String[] args) throws Exception {
		StandInDatabase db = start(args.length > 0 ? Integer.parseInt(args[0]) : 1521);
		System.out.println("stand-in database ready on localhost:" + db.getPort()
				+ " (GDB user gdb/gdb, KDB user kdb/kdb, DMS user dms/dms)");
	}
}
