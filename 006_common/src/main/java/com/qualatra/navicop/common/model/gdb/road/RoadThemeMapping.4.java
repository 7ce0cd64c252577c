package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.dao.DataSourceMgr;
import com.qualatra.navicop.common.dao.JdbcAdapter;
import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.dao.QueryRunner;
import com.qualatra.navicop.common.dao.ResultSetHandlerExt;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement.RdBranchRealImage;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement.RdBranchScheMatic;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement.RdBranchSignBoard;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement.RdBranchSignBoard.RdBranchSignBoardName;
import com.qualatra.navicop.common.model.gdb.road.RdBranchElement.RdBranchSignReal;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * This loads road theme data, such as branch signs, images, schematics and tollgates, from the
 * data source into in-memory layers. Each loader streams one sorted query and attaches the rows to
 * elements already present in the layers.
 */
public final class RoadThemeMapping extends ObjectRelationalMapping {

	
	/**
	 * 加载分歧实景看板数据
	 * @param branchLayer
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	@SuppressWarnings("unused")
	private boolean loadBranchSignReal(Layer<RdBranchElement> branchLayer,
			Connection conn) throws SQLException {
		if (branchLayer == null || conn == null) {
			loger.error("加载分歧实景看板数据失败: 参数为空");
			return false;
		}

		loger.info("加载分歧实景看板数据开始");

		String strSql = "SELECT SR.BRANCH_PID,SR.SIGNBOARD_ID FROM RD_SIGNASREAL SR ORDER BY BRANCH_PID";

		QueryRunner runner = new QueryRunner();

		int fetchSize = 5000;

		Object[] handlerParam = new Object[] { branchLayer };

		Object[] sqlParam = new Object[] {};

		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {
					@Override
					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {

						Layer<RdBranchElement> branchLayer = null;

						branchLayer = (Layer<RdBranchElement>) handerParams[0];

						long preId = 0;

						long curId = 0;

						RdBranchElement branch = null;

						RdBranchSignReal signReal = null;

						LinkedList<RdBranchSignReal> signList = new LinkedList<RdBranchSignReal>();

						// Rows are sorted by BRANCH_PID, so each branch's rows form one run. A
						// list is handed to its branch when the id changes, and a fresh list is
						// started for the next run.
						while (rs.next()) {

							curId = rs.getLong("BRANCH_PID");

							// preId > 0 means a BRANCH_PID of 0 is never flushed inside the loop.
							// Each run is flushed once the next id appears, for example rows 5,5,7
							// hand two items to branch 5 when 7 is read.
							if (curId != preId && preId > 0) {

								branch = branchLayer.getByElementId(preId);

								// Rows whose branch is not in the layer are dropped along with
								// their whole run.
								if (branch != null) {
									branch.setSignReals(signList);
								}

								signList = new LinkedList<RdBranchSignReal>();
							}

							

							signReal = new RdBranchSignReal();

							signReal.setSignBoardId(rs.getLong("SIGNBOARD_ID"));

							signList.add(signReal);

							preId = curId;
						}

						// The final run is flushed after the loop. If the result set was empty
						// this looks up id 0 and passes an empty list only when such a branch
						// exists.
						branch = branchLayer.getByElementId(preId);

						if (branch != null) {
							branch.setSignReals(signList);
						}
						

					}
				}, sqlParam);

		loger.info("加载分歧实景看板数据完成");
		return true;
	}

	@SuppressWarnings("unused")
	private boolean loadBranchSignBoard(Layer<RdBranchElement> branchLayer,
			Connection conn) throws SQLException {
		if (branchLayer == null || conn == null) {
			loger.error("加载分歧方向看板数据失败: 参数为空");
			return false;
		}

		loger.info("加载分歧方向看板数据开始");

		String strSql = "SELECT SB.BRANCH_PID,SB.SIGNBOARD_ID,SB.ARROW_CODE,SB.BACKIMAGE_CODE FROM  RD_SIGNBOARD SB order by BRANCH_PID";

		// 加载分歧方向看板数据
		QueryRunner runner = new QueryRunner();

		int fetchSize = 5000;

		Object[] handlerParam = new Object[] { branchLayer };

		Object[] sqlParam = new Object[] {};

		// The boards must be loaded first, because the name query below finds its boards through
		// branch.getSignBoards().
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {
					@Override
					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {

						Layer<RdBranchElement> branchLayer = null;

						branchLayer = (Layer<RdBranchElement>) handerParams[0];

						long preId = 0;

						long curId = 0;

						RdBranchElement branch = null;

						LinkedList<RdBranchSignBoard> signBoards = new LinkedList<RdBranchSignBoard>();

						RdBranchSignBoard signBoard = null;

						// This uses the same grouping-by-BRANCH_PID scheme as loadBranchSignReal,
						// and setSignBoards replaces the whole list for each branch.
						while (rs.next()) {

							curId = rs.getLong("BRANCH_PID");

							if (curId != preId && preId > 0) {

								branch = branchLayer.getByElementId(preId);

								if (branch != null) {
									branch.setSignBoards(signBoards);
								}

								signBoards = new LinkedList<RdBranchSignBoard>();
							}

							signBoard = new RdBranchSignBoard();

							signBoard.setSignBoardId(rs
									.getLong("SIGNBOARD_ID"));

							signBoard.setArrowCode(rs.getString("ARROW_CODE"));

							signBoard.setBackImageCode(rs
									.getString("BACKIMAGE_CODE"));

							signBoards.add(signBoard);

							preId = curId;
						}

						branch = branchLayer.getByElementId(preId);

						if (branch != null) {
							branch.setSignBoards(signBoards);
						}

					}
				}, sqlParam);

		// 加载分歧方向看板名称数据
		strSql = "SELECT SB.BRANCH_PID,\r\n" + "       SN.SIGNBOARD_ID,\r\n"
				+ "       SN.NAME_ID,\r\n" + "       SN.NAME_GROUPID,\r\n"
				+ "       SN.SEQ_NUM,\r\n" + "       SN.NAME_CLASS,\r\n"
				+ "       SN.LANG_CODE,\r\n" + "       SN.CODE_TYPE,\r\n"
				+ "       SN.NAME,\r\n" + "       SN.PHONETIC,\r\n"
				+ "       SN.VOICE_FILE,\r\n" + "       SN.SRC_FLAG\r\n"
				+ "  FROM RD_SIGNBOARD_NAME SN, RD_SIGNBOARD SB\r\n"
				+ " WHERE SN.SIGNBOARD_ID = SB.SIGNBOARD_ID\r\n"
				+ " ORDER BY SN.SIGNBOARD_ID,SN.SEQ_NUM";

		// This reuses the same runner, fetch size and layer parameter as the board query above.
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {
					@Override
					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {

						Layer<RdBranchElement> branchLayer = null;

						branchLayer = (Layer<RdBranchElement>) handerParams[0];

						long preId = 0;

						long curId = 0;
						
						long branchId = 0;

						RdBranchElement branch = null;

						RdBranchSignBoardName signBoardName = null;
						
						LinkedList<RdBranchSignBoard> signBoards=null;

						// Rows are grouped by SIGNBOARD_ID, so names for one signboard arrive
						// together and SEQ_NUM keeps them in order within it. BRANCH_PID is read
						// from the row before the group changes, so branchId still refers to the
						// previous group when that group is flushed.
						LinkedList<RdBranchSignBoardName> namesList = new LinkedList<RdBranchSignBoardName>();

						while (rs.next()) {

							curId = rs.getLong("SIGNBOARD_ID");

							// A change of SIGNBOARD_ID closes the previous group. preId > 0 skips
							// the flush on the first row, so an id of 0 is never treated as a
							// finished group.
							if (curId != preId && preId > 0) {

								branch = branchLayer.getByElementId(branchId);
								
								
								if (branch != null) {
									
									signBoards=branch.getSignBoards();
									
									// 名称只挂到第一个编号相同的看板上
									for(RdBranchSignBoard signboard:signBoards)
									{
										
										// Only the first signboard on the branch with a matching
										// id receives the names list. Any later board with the
										// same id on that branch gets none.
										if(signboard.getSignBoardId()==preId)
										{
											signboard.setNames(namesList);
											
											break;
										}
										
									}
									
								}

								namesList = new LinkedList<RdBranchSignBoardName>();
							}
							
							// This is set after the flush check. The flush therefore uses the
							// branch of the group that just ended, not the branch of the row that
							// started the new one.
							branchId = rs.getLong("BRANCH_PID");

							// 创建名称实例
							signBoardName = new RdBranchSignBoardName();

							signBoardName.setNameId(rs.getLong("NAME_ID"));

							signBoardName.setNameGroupId(rs
									.getLong("NAME_GROUPID"));

							signBoardName.setSeqNum(rs.getByte("SEQ_NUM"));

							signBoardName.setNameClass(rs.getByte("NAME_CLASS"));

							signBoardName.setLangCode(rs.getString("LANG_CODE"));

							signBoardName.setCodeType(rs.getByte("CODE_TYPE"));

							signBoardName.setName(rs.getString("NAME"));

							signBoardName.setNamePhonetic(rs
									.getString("PHONETIC"));

							signBoardName.setVoiceFile(rs
									.getString("VOICE_FILE"));

							signBoardName.setSrcFlag(rs.getByte("SRC_FLAG"));

							namesList.add(signBoardName);

							preId = curId;
						}

						// The last group has no following row to trigger a flush, so it is
						// attached here. On an empty result preId and branchId stay 0 and the
						// lookup is made with id 0.
						branch = branchLayer.getByElementId(branchId);

						if (branch != null) {
							
							signBoards=branch.getSignBoards();
							
							for(RdBranchSignBoard signboard:signBoards)
							{
								
								if(signboard.getSignBoardId()==preId)
								{
									signboard.setNames(namesList);
									
									break;
								}
								
							}
							
						}
					}
				}, sqlParam);

		loger.info("加载分歧方向看板数据完成");
		return true;
	}

	/**
	 * 
	 * @param branchLayer
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	private boolean loadBranchRealImage(Layer<RdBranchElement> branchLayer,
			Connection conn) throws SQLException {

		if (branchLayer == null || conn == null) {
			loger.error("加载分歧实景图数据失败: 参数为空");
			return false;
		}

		loger.info("加载分歧分歧实景图数据开始");

		String strSql = " SELECT BR.BRANCH_PID, BR.IMAGE_TYPE, BR.REAL_CODE, BR.ARROW_CODE  FROM RD_BRANCH_REALIMAGE BR order by BRANCH_PID";

		QueryRunner runner = new QueryRunner();

		int fetchSize = 5000;

		Object[] handlerParam = new Object[] { branchLayer };

		Object[] sqlParam = new Object[] {};

		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {
					@Override
					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {

						Layer<RdBranchElement> branchLayer = null;

						branchLayer = (Layer<RdBranchElement>) handerParams[0];

						long preId = 0;

						long curId = 0;

						RdBranchElement branch = null;

						LinkedList<RdBranchRealImage> imageList = new LinkedList<RdBranchRealImage>();

						RdBranchRealImage realImage = null;

						// This follows the same run-per-BRANCH_PID grouping, and the trailing
						// flush after the loop covers the last branch.
						while (rs.next()) {

							curId = rs.getLong("BRANCH_PID");

							if (curId != preId && preId > 0) {

								branch = branchLayer.getByElementId(preId);

								if (branch != null) {
									branch.setRealImageList(imageList);
								}

								imageList = new LinkedList<RdBranchRealImage>();
							}

							realImage = new RdBranchRealImage();

							realImage.setImageType(rs.getByte("IMAGE_TYPE"));

							realImage.setRealCode(rs.getString("REAL_CODE"));

							realImage.setArrowCode(rs.getString("ARROW_CODE"));

							imageList.add(realImage);

							preId = curId;
						}

						branch = branchLayer.getByElementId(preId);

						if (branch != null) {
							branch.setRealImageList(imageList);
						}

					}
				}, sqlParam);

		loger.info("加载分歧实景图数据完成");

		return true;
	}
	
	/**
	 * @param branchLayer
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	private boolean loadBranchScheMatic(Layer<RdBranchElement> branchLayer,
			Connection conn) throws SQLException {
		
		if (branchLayer == null || conn == null) {
			loger.error("加载大路口交叉点数据失败：参数为空");
			return false;
		}
		
		loger.info("加载大路口交叉点数据开始");
		
		String strSql = "SELECT BS.SCHEMATIC_ID,BS.BRANCH_PID,BS.SCHEMATIC_CODE,BS.ARROW_CODE,BS.MEMO FROM RD_BRANCH_SCHEMATIC BS order by BRANCH_PID";
		
		QueryRunner runner = new QueryRunner();
		
		Object[] handlerparam = new Object[] { branchLayer };
		
		int fetchsise = 5000;
		
		runner.query(conn, strSql, fetchsise, handlerparam,
				new ResultSetHandlerExt() {

					@Override
					public void handle(ResultSet rs, Object[] handlerparam)
							throws SQLException {
						
						Layer<RdBranchElement> branchLayer = (Layer<RdBranchElement>) handlerparam[0];
						long preId = 0;
						long curId = 0;
						RdBranchElement branch = null;
						LinkedList<RdBranchScheMatic> scheMaticList = new LinkedList<RdBranchScheMatic>();
						RdBranchScheMatic scheMatic = null;
						// This follows the same run-per-BRANCH_PID grouping. MEMO is selected but
						// not copied onto the schematic.
						while (rs.next()) {

							curId = rs.getLong("BRANCH_PID");

							if (curId != preId && preId > 0) {

								branch = branchLayer.getByElementId(preId);

								if (branch != null) {
									branch.setScheMatics(scheMaticList);
								}

								scheMaticList = new LinkedList<RdBranchScheMatic>();
							}

							scheMatic = new RdBranchScheMatic();

							scheMatic
									.setScheMaticCode(rs
											.getString("SCHEMATIC_CODE"));

							scheMatic.setArrowCode(rs
									.getString("ARROW_CODE"));

							scheMatic.setScheMaticId(rs
									.getLong("SCHEMATIC_ID"));

							scheMaticList.add(scheMatic);

							preId = curId;
						}

						branch = branchLayer.getByElementId(preId);

						if (branch != null) {
							branch.setScheMatics(scheMaticList);
						}
					}
				}, new Object[0]);

		loger.info("加载大路口交叉点数据结束");

		return true;
	}
	
	
	/**
	 * 加载收费站相关数据
	 * @param tollgateLalyer
	 * @return
	 */
	public boolean loadTollgateData(Layer<RdTollgateElement> tollgateLalyer,Layer<RdLinkElement> linkLayer,Layer<RdNodeElement> nodeLayer) {

		Connection conn = null;

		JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(
				this.getSourceName());

		loger.info("加载收费站相关数据开始");

		try {

			loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为："
					+ ja.getUserName() + "的数据库连接");
			conn = getConnection();
			loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为："
					+ ja.getUserName() + "的数据库连接成功");

