package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.dao.DataSourceMgr;
import com.qualatra.navicop.common.dao.JdbcAdapter;
import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.dao.QueryRunner;
import com.qualatra.navicop.common.dao.ResultSetHandlerExt;
import com.qualatra.navicop.common.mapcontext.Layer;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class RoadThemeMapping extends ObjectRelationalMapping
{

	/**
	 * 加载<tt>CRFO</tt>相关数据.
	 * 
	 * @param roadLayer 用于缓存CRFR要素的图层对象.
	 * @param interLayer 用于缓存CRFI要素的图层对象.
	 * @param objectLayer 用于缓存CRFO要素的图层对象.
	 * @param linkLayer 用于缓存link要素的图层对象.
	 * @return 加载成功返回<tt>true</tt>, 否则返回<tt>false</tt>.
	 */
	public boolean loadObjectData(Layer<RdRoadElement> roadLayer,
			Layer<RdInterElement> interLayer,
			Layer<RdObjectElement> objectLayer,
			Layer<RdLinkElement> linkLayer)
	{
		Connection conn = null;
		loger.info("加载CRFO相关数据开始");

		JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(
				getSourceName());

		try
		{
			loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为："
					+ ja.getUserName() + "的数据库连接");
			// Logs the connection attempt for the source before it is checked for null; a null
			// connection returns false without an error log.
			conn = getConnection();
			loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为："
					+ ja.getUserName() + "的数据库连接成功");

			if (conn == null)
			{
				return false;
			}
			// Order matters: the link pass creates the RdObjectElement instances, and the road and
			// inter passes look them up by id to attach more relations to the same object.
			if (!loadRdObjectLink(objectLayer, linkLayer, conn))
			{
				// A failed step returns false at once, so later passes do not run and the layers
				// keep whatever earlier passes added. The finally block closes the connection
				// again.
				conn.close();
				return false;
			}

			if (!loadRdObjectRoad(objectLayer, roadLayer, conn))
			{
				conn.close();
				return false;
			}

			if (!loadRdObjectInter(objectLayer, interLayer, conn))
			{
				conn.close();
				return false;
			}
		} catch (SQLException se)
		{
			// Any SQLException from a pass aborts the whole load and returns false; relations
			// already registered are left as they are.
			loger.error("加载CRFO相关数据失败," + se);
			return false;
		} finally
		{
			try
			{
				if (conn != null)
				{
					conn.close();
				}
			} catch (SQLException se)
			{
			}
		}

		loger.info("加载CRFO相关数据完成");
		return true;
	}

	private boolean loadRdObjectLink(final Layer<RdObjectElement> objectLayer,
			final Layer<RdLinkElement> linkLayer, final Connection conn) throws SQLException
	{
		// Returns false for null inputs instead of throwing, which the caller treats as a failed
		// load.
		if (objectLayer == null || linkLayer == null || conn == null)
		{
			loger.error("加载rd_object_link数据失败: 参数为空");
			return false;
		}

		loger.info("加载rd_object_link数据开始");

		final String strSql = " SELECT N.PID, N.link_PID"
				+ " FROM RD_OBJECT_link N ORDER BY N.PID";

		QueryRunner runner = new QueryRunner();

		Object[] handlerParam =
		{ objectLayer, linkLayer };
		// Rows are fetched from the database in batches of this size while the handler streams
		// through the result set.
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt()
				{
					@Override
					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException
					{
						Layer<RdObjectElement> objectLayer = (Layer<RdObjectElement>) handerParams[0];
						Layer<RdLinkElement> linkLayer = (Layer<RdLinkElement>) handerParams[1];

						ObjectOpenHashSet<RdLinkElement> linkSet = new ObjectOpenHashSet<RdLinkElement>();
						RdLinkElement link = null;

						long preId = 0;
						long curId = 0;
						long linkPid = 0;

						RdObjectElement object = null;
						while (rs.next())
						{
							curId = rs.getLong("PID");
							// Rows arrive sorted by PID, so a change of PID means the previous
							// object's rows are all read; preId starts at 0, so no object is
							// flushed before the first row. The flush therefore assumes real PIDs
							// are positive.
							if (curId != preId && preId > 0)
							{
								object = new RdObjectElement();
								object.setId(preId);
								// The set is handed to the object, not copied here, so a fresh set
								// is created after registration instead of clearing this one.
								object.setLinks(linkSet);
								objectLayer.add(object);

								ObjectIterator<RdLinkElement> linkIter = linkSet.iterator();
								while (linkIter.hasNext())
								{
									linkIter.next().registerRelationship(object);
								}
								linkSet = new ObjectOpenHashSet<RdLinkElement>();
							}
							linkPid = rs.getLong("link_PID");

							link = linkLayer.getByElementId(linkPid);
							// Link PIDs not present in the link layer are skipped, so an object
							// can end up with fewer links than rows, or none.
							if (link != null)
							{
								linkSet.add(link);
							}

							preId = curId;
						}

						// Flushes the last group after the loop. With an empty result set this
						// still adds an object with id 0 and an empty link set.
						object = new RdObjectElement();
						object.setId(preId);
						object.setLinks(linkSet);
						objectLayer.add(object);

						ObjectIterator<RdLinkElement> linkIter = linkSet.iterator();
						while (linkIter.hasNext())
						{
							linkIter.next().registerRelationship(object);
						}
					}
				}, new Object[0]);

		loger.info("加载rd_object_link数据完成");
		return true;
	}

	private boolean loadRdObjectRoad(final Layer<RdObjectElement> objectLayer,
			final Layer<RdRoadElement> roadLayer, final Connection conn) throws SQLException
	{
		if (objectLayer == null || roadLayer == null || conn == null)
		{
			loger.error("加载rd_object_road数据失败: 参数为空");
			return false;
		}

		loger.info("加载rd_object_road数据开始");

		final String strSql = " SELECT O.PID, O.ROAD_PID"
				+ " FROM RD_OBJECT_ROAD O ORDER BY O.PID";

		QueryRunner runner = new QueryRunner();

		Object[] handlerParam =
		{ objectLayer, roadLayer };
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt()
				{
					@Override
					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException
					{
						Layer<RdObjectElement> objectLayer = (Layer<RdObjectElement>) handerParams[0];
						Layer<RdRoadElement> roadLayer = (Layer<RdRoadElement>) handerParams[1];

						ObjectOpenHashSet<RdRoadElement> roadSet = new ObjectOpenHashSet<RdRoadElement>();
						RdRoadElement rode = null;

						long preId = 0;
						long curId = 0;
						long roadPid = 0;

						RdObjectElement object = null;
						while (rs.next())
						{
							curId = rs.getLong("PID");
							if (curId != preId && preId > 0)
							{
								// Reuses the object created by the link pass when one exists, so
								// its links are kept and only roads are attached. Objects with
								// roads but no links are created here.
								object = (RdObjectElement) objectLayer.getByElementId(preId);
								if (object == null)
								{
									object = new RdObjectElement();
									object.setId(preId);
									object.setRoads(roadSet);
									objectLayer.add(object);
								}

								// Runs for both found and new objects, so a new object gets
								// setRoads and add called twice.
								object.setRoads(roadSet);
								objectLayer.add(object);

								ObjectIterator<RdRoadElement> roadIter = roadSet.iterator();
								while (roadIter.hasNext())
								{
									roadIter.next().registerRelationship(object);
								}
								roadSet = new ObjectOpenHashSet<RdRoadElement>();
							}
							roadPid = rs.getLong("ROAD_PID");

							rode = roadLayer.getByElementId(roadPid);
							if (rode != null)
							{
								roadSet.add(rode);
							}

							preId = curId;
						}

						// Last group after the loop. With no rows, preId is 0, and an object with
						// id 0 is looked up or created.
						object = (RdObjectElement) objectLayer.getByElementId(preId);
						if (object == null)
						{
							object = new RdObjectElement();
							object.setId(preId);
							object.setRoads(roadSet);
							objectLayer.add(object);
						}

						object.setRoads(roadSet);
						objectLayer.add(object);

						ObjectIterator<RdRoadElement> roadIter = roadSet.iterator();
						while (roadIter.hasNext())
						{
							roadIter.next().registerRelationship(object);
						}
					}
				}, new Object[0]);

		loger.info("加载rd_object_road数据完成");
		return true;
	}

	private boolean loadRdObjectInter(final Layer<RdObjectElement> objectLayer,
			final Layer<RdInterElement> interLayer, final Connection conn) throws SQLException
	{
		if (objectLayer == null || interLayer == null || conn == null)
		{
			loger.error("加载rd_object_inter数据失败: 参数为空");
			return false;
		}

		loger.info("加载rd_object_inter数据开始");

		final String strSql = " SELECT O.PID, O.INTER_PID"
				+ " FROM RD_OBJECT_INTER O ORDER BY O.PID";

		QueryRunner runner = new QueryRunner();

		Object[] handlerParam =
		{ objectLayer, interLayer };
		int fetchSize = 5000;
		runner.query(conn, strSql, fetchSize, handlerParam,
				new ResultSetHandlerExt()
				{
					@Override
					public void handle(ResultSet rs, Object[] handerParams)
							throws SQLException
					{
						Layer<RdObjectElement> objectLayer = (Layer<RdObjectElement>) handerParams[0];
						Layer<RdInterElement> interLayer = (Layer<RdInterElement>) handerParams[1];

						ObjectOpenHashSet<RdInterElement> interSet = new ObjectOpenHashSet<RdInterElement>();
						RdInterElement inter = null;

						long preId = 0;
						long curId = 0;
						long roadPid = 0;

						RdObjectElement object = null;
						while (rs.next())
						{
							curId = rs.getLong("PID");
							if (curId != preId && preId > 0)
							{
								// Same grouping as the road pass: the object from the earlier
								// passes is reused when present, so it keeps its links and roads
								// and gains inters.
								object = (RdObjectElement) objectLayer.getByElementId(preId);
								if (object == null)
								{
									object = new RdObjectElement();
									object.setId(preId);
									object.setInters(interSet);
									objectLayer.add(object);
								}

								object.setInters(interSet);
								objectLayer.add(object);

								ObjectIterator<RdInterElement> roadIter = interSet.iterator();
								while (roadIter.hasNext())
								{
									roadIter.next().registerRelationship(object);
								}
								interSet = new ObjectOpenHashSet<RdInterElement>();
							}
							roadPid = rs.getLong("INTER_PID");

							// The variable is named roadPid but holds INTER_PID; inter PIDs
							// missing from the inter layer are skipped.
							inter = interLayer.getByElementId(roadPid);
							if (inter != null)
							{
								interSet.add(inter);
							}

							preId = curId;
						}

						// Last group after the loop. With no rows, this looks up or creates an
						// object with id 0.
						object = (RdObjectElement) objectLayer.getByElementId(preId);
						if (object == null)
						{
							object = new RdObjectElement();
							object.setId(preId);
							object.setInters(interSet);
							objectLayer.add(object);
						}

						object.setInters(interSet);
						objectLayer.add(object);

						ObjectIterator<RdInterElement> roadIter = interSet.iterator();
						while (roadIter.hasNext())
						{
							roadIter.next().registerRelationship(object);
						}

					}
				}, new Object[0]);

		loger.info("加载rd_object_inter数据完成");
		return true;
	}

	/**
	 * 加载车信(车道连通)相关数据.
	 * 
	 * @return 成功返回<tt>true</tt>, 否则返回<tt>false</tt>.
	 **/
	public boolean loadRdLaneConneData(
			Layer<RdLaneConneElement> rdLaneConneLayer,
			Layer<RdLinkElement> linkLayer, Layer<RdNodeElement> nodeLayer)
	{
		Connection conn = null;
		loger.info("加载车信相关数据开始");
		JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter(
				getSourceName());
		try
		{
			loger.info("开始获取数据源IP为：" + ja.getUrl() + ",  userName为："
					+ ja.getUserName() + "的数据库连接");
			conn = getConnection();
			loger.info("获取数据源IP为：" + ja.getUrl() + ",  userName为："
					+ ja.getUserName() + "的数据库连接成功");
			if (conn == null)
			{
				return false;
			}

			// The result and connection handling here follow the same pattern as loadObjectData:
			// false on a null connection, on a failed load or on an SQLException, and the
			// connection is always closed in finally.
			if (!loadLaneConneData(rdLaneConneLayer, linkLayer, nodeLayer, conn))
			{
				conn.close();
				return false;
			}
		} catch (SQLException se)
		{
			loger.error("加载车信相关数据失败", se);
			return false;
		} finally
		{
			try
			{
				if (conn != null)
				{
					conn.close();
				}
			} catch (SQLException se)
			{
			}
		}

		loger.info("加载车信相关数据完成");
		return true;
	}
}
