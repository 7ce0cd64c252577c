/*
 * Loads a GdbModel from schemas served by StandInDatabase and checks what each theme holds.
 * startDatabase creates four schemas once per class: a GDB and a KDB filled by SQL scripts, and an
 * empty GDB and an empty KDB. model() connects to a chosen GDB and KDB pair and links a KdbModel
 * into a new GdbModel through matching source names. Each test then reads themes through the
 * model's getters. The road, cross, branch and face tests use the filled pair. The last two tests
 * swap in an empty GDB or an empty KDB to check empty and failing loads.
 */
package com.qualatra.navicop.common.model.gdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.qualatra.navicop.common.dao.JdbcAdapter;
import com.qualatra.navicop.common.dao.NavJdbcAdapter;
import com.qualatra.navicop.common.dao.TomcatDbcpAdapter;
import com.qualatra.navicop.common.geometry.LineString;
import com.qualatra.navicop.common.geometry.Point;
import com.qualatra.navicop.common.model.gdb.ad.AdFaceElement;
import com.qualatra.navicop.common.model.gdb.lc.LcFaceElement;
import com.qualatra.navicop.common.model.gdb.lu.LuFaceElement;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement;
import com.qualatra.navicop.common.model.gdb.road.RdCrossElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;
import com.qualatra.navicop.common.model.gdb.zone.ZnFaceElement;
import com.qualatra.navicop.common.model.kdb.KdbModel;
import com.qualatra.navicop.stubs.StandInDatabase;

/**
 * Loads the GDB model from the stand-in, with the data sources joined as NaviCopCheckMgr joins
 * them: a pooled GDB source, a plain KDB source, each registered under a fresh name.
 */
public class GdbModelTest {
	/**
	 * Shared by all tests; it is started in startDatabase and stopped in stopDatabase.
	 */
	private static StandInDatabase db;

	@BeforeClass
	public static void startDatabase() throws Exception {
		// The port actually in use is read back through db.getPort() when model() builds its URLs.
		db = StandInDatabase.start(0);
		// The first three arguments match the SID, user and password that model() connects with. A
		// trailing script, where one is given, fills the tables.
		db.create("MODEL_GDB", "gdb", "gdb", StandInDatabase.ENGINE, StandInDatabase.GDB, "model-gdb.sql");
		db.create("MODEL_KDB", "kdb", "kdb", StandInDatabase.KDB, "model-kdb.sql");
		// EMPTY_KDB lets roadThemeFailsWithoutRoadNames fail the road load, and EMPTY_GDB backs
		// faceThemesLoadFromEmptyTables.
		db.create("EMPTY_KDB", "kdb", "kdb", StandInDatabase.KDB);
		db.create("EMPTY_GDB", "gdb", "gdb", StandInDatabase.ENGINE, StandInDatabase.GDB);
	}

	@AfterClass
	public static void stopDatabase() {
		db.stop();
	}

	/**
	 * The returned model finds its sources only through the "sourceName" entries, which must equal
	 * the names given to the two adapters.
	 */
	static GdbModel model(StandInDatabase db, String gdbSid, String kdbSid) {
		String url = JdbcAdapter.buildOracleConnectionUrl("localhost", String.valueOf(db.getPort()), gdbSid);
		// A new random name on each call keeps each test's sources apart from those built by
		// earlier calls.
		String gdbName = UUID.randomUUID().toString();
		TomcatDbcpAdapter pooled = new TomcatDbcpAdapter(gdbName, JdbcAdapter.DBTYPE.ORACLE);
		pooled.setDriveClassName("oracle.jdbc.driver.OracleDriver");
		pooled.setUserName("gdb");
		pooled.setPasswd("gdb");
		pooled.setUrl(url);
		pooled.setValidationSql(" select 1 from dual ");
		// Asserting the data source here makes a bad connection setup fail at this point rather
		// than show up later as a null theme.
		assertNotNull(pooled.getDataSource());

		String kdbName = UUID.randomUUID().toString();
		NavJdbcAdapter plain = new NavJdbcAdapter(kdbName, JdbcAdapter.DBTYPE.ORACLE);
		plain.setDriveClassName("oracle.jdbc.driver.OracleDriver");
		plain.setUserName("kdb");
		plain.setPasswd("kdb");
		plain.setUrl(NavJdbcAdapter.buildOracleConnectionUrl("localhost", String.valueOf(db.getPort()), kdbSid));
		assertNotNull(plain.getDataSource());

		KdbModel kdbModel = new KdbModel();
		kdbModel.setModelName(kdbName);
		// The KDB model is keyed by the same name as the plain adapter.
		kdbModel.getModelConfig().put("sourceName", kdbName);
		GdbModel gdbModel = new GdbModel();
		gdbModel.getModelConfig().put("sourceName", gdbName);
		gdbModel.setModelName(gdbName);
		// Without this link the GDB model has no KDB to read from. roadThemeFailsWithoutRoadNames
		// shows that the road theme depends on that KDB.
		gdbModel.setKdbModel(kdbModel);
		return gdbModel;
	}

