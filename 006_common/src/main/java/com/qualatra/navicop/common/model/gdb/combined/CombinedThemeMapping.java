/*
 * Loads grade-separation crossings from the database into a layer and ties each one to the road
 * links it crosses. loadGscData opens one connection from the configured source and runs
 * loadRdGscData, which creates one element per RD_GSC row. It then runs loadRdGscLinkData, which
 * needs those elements already in the layer so it can attach RD_GSC_LINK relations and register
 * each crossing on its links. Both queries stream rows through a handler with a fetch size of
 * 5000.
 */
package com.qualatra.navicop.common.model.gdb.combined;

import com.qualatra.navicop.common.dao.DataSourceMgr;
import com.qualatra.navicop.common.dao.JdbcAdapter;
import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.dao.QueryRunner;
import com.qualatra.navicop.common.dao.ResultSetHandlerExt;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.combined.RdGscElement.RdGscLink;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;

import oracle.sql.STRUCT;

public class CombinedThemeMapping extends ObjectRelationalMapping {

	/**
	 * 加载立交数据表RD_GSC
	 */
	private boolean loadRdGscData(final Layer<RdGscElement> rdGscLayer,
			Connection conn) throws SQLException {
		// Returns false without querying when either argument is null, and the caller treats that
		// as a failed load.
		if (rdGscLayer == null || conn == null) {
			loger.error("加载rd_gsc数据失败: 参数为空");
			return false;
		}
		loger.info("加载rd_gsc数据开始");

		// 查询立交信息 RD_GSC
		StringBuilder strSql = new StringBuilder(
				"SELECT G.PID, G.GEOMETRY, G.PROCESS_FLAG "
						+ "FROM RD_GSC G " + "ORDER BY G.PID");

		QueryRunner runner = new QueryRunner();

		Object[] handlerParam = { rdGscLayer };

		int fetchSize = 5000;
		// 执行查询
		runner.query(conn, strSql.toString(), fetchSize, handlerParam,
				new ResultSetHandlerExt() {
					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {
						Layer<RdGscElement> layer = (Layer<RdGscElement>) handerParams[0];

						RdGscElement ng = null;
						while (rs.next()) {

							ng = new RdGscElement();

							ng.setId(rs.getLong(1));
							// Column 2 is read as an Oracle STRUCT and converted by
							// getJavaGeometry from the parent mapping.
							ng.setGeometry(getJavaGeometry((STRUCT) rs
									.getObject(2)));
							ng.setProcessFlag(rs.getByte(3));

							layer.add(ng);
						}
					}
				});
		loger.info("加载rd_gsc数据完成");
		return true;
	}