			// The url and user are logged before this null check, so the success message can
			// appear even when no connection was returned.
			if (conn == null) {
				return false;
			}

			// The rows must be loaded before their costs, because loadTollgateCost works on the
			// tollgates already added to the layer.
			if (!loadTollgateData(tollgateLalyer,linkLayer,nodeLayer, conn)) {
				// The connection is closed here and closed again in finally. An SQLException from
				// the second close is swallowed.
				conn.close();
				return false;
			}
			
			if (!loadTollgateCost(tollgateLalyer, conn)) {
				conn.close();
				return false;
			}

			

		} catch (SQLException se) {
			loger.error("加载收费站相关数据失败", se);
			return false;
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException se) {
				// do nothing
			}
		}

		loger.info("加载收费站相关数据完成");

		return true;

	}
	
	/**
	 * 
	 * @param tollgateLalyer
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	private boolean loadTollgateData(Layer<RdTollgateElement> tollgateLalyer,Layer<RdLinkElement> linkLayer,
			Layer<RdNodeElement> nodeLayer,Connection conn) throws SQLException
	{
		// All three layers and the connection are required, because the handler dereferences each
		// of them for every row.
		if (tollgateLalyer == null || linkLayer==null||nodeLayer==null||conn == null) {
			loger.error("加载收费站数据失败: 参数为空");
			return false;
		}

		loger.info("加载RD_TOOLGATE数据开始");

		String strSql = " SELECT RT.PID,\r\n" +
				"       RT.IN_LINK_PID,\r\n" +
				"       RT.NODE_PID,\r\n" +
				"       RT.OUT_LINK_PID,\r\n" +
				"       RT.TYPE,\r\n" +
				"       RT.PASSAGE_NUM,\r\n" +
				"       RT.ETC_FIGURE_CODE\r\n" +
				"  FROM RD_TOLLGATE RT ";
		

		QueryRunner runner = new QueryRunner();

		int fetchSize = 5000;

		Object[] handlerParam = new Object[] { tollgateLalyer,linkLayer, nodeLayer };
		
		Object[] sqlParam=new Object[]{};
		
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt() {
					@Override
					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {

						Layer<RdTollgateElement> tollgateLayer=(Layer<RdTollgateElement>)handerParams[0];

						Layer<RdLinkElement> linkLayer = null;

						linkLayer = (Layer<RdLinkElement>) handerParams[1];
						
						Layer<RdNodeElement> nodeLayer = null;

						nodeLayer = (Layer<RdNodeElement>) handerParams[2];
						long in=0;
						long pt=0;
						long out=0;
						
						RdLinkElement inLink = null;

						RdLinkElement outLink = null;
						
						RdNodeElement node = null;
						
						RdTollgateElement tollgate=null;
						
						// The tollgate is only registered and added when its in-link, node and
						// out-link all exist in their layers. Rows that fail a lookup are skipped
						// without a log.
						while (rs.next()) {
							tollgate=new RdTollgateElement();
							
							in=rs.getLong("IN_LINK_PID");
							
							inLink= linkLayer.getByElementId(in);
							
							if(inLink==null)
							{
								continue;
							}
							
							pt=rs.getLong("NODE_PID");
							
							node=nodeLayer.getByElementId(pt);
							
							if(node==null)
							{
								continue;
							}
							
							out=rs.getLong("OUT_LINK_PID");
							
							outLink=linkLayer.getByElementId(out);
							
							if(outLink==null)
							{
								continue;
							}
							
							// Relationships are registered before the tollgate's id is set, so
							// anything that reads the id during registration sees the default
							// value.
							inLink.registerRelationship(tollgate);
							
							node.registerRelationship(tollgate);
							
							outLink.registerRelationship(tollgate);
							
							tollgate.setInLink(inLink);
							tollgate.setNode(node);
							tollgate.setOutLink(outLink);
							tollgate.setId(rs.getLong("PID"));
							tollgate.setType(rs.getByte("TYPE"));
							tollgate.setPassageNum(rs.getByte("PASSAGE_NUM"));
							tollgate.setEtcFigureCode(rs.getString("ETC_FIGURE_CODE"));
							
							tollgateLayer.add(tollgate);
						}

					}
				}, sqlParam);

		loger.info("加载RD_TOOLGATE数据完成");
		
		
		//加载收费属性数据
		if(!loadTollgateAttribute(tollgateLalyer,conn))
		{
			
			return false;
		}
		
		return true;
	
	}
	
}
