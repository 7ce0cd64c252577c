package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.dao.DataSourceMgr;
import com.qualatra.navicop.common.dao.JdbcAdapter;
import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.dao.QueryRunner;
import com.qualatra.navicop.common.dao.ResultSetHandlerExt;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.Name;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement.RdBranchAttribute;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement.RdBranchAttribute.RdBranchName;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Loads road theme data from the database into in-memory layers. Each child query is ordered by
 * its parent key so rows can be grouped in a single streaming pass.
 */
public final class RoadThemeMapping extends ObjectRelationalMapping {

	/**
	 * 加载路口名称数据
	 */
	private boolean loadCrossName(final Layer<RdCrossElement> crossLayer,
			Connection conn) throws SQLException {
		if (crossLayer == null || conn == null) {
			loger.error("加载路口名称数据失败: 参数为空");
			return false;
		}
		loger.info("加载路口名称数据开始");

		String strSql = " SELECT rcn.pid,rcn.name_id,rcn.name_groupid,rcn.lang_code,rcn.name,rcn.phonetic,rcn.src_flag "
				+ "FROM rd_cross_name rcn ORDER BY rcn.pid ";

		QueryRunner runner = new QueryRunner();

		Object[] handlerParam = { crossLayer };

		// Rows are streamed in batches of 5000 instead of being read into memory all at once.
		int fetchSize = 5000;
		
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {

					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {
						Layer<RdCrossElement> crossLayer = (Layer<RdCrossElement>) handerParams[0];
						LinkedList<Name> names = new LinkedList<Name>();
						long preId = 0;
						long curId = 0;
						Name aName = null;

						RdCrossElement cross = null;

						while (rs.next()) {
							curId = rs.getLong("PID");
							// Names are collected per pid and handed to the cross when pid
							// changes. This depends on ORDER BY pid, and on pid values being
							// greater than 0, because 0 marks "no previous row".
							if ( curId != preId && preId > 0) {
								cross = (RdCrossElement) crossLayer.getByElementId(preId);
								if (cross != null) {
									cross.setCrossName(names);
								}
								names = new LinkedList<Name>();
							}
							aName = new Name();
							aName.setNameId(rs.getLong("NAME_ID"));
							aName.setNameGroupId(rs.getLong("NAME_GROUPID"));
							aName.setLangCode(rs.getString("LANG_CODE"));
							aName.setName(rs.getString("NAME"));
							aName.setNamePhonetic(rs.getString("PHONETIC"));
							aName.setSrcFlag(rs.getByte("SRC_FLAG"));
							names.add(aName);
							preId = curId;
						}

						// Flushes the last pid, which has no following change. With an empty
						// result preId is 0 and an empty list is set on whatever cross has id 0.
						cross = (RdCrossElement) crossLayer.getByElementId(preId);
						if (cross != null) {
							cross.setCrossName(names);
						}
					}

				}, new Object[0]);

		loger.info("加载路口名称数据完成");