	/**
	 * 加载立交LINK关系表RD_GSC_LINK
	 */
	private boolean loadRdGscLinkData(final Layer<RdGscElement> rdGscLayer,
			final Layer<RdLinkElement> rdLinkLayer, Connection conn)
			throws SQLException {
		if (rdGscLayer == null || rdLinkLayer == null || conn == null) {
			loger.error("加载rd_gsc_link失败: 参数为空");
			return false;
		}

		loger.info("加载rd_gsc_link数据开始");

		// Only relations whose TABLE_NAME is RD_LINK are read, so each one resolves against the
		// road link layer; ORDER BY PID keeps all rows of one crossing together, which the
		// grouping below depends on.
		StringBuilder strGscLink = new StringBuilder(
				"SELECT GL.PID,GL.ZLEVEL,GL.LINK_PID,GL.SHP_SEQ_NUM,GL.START_END "
						+ "FROM RD_GSC_LINK GL "
						+ "WHERE GL.TABLE_NAME='RD_LINK' ORDER BY GL.PID");

		QueryRunner runner = new QueryRunner();
		Object[] handlerParam = { rdGscLayer, rdLinkLayer };

		int fetchSize = 5000;
		// 执行查询
		runner.query(conn, strGscLink.toString(), fetchSize, handlerParam,
				new ResultSetHandlerExt() {
					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException {
						Layer<RdGscElement> rdGscLayer = (Layer<RdGscElement>) handerParams[0];
						Layer<RdLinkElement> rdLinkLayer = (Layer<RdLinkElement>) handerParams[1];

						long linkId = 0;
						// preId holds the crossing whose relations are being gathered; it starts
						// at 0 so the first row opens a group without flushing.
						long preId = 0;
						long curId = 0;
						RdLinkElement link = null;
						RdGscElement gsc = null;
						LinkedList<RdGscLink> rdGscLinks = new LinkedList<RdGscLink>();
						RdGscElement.RdGscLink gscLink = null;
						while (rs.next()) {
							
							curId = rs.getLong("PID");
							
							// A change of PID closes the previous group: rows with PID 10, 10, 12
							// collect two relations for 10, and on reaching 12 that list is handed
							// to crossing 10 and a fresh list is started.
							if(curId != preId && preId > 0)
							{
								// A group whose crossing was not loaded from RD_GSC is dropped
								// without error.
								gsc = rdGscLayer.getByElementId(preId);
								
								if (gsc != null) {
									gsc.setRdGscLinks(rdGscLinks);
									Iterator<RdGscLink> linkIter = rdGscLinks.iterator();
									
									while(linkIter.hasNext()){
										RdGscLink gscLinks = linkIter.next();
										// Here a relation whose link was not found in the link
										// layer has a null element and is skipped, like the final
										// flush which skips nulls.
										if (gscLinks.getRdLinkElement() != null) {
											gscLinks.getRdLinkElement().registerRelationship(gsc);
										}
										
									}
								}
								
								// A new list is needed because the old one now belongs to the
								// element; clearing it would empty that crossing's relations.
								rdGscLinks = new LinkedList<RdGscElement.RdGscLink>();
								
							}
							
							gscLink = new RdGscLink();
							gscLink.setZlevel(rs.getByte("ZLEVEL"));
							gscLink.setShpSeqNum(rs.getInt("SHP_SEQ_NUM"));
							gscLink.setStartEnd(rs.getByte("START_END"));

							linkId = rs.getLong("LINK_PID");
							// The link may be absent from the link layer; the relation is still
							// stored, with a null link.
							link = rdLinkLayer.getByElementId(linkId);
							gscLink.setRdLinkElement(link);

							rdGscLinks.add(gscLink);
							
							preId = curId;

						}

						// The last group never meets a PID change, so it is flushed here; with no
						// rows at all this looks up id 0 with an empty list.
						gsc = rdGscLayer.getByElementId(preId);

						if (gsc != null) {
							gsc.setRdGscLinks(rdGscLinks);
							// 最后一个立交同样登记与link的关系
							for (RdGscLink lastLink : rdGscLinks) {
								if (lastLink.getRdLinkElement() != null) {
									lastLink.getRdLinkElement().registerRelationship(gsc);
								}
							}
						}
					}
				});
		loger.info("加载rd_gsc_link数据结束");

		return true;
	}

	/**
	 * 加载立交数据，形成立交layer
	 */
	public boolean loadGscData(Layer<RdGscElement> rdGscLayer,
			Layer<RdLinkElement> rdLinkLayer) {

		Connection conn = null;

		loger.info("加载立交相关数据开始");

		JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(
				getSourceName());

		try {
			loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为："
					+ ja.getUserName() + "的数据库连接");
			conn = getConnection();
			loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为："
					+ ja.getUserName() + "的数据库连接成功");

			if (conn == null) {
				return false;
			}

			if (!loadRdGscData(rdGscLayer, conn)) {
				conn.close();
				return false;
			}

			if (!loadRdGscLinkData(rdGscLayer, rdLinkLayer, conn)) {
				conn.close();
				return false;
			}

		} catch (SQLException se) {
			loger.error("加载立交相关数据失败," + se);
			return false;
		} finally {
			// Runs on every path, including the early returns, and ignores errors from close.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException se) {
			}
		}

		loger.info("加载立交相关数据完成");

		return true;
	}
}