	@Test
	public void roadThemeLoadsNodesLinksNamesFormsAndLimits() {
		RoadTheme road = model(db, "MODEL_GDB", "MODEL_KDB").getRoadTheme();

		assertNotNull(road);
		assertEquals(4, road.getNodeLayer().getCount());
		Point node = (Point) road.getNodeLayer().getByElementId(4).geometry();
		assertEquals(116.001, node.x(), 1e-9);
		assertEquals(39.001, node.y(), 1e-9);

		assertEquals(3, road.getLinkLayer().getCount());
		RdLinkElement link11 = road.getLinkLayer().getByElementId(11);
		LineString line = (LineString) link11.geometry();
		// Of the line's three points, index 1 is the middle one, so link 11 carries one shape
		// point between its end nodes.
		assertEquals(3, line.pointCount());
		assertEquals(116.0005, line.getPoint(1).x(), 1e-9);
		assertEquals(2, link11.getDirect());
		assertEquals(1, link11.getStartNode().getId());
		assertEquals(2, link11.getEndNode().getId());
		assertEquals("长安街", link11.getFirstOfficalChineseName().getName());

		RdLinkElement link13 = road.getLinkLayer().getByElementId(13);
		// A link keeps every one of its forms, not just the first.
		assertTrue(link13.hasForm(34) && link13.hasForm(39));
		assertEquals(3, link13.getLinkLimits().getFirst().getType());
		// A link with no official Chinese name gives null rather than throwing.
		assertNull(link13.getFirstOfficalChineseName());
	}

	@Test
	public void crossAndBranchLayersRegisterTheirRelations() {
		RoadTheme road = model(db, "MODEL_GDB", "MODEL_KDB").getRoadTheme();

		RdCrossElement cross = road.getCrossLayer().getByElementId(500);
		RdNodeElement node2 = road.getNodeLayer().getByElementId(2);
		// The cross relation is registered in both directions: the cross lists the node, and the
		// node lists the cross back.
		assertTrue(cross.getCrossNodes().contains(node2));
		assertTrue(node2.getRelateElements(RdCrossElement.class).contains(cross));

		RdBranchElement branch = road.getBranchLayer().getByElementId(600);
		assertEquals(11, branch.getInLink().getId());
		assertEquals(13, branch.getOutLink().getId());
		assertEquals("80000001", branch.getAttribute().getFirst().getPatternCode());
		// The branch is registered on its in link and on its node.
		assertTrue(road.getLinkLayer().getByElementId(11).getRelateElements(RdBranchElement.class).contains(branch));
		assertTrue(node2.getRelateElements(RdBranchElement.class).contains(branch));
	}

	@Test
	public void faceThemesAndGradeSeparationsLoad() {
		GdbModel model = model(db, "MODEL_GDB", "MODEL_KDB");

		AdFaceElement ad = model.getAdTheme().getFaceLayer().getByElementId(51);
		assertEquals(110000, ad.getAdminId());
		assertEquals(31, ad.getFaceTopoList().get(0).getAdLink().getId());
		assertEquals(4, ((LineString) ad.geometry()).pointCount());
		// The Zn, Lu and Lc lookups need a cast because their layers return a wider element type.
		// Each face uses id 51 in its own theme.
		ZnFaceElement zone = (ZnFaceElement) model.getZnTheme().getFaceLayer().getByElementId(51);
		assertEquals(31, zone.getFaceTopoList().get(0).getZnLink().getId());
		LuFaceElement lu = (LuFaceElement) model.getLuTheme().getFaceLayer().getByElementId(51);
		assertEquals("公园", lu.getFaceNameList().get(0).getName());
		assertEquals(31, lu.getFaceTopoList().get(0).getLuLink().getId());
		LcFaceElement lc = (LcFaceElement) model.getLcTheme().getFaceLayer().getByElementId(51);
		assertEquals(31, lc.getFaceTopoList().get(0).getLcLink().getId());

		// Grade separations are built against the road theme passed in, and model-gdb.sql yields
		// exactly one.
		assertEquals(1, model.getCombinedTheme().getGscLayer(model.getRoadTheme()).getCount());
	}

	@Test
	public void faceThemesLoadFromEmptyTables() {
		GdbModel model = model(db, "EMPTY_GDB", "MODEL_KDB");

		// Empty tables give layers with zero elements rather than null themes.
		assertEquals(0, model.getAdTheme().getFaceLayer().getCount());
		assertEquals(0, model.getZnTheme().getFaceLayer().getCount());
	}

	@Test
	public void roadThemeFailsWithoutRoadNames() {
		// Only the KDB differs from the first test, and getRoadTheme then returns null instead of
		// throwing.
		assertNull(model(db, "MODEL_GDB", "EMPTY_KDB").getRoadTheme());
	}
}