		return true;
	}
	/**
	 * 加载分歧数据
	 */
	public boolean loadBranchData(Layer<RdBranchElement> branchLayer,
			Layer<RdLinkElement> linkLayer, Layer<RdNodeElement> nodeLayer) {
		Connection conn = null;

		loger.info("加载分歧相关数据开始");

		JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(
				getSourceName());

		try {
			loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为："
					+ ja.getUserName() + "的数据库连接");

			conn = getConnection();

			// This message is logged before the null check, so it is written even when no
			// connection was obtained.
			loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为："
					+ ja.getUserName() + "的数据库连接成功");

			if (conn == null) {
				return false;
			}

			// The steps must run in this order. Branches must exist before via links, attributes,
			// names and signs attach to them, and names are matched against attributes already
			// loaded.
			if (!loadBranchData(branchLayer, linkLayer, nodeLayer, conn)) {
				// The connection is also closed in finally. A second close after a false result is
				// harmless for standard JDBC connections.
				conn.close();
				return false;
			}

			if (!loadBranchAttribute(branchLayer, conn)) {
				conn.close();
				return false;
			}

			if (!loadBranchName(branchLayer, conn)) {
				conn.close();
				return false;
			}

			if (!loadBranchSignReal(branchLayer, conn)) {
				conn.close();
				return false;
			}

			if (!loadBranchSignBoard(branchLayer, conn)) {
				conn.close();
				return false;
			}

			if (!loadBranchRealImage(branchLayer, conn)) {
				conn.close();
				return false;
			}

			if (!loadBranchScheMatic(branchLayer, conn)) {
				conn.close();
				return false;
			}
		} catch (SQLException se) {
			loger.error("加载分歧相关数据失败," + se);
			return false;
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException se) {
			}
		}

		loger.info("加载分歧相关数据完成");
		return true;

	}

	/**
	 * 加载分歧主表
	 */
	private boolean loadBranchData(final Layer<RdBranchElement> branchLayer,
			final Layer<RdLinkElement> linkLayer,
			final Layer<RdNodeElement> nodeLayer, Connection conn)
			throws SQLException {
		if (branchLayer == null || linkLayer == null || nodeLayer == null
				|| conn == null) {
			loger.error("加载分歧数据失败: 参数为空");
			return false;
		}
		loger.info("加载RD_BRANCH数据开始");

		String strSql = "SELECT RB.BRANCH_PID,RB.IN_LINK_PID,RB.NODE_PID,RB.OUT_LINK_PID,RB.RELATIONSHIP_TYPE"
				+ " FROM RD_BRANCH RB";

		QueryRunner runner = new QueryRunner();

		Object[] handlerParam = { branchLayer, linkLayer, nodeLayer };

		int fetchSize = 5000;
		
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {

					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {
						Layer<RdBranchElement> branchLayer = (Layer<RdBranchElement>) handerParams[0];
						Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>) handerParams[1];
						Layer<RdNodeElement> nodeLayer = (Layer<RdNodeElement>) handerParams[2];

						long in = 0;
						long pt = 0;
						long out = 0;

						RdLinkElement inLink = null;
						RdLinkElement outLink = null;
						RdNodeElement node = null;
						RdBranchElement branch = null;

						while (rs.next()) {
							branch = new RdBranchElement();
							branch.setId(rs.getLong("BRANCH_PID"));

							in = rs.getLong("IN_LINK_PID");
							// A branch is kept only when its in link, node and out link are all
							// already in their layers. So links and nodes must be loaded before
							// this, or every branch is skipped.
							inLink = (RdLinkElement) linkLayer.getByElementId(in);
							if (inLink == null) {
								continue;
							}

							pt = rs.getLong("NODE_PID");
							node = (RdNodeElement) nodeLayer.getByElementId(pt);
							if (node == null) {
								continue;
							}

							out = rs.getLong("OUT_LINK_PID");
							outLink = (RdLinkElement) linkLayer.getByElementId(out);
							if (outLink == null) {
								continue;
							}

							// Links and node are registered only after all three lookups succeed,
							// so a skipped branch leaves no partial relationships behind.
							inLink.registerRelationship(branch);
							node.registerRelationship(branch);
							outLink.registerRelationship(branch);

							branch.setInLink(inLink);
							branch.setNode(node);
							branch.setOutLink(outLink);

							branch.setRelateionType(rs
									.getByte("RELATIONSHIP_TYPE"));

							branchLayer.add(branch);
						}
					}

				}, new Object[0]);

		loger.info("加载RD_BRANCH数据完成");

		loger.info("加载RD_BRANCH_VIA数据开始");

		strSql = "SELECT BV.BRANCH_PID,BV.LINK_PID,BV.GROUP_ID,BV.SEQ_NUM FROM RD_BRANCH_VIA BV ORDER BY BV.BRANCH_PID, BV.GROUP_ID,BV.SEQ_NUM";

		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {

					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {

						Layer<RdBranchElement> branchLayer = (Layer<RdBranchElement>) handerParams[0];

						Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>) handerParams[1];

						long preBranchId = 0;
						long curBranchId = 0;
						int preGroupId = -1;
						int curGroupId = -1;

						RdLinkElement link = null;
						RdBranchElement branch = null;

						LinkedList<RdLinkElement> viaLinks = new LinkedList<RdLinkElement>();

						LinkedList<LinkedList<RdLinkElement>> viaLinkGroups = new LinkedList<LinkedList<RdLinkElement>>();

						while (rs.next()) {
							curBranchId = rs.getLong("BRANCH_PID");
							curGroupId = rs.getInt("GROUP_ID");
							// Flushing relies on the ORDER BY branch, group, seq. Unsorted rows
							// would split one branch into several flushes, and each flush would
							// overwrite the previous via groups.
							if (curBranchId != preBranchId
									&& preBranchId > 0) {
								branch = (RdBranchElement) branchLayer.getByElementId(preBranchId);
								if (branch != null) {
									viaLinkGroups.add(viaLinks);
									branch.setViaLinkGroup(viaLinkGroups);
									Iterator<LinkedList<RdLinkElement>> viaGroupIter = viaLinkGroups
											.iterator();
									while (viaGroupIter.hasNext()) {
										LinkedList<RdLinkElement> linkGroup = viaGroupIter
												.next();
										Iterator<RdLinkElement> viaLink = linkGroup
												.iterator();
										while (viaLink.hasNext()) {
											viaLink.next().registerRelationship(
													branch);
										}
									}
								}
								viaLinks = new LinkedList<RdLinkElement>();
								viaLinkGroups = new LinkedList<LinkedList<RdLinkElement>>();

							} else if (curGroupId != preGroupId
									&& preGroupId > 0) {
								viaLinkGroups.add(viaLinks);
								viaLinks = new LinkedList<RdLinkElement>();
							}

							link = (RdLinkElement) linkLayer
									.getByElementId(rs.getLong("LINK_PID"));
							// An unknown LINK_PID adds null here. The registerRelationship loop
							// then throws NullPointerException on that entry once the branch is
							// found in the layer.
							viaLinks.add(link);
							preBranchId = curBranchId;
							preGroupId = curGroupId;
						}
						// The last branch is flushed after the loop, since no id change follows
						// it. With no rows, preBranchId stays 0 and the lookup uses id 0.
						branch = (RdBranchElement) branchLayer.getByElementId(preBranchId);
						if (branch != null) {
							viaLinkGroups.add(viaLinks);
							branch.setViaLinkGroup(viaLinkGroups);
							Iterator<LinkedList<RdLinkElement>> viaGroupIter = viaLinkGroups
									.iterator();
							while (viaGroupIter.hasNext()) {
								LinkedList<RdLinkElement> linkGroup = viaGroupIter
										.next();
								Iterator<RdLinkElement> viaLink = linkGroup
										.iterator();
								while (viaLink.hasNext()) {
									viaLink.next()
											.registerRelationship(branch);
								}
							}
						}

					}
				}, new Object[0]);

		loger.info("加载RD_BRANCH_VIA数据完成");
		return true;
	}

	/**
	 * 加载分歧属性表
	 */
	private boolean loadBranchAttribute(final Layer<RdBranchElement> branchLayer,
			Connection conn) throws SQLException {
		if (branchLayer == null || conn == null) {
			loger.error("加载分歧数据失败: 参数为空");
			return false;
		}
		loger.info("加载RD_BRANCH_DETAIL数据开始");

		String strSql = "SELECT BD.DETAIL_ID,BD.BRANCH_PID,BD.VOICE_DIR,BD.ESTAB_TYPE,BD.NAME_KIND,BD.EXIT_NUM,\r\n"
				+ "BD.BRANCH_TYPE,BD.ARROW_CODE,BD.PATTERN_CODE,BD.ARROW_FLAG,BD.GUIDE_CODE \r\n"
				+ "FROM RD_BRANCH_DETAIL BD ORDER BY BRANCH_PID";

		QueryRunner runner = new QueryRunner();

		Object[] handlerParam = { branchLayer };

		int fetchSize = 5000;
		
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {

					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {
						Layer<RdBranchElement> branchLayer = (Layer<RdBranchElement>) handerParams[0];
						long preId = 0;
						long curId = 0;

						LinkedList<RdBranchAttribute> branchInfo = new LinkedList<RdBranchAttribute>();
						RdBranchElement branch = null;

						RdBranchAttribute detail = null;

						while (rs.next()) {
							curId = rs.getLong("BRANCH_PID");
							// Same grouping pattern as the name loaders. A pid of 0 or below is
							// never treated as a real previous id.
							if (curId != preId && preId > 0) {
								branch = (RdBranchElement) branchLayer.getByElementId(preId);
								if (branch != null) {
									branch.setAttribute(branchInfo);
								}
								branchInfo = new LinkedList<RdBranchElement.RdBranchAttribute>();
							}
							detail = new RdBranchAttribute();
							detail.setDetailPid(rs.getLong("DETAIL_ID"));
							detail.setVoiceDir(rs.getByte("VOICE_DIR"));
							detail.setEstabType(rs.getByte("ESTAB_TYPE"));
							detail.setNameKind(rs.getByte("NAME_KIND"));
							detail.setExitNum(rs.getString("EXIT_NUM"));
							detail.setBranchType(rs.getByte("BRANCH_TYPE"));
							detail.setArrowCode(rs.getString("ARROW_CODE"));
							detail.setPatternCode(rs.getString("PATTERN_CODE"));
							detail.setArrowFlag(rs.getByte("ARROW_FLAG"));
							detail.setGuideCode(rs.getByte("GUIDE_CODE"));
							branchInfo.add(detail);
							preId = curId;
						}
						branch = (RdBranchElement) branchLayer.getByElementId(preId);
						if (branch != null) {
							branch.setAttribute(branchInfo);
						}
					}

				}, new Object[0]);

		loger.info("加载RD_BRANCH_DETAIL数据完成");

		loger.info("加载RD_SERIALBRANCH数据开始");

		// Serial-branch rows are mapped onto the detail shape. Constant 9 fills the columns the
		// table lacks, and TYPE 0 becomes BRANCH_TYPE 100 while any other value becomes 101. No
		// DETAIL_ID is read, so these attributes can never receive names.
		strSql = "SELECT BD.BRANCH_PID,\r\n"
				+ "BD.VOICE_DIR,\r\n"
				+ "9 ESTAB_TYPE,\r\n"
				+ "9 NAME_KIND,\r\n"
				+ "NULL EXIT_NUM,\r\n"
				+ "CASE \r\n"
				+ "  WHEN TYPE=0 THEN 100\r\n"
				+ "  ELSE 101\r\n"
				+ "END  BRANCH_TYPE,\r\n"
				+ "BD.ARROW_CODE,\r\n"
				+ "BD.PATTERN_CODE,\r\n"
				+ " ARROW_FLAG,\r\n"
				+ "9  GUIDE_CODE \r\n"
				+ "FROM RD_SERIESBRANCH BD ORDER BY BRANCH_PID";
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {

					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {
						Layer<RdBranchElement> branchLayer = (Layer<RdBranchElement>) handerParams[0];
						long preId = 0;
						long curId = 0;

						LinkedList<RdBranchAttribute> branchInfo = new LinkedList<RdBranchAttribute>();
						RdBranchElement branch = null;

						RdBranchAttribute detail = null;

						while (rs.next()) {
							curId = rs.getLong("BRANCH_PID");
							// This second pass replaces whatever attribute list the detail query
							// set on the same branch id. A branch that appears in both tables ends
							// up with only its serial-branch attributes.
							if (curId != preId && preId > 0) {
								branch = (RdBranchElement) branchLayer.getByElementId(preId);
								if (branch != null) {
									branch.setAttribute(branchInfo);
								}
								branchInfo = new LinkedList<RdBranchElement.RdBranchAttribute>();
							}
							detail = new RdBranchAttribute();
							detail.setVoiceDir(rs.getByte("VOICE_DIR"));
							detail.setEstabType(rs.getByte("ESTAB_TYPE"));
							detail.setNameKind(rs.getByte("NAME_KIND"));
							detail.setExitNum(rs.getString("EXIT_NUM"));
							detail.setBranchType(rs.getByte("BRANCH_TYPE"));
							detail.setArrowCode(rs.getString("ARROW_CODE"));
							detail.setPatternCode(rs.getString("PATTERN_CODE"));
							detail.setArrowFlag(rs.getByte("ARROW_FLAG"));
							detail.setGuideCode(rs.getByte("GUIDE_CODE"));
							branchInfo.add(detail);
							preId = curId;
						}
						branch = (RdBranchElement) branchLayer.getByElementId(preId);
						if (branch != null) {
							branch.setAttribute(branchInfo);
						}
					}

				}, new Object[0]);

		loger.info("加载RD_SERIALBRANCH数据完成");

		return true;
	}

	/**
	 * 加载分歧名称表
	 */
	private boolean loadBranchName(final Layer<RdBranchElement> branchLayer,
			Connection conn) throws SQLException {
		if (branchLayer == null || conn == null) {
			loger.error("加载分歧名称数据失败: 参数为空");
			return false;
		}
		loger.info("加载RD_BRANCH_NAME数据开始");

		String strSql = "SELECT BD.BRANCH_PID,\r\n"
				+ "       NAME_ID,\r\n"
				+ "       NAME_GROUPID,\r\n"
				+ "       BN.DETAIL_ID,\r\n"
				+ "       SEQ_NUM,\r\n"
				+ "       NAME_CLASS,\r\n"
				+ "       LANG_CODE,\r\n"
				+ "       NAME,\r\n"
				+ "       PHONETIC,\r\n"
				+ "       SRC_FLAG,\r\n"
				+ "       VOICE_FILE\r\n"
				+ "  FROM RD_BRANCH_NAME BN, RD_BRANCH_DETAIL BD\r\n"
				+ " WHERE BN.DETAIL_ID = BD.DETAIL_ID\r\n"
				+ " ORDER BY BN.DETAIL_ID, BN.SEQ_NUM";

		QueryRunner runner = new QueryRunner();

		Object[] handlerParam = { branchLayer };

		int fetchSize = 5000;
		
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {

					@SuppressWarnings("all")
					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {
						Layer<RdBranchElement> branchLayer = (Layer<RdBranchElement>) handerParams[0];
						long preId = 0;
						long curId = 0;
						long branchId = 0;

						RdBranchElement branch = null;
						LinkedList<RdBranchName> branchNames = new LinkedList<RdBranchName>();

						RdBranchName name = null;

						// Rows are grouped by DETAIL_ID, but the owning branch comes from
						// BRANCH_PID. branchId is only overwritten after the flush below, so at
						// flush time it still holds the previous detail's branch. Reading
						// BRANCH_PID before the flush would attach names to the wrong branch.
						while (rs.next()) {
							curId = rs.getLong("DETAIL_ID");
							if (curId != preId && preId > 0) {
								branch = (RdBranchElement) branchLayer.getByElementId(branchId);
								if (branch != null) {
									LinkedList<RdBranchAttribute> branchInfo = branch
											.getAttribute();
									Iterator iter = branchInfo.iterator();
									while (iter.hasNext()) {
										RdBranchAttribute detail = (RdBranchAttribute) iter
												.next();
										// Names reach a detail only by matching DETAIL_ID against
										// the attributes already on the branch. If
										// loadBranchAttribute has not run first, or a detail is
										// missing, that detail's names are dropped without notice.
										if (detail.getDetailPid() == preId) {
											detail.setBranchNames(branchNames);
											break;
										}
									}
								}
								branchNames = new LinkedList<RdBranchElement.RdBranchAttribute.RdBranchName>();
							}
							branchId = rs.getLong("BRANCH_PID");
							name = new RdBranchName();
							name.setNameId(rs.getLong("NAME_ID"));
							name.setNameGroupId(rs.getLong("NAME_GROUPID"));
							name.setSeqNum(rs.getByte("SEQ_NUM"));
							name.setNameClass(rs.getByte("NAME_CLASS"));
							name.setLangCode(rs.getString("LANG_CODE"));
							name.setName(rs.getString("NAME"));
							name.setNamePhonetic(rs.getString("PHONETIC"));
							name.setSrcFlag(rs.getByte("SRC_FLAG"));
							name.setVoiceFile(rs.getString("VOICE_FILE"));
							branchNames.add(name);
							preId = curId;
						}
						// After an empty result, branchId and preId are 0. The lookup then uses id
						// 0, and if that finds a branch, an empty name list is matched against
						// details whose DETAIL_ID is 0.
						branch = (RdBranchElement) branchLayer.getByElementId(branchId);
						if (branch != null) {
							LinkedList<RdBranchAttribute> branchInfo = branch
									.getAttribute();
							Iterator iter = branchInfo.iterator();
							while (iter.hasNext()) {
								RdBranchAttribute detail = (RdBranchAttribute) iter
										.next();
								if (detail.getDetailPid() == preId) {
									detail.setBranchNames(branchNames);
									break;
								}
							}
						}
					}

				}, new Object[0]);

		loger.info("加载RD_BRANCH_NAME数据完成");

		return true;
	}

	
}
