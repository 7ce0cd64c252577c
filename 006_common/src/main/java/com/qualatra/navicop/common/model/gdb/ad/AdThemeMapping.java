/*
 * Loads the administrative-division layers from the JDBC data source named by getSourceName:
 * nodes, links and faces. Each is followed by a second table that fills a list on the elements
 * already loaded. Each protected load*Layer method opens its own connection, runs the data query
 * and then the attachment query in that order, and closes the connection in finally. Every query
 * goes through QueryRunner with a ResultSetHandlerExt that reads columns by position and adds
 * elements to the Layer passed in its parameter array. Links look up their end nodes in the node
 * layer and face topology looks up links, so nodes must be loaded before links, and links before
 * faces.
 */
package com.qualatra.navicop.common.model.gdb.ad;

import com.qualatra.navicop.common.dao.DataSourceMgr;
import com.qualatra.navicop.common.dao.JdbcAdapter;
import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.dao.QueryRunner;
import com.qualatra.navicop.common.dao.ResultSetHandlerExt;
import com.qualatra.navicop.common.mapcontext.Layer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.sql.STRUCT;

/**
 * 行政区划数据加载类
 * 
 */
public class AdThemeMapping extends ObjectRelationalMapping
{

	/**
	 * Fills nodeLayer in two steps on one connection: the AD_NODE rows first, then the
	 * AD_NODE_MESH lists, which find their nodes by id and so need the first step done. Returns
	 * false when no connection is obtained, when either step reports false, or on an SQLException,
	 * which is logged with its message. The finally block closes any connection that was opened.
	 */
	protected boolean loadNodeLayer( final Layer nodeLayer )
	{
		Connection conn = null;
		this.loger.info( "开始加载行政区划面拓扑点相关数据" );
		// The adapter is used only to put the data source's URL and user name into the log lines.
		final JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter( getSourceName() );
		try
		{
			this.loger.info( "开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName()
								+ "的数据库连接" );
			conn = getConnection();
			this.loger.info( "获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName()
								+ "的数据库连接成功" );
			if ( conn == null )
			{
				return false;
			}

			if ( !loadNodeData( nodeLayer, conn ) )
			{
				conn.close();
				return false;
			}

			if ( !loadNodeMeshData( nodeLayer, conn ) )
			{
				conn.close();
				return false;
			}
		}
		catch ( final SQLException se )
		{
			this.loger.info( "加载行政区划面拓扑点相关数据失败:" + se.getMessage() );
			return false;
		}
		finally
		{
			try
			{
				if ( conn != null )
				{
					conn.close();
				}
			}
			catch ( final SQLException se )
			{
				se.printStackTrace();
			}
		}

		this.loger.info( "结束加载行政区划面拓扑点相关数据" );
		return true;
	}

	/**
	 * Adds one AdNodeElement per AD_NODE row to nodeLayer, reading NODE_PID, FORM, KIND and
	 * EDIT_FLAG by column positions 1 to 4. Any change to the select list must keep the handler's
	 * indexes in step.
	 */
	private boolean loadNodeData( final Layer nodeLayer, final Connection conn )
																				throws SQLException
	{
		if ( nodeLayer == null || conn == null )
		{
			this.loger.error( "加载AD_NODE数据失败: 参数为空" );
			return false;
		}

		this.loger.info( "开始加载AD_NODE数据" );
		final String strSql = "SELECT NODE_PID, FORM, KIND, EDIT_FLAG FROM AD_NODE ORDER BY NODE_PID";
		final QueryRunner runner = new QueryRunner();
		// The handler receives the layer only through this array, at index 0.
		final Object[] handlerParam = new Object[1];
		handlerParam[0] = nodeLayer;
		// Passed to QueryRunner with the query as a fetch size of 5000 rows.
		final int fetchSize = 5000;

		runner.query( conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt()
		{

			@Override
			public void handle( final ResultSet rs, final Object[] handerParams )
																					throws SQLException
			{
				final Layer layer = ( Layer ) handerParams[0];
				AdNodeElement ne = null;
				while ( rs.next() )
				{
					ne = new AdNodeElement();
					ne.setId( rs.getLong( 1 ) );
					ne.setForm( rs.getByte( 2 ) );
					ne.setKind( rs.getByte( 3 ) );
					ne.setEditFlag( rs.getByte( 4 ) );

					layer.add( ne );
				}
			}
		} );

		this.loger.info( "结束加载AD_NODE数据" );
		return true;
	}

	/**
	 * Gives each node its list of mesh ids from AD_NODE_MESH. Rows are grouped by NODE_PID in a
	 * single pass, so the ORDER BY is required. For example, rows (7,100), (7,101), (9,100) give
	 * node 7 the list [100, 101] and node 9 the list [100]. With unsorted rows, a node split
	 * across two runs would keep only the list from its last run.
	 */
	private boolean loadNodeMeshData( final Layer nodeLayer, final Connection conn )
																						throws SQLException
	{
		if ( nodeLayer == null || conn == null )
		{
			this.loger.error( "加载AD_NODE_MESH数据失败: 参数为空" );
			return false;
		}

		this.loger.info( "开始加载AD_NODE_MESH数据" );
		final String strSql = "SELECT NODE_PID, MESH_ID FROM AD_NODE_MESH ORDER BY NODE_PID, MESH_ID";
		final QueryRunner runner = new QueryRunner();
		final Object[] handlerParam = new Object[1];
		handlerParam[0] = nodeLayer;
		final int fetchSize = 5000;

		runner.query( conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt()
		{

			@Override
			public void handle( final ResultSet rs, final Object[] handerParams )
																					throws SQLException
			{
				final Layer layer = ( Layer ) handerParams[0];

				List<Integer> tempList = new ArrayList<Integer>();
				long preNode = 0;
				long currNode = 0;

				// Reads the first row before the loop so the first node id can start a group. An
				// empty table returns at once.
				if (!rs.next()) {
					return;
				}
				tempList.add( new Integer( rs.getInt( 2 ) ) );
				currNode = rs.getLong( 1 );
				preNode = currNode;

				// Each row either extends the current group or, when NODE_PID changes, closes it.
				// After the loop the final group is assigned to currNode, the id of the last row
				// read.
				while ( rs.next() )
				{
					currNode = rs.getLong( 1 );
					if ( currNode != preNode )
					{
						( ( AdNodeElement ) layer.getByElementId( preNode ) )
								.setMeshArray( tempList );
						preNode = currNode;
						// A fresh list is needed because the finished one is now held by its node;
						// clearing and reusing it would empty that node's list.
						tempList = new ArrayList<Integer>();
					}

					tempList.add( new Integer( rs.getInt( 2 ) ) );
				}

				( ( AdNodeElement ) layer.getByElementId( currNode ) ).setMeshArray( tempList );
			}
		} );

		this.loger.info( "结束加载AD_NODE_MESH数据" );
		return true;
	}

	/**
	 * Follows the loadNodeLayer pattern for links: AD_LINK rows first, then AD_LINK_MESH lists, on
	 * one connection that is closed in finally. It returns false on a missing connection, a failed
	 * step, or a logged SQLException. nodeLayer must already be loaded, since each link's end
	 * nodes are taken from it.
	 */
	protected boolean loadLinkLayer( final Layer linkLayer, final Layer nodeLayer )
	{
		this.loger.info( "开始加载行政区划面组成LINK相关数据" );
		Connection conn = null;
		final JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter( getSourceName() );
		try
		{
			this.loger.info( "开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName()
								+ "的数据库连接" );
			conn = getConnection();
			this.loger.info( "获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName()
								+ "的数据库连接成功" );
			if ( conn == null )
			{
				return false;
			}

			if ( !loadLinkData( linkLayer, nodeLayer, conn ) )
			{
				conn.close();
				return false;
			}

			if ( !loadLinkMeshData( linkLayer, conn ) )
			{
				conn.close();
				return false;
			}
		}
		catch ( final SQLException se )
		{
			this.loger.info( "加载行政区划面组成LINK相关数据失败:" + se.getMessage() );
			return false;
		}
		finally
		{
			try
			{
				if ( conn != null )
				{
					conn.close();
				}
			}
			catch ( final SQLException se )
			{
				se.printStackTrace();
			}
		}

		this.loger.info( "结束加载行政区划面组成LINK相关数据" );
		return true;
	}

	/**
	 * Adds one AdLinkElement per AD_LINK row, reading the nine selected columns by position. Both
	 * layers reach the handler through the parameter array: the link layer at index 0 and the node
	 * layer at index 1.
	 */
	private boolean loadLinkData( final Layer linkLayer, final Layer nodeLayer,
									final Connection conn ) throws SQLException
	{
		if ( linkLayer == null || conn == null )
		{
			this.loger.info( "加载AD_LINK数据失败: 参数为空" );
			return false;
		}

		this.loger.info( "开始加载AD_LINK数据" );
		final String strSql = "SELECT LINK_PID, S_NODE_PID, E_NODE_PID, KIND, FORM, GEOMETRY, LENGTH, SCALE, EDIT_FLAG FROM AD_LINK ORDER BY LINK_PID";
		final QueryRunner runner = new QueryRunner();
		final Object[] handlerParam = new Object[2];
		handlerParam[0] = linkLayer;
		handlerParam[1] = nodeLayer;
		final int fetchSize = 5000;

		runner.query( conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt()
		{

			@Override
			public void handle( final ResultSet rs, final Object[] handerParams )
																					throws SQLException
			{
				final Layer layer = ( Layer ) handerParams[0];
				final Layer nodeLayer = ( Layer ) handerParams[1];
				AdLinkElement link = null;
				while ( rs.next() )
				{
					link = new AdLinkElement();
					link.setId( rs.getLong( 1 ) );
					// End nodes are resolved by S_NODE_PID and E_NODE_PID through the node layer,
					// so the link holds the objects nodeLayer returns for those ids.
					link.setSNode( ( AdNodeElement ) nodeLayer.getByElementId( rs.getLong( 2 ) ) );
					link.setENode( ( AdNodeElement ) nodeLayer.getByElementId( rs.getLong( 3 ) ) );
					link.setKind( rs.getByte( 4 ) );
					link.setForm( rs.getByte( 5 ) );
					// GEOMETRY arrives as an Oracle STRUCT and is converted by the inherited
					// getJavaGeometry.
					link.setGeometry( getJavaGeometry( ( STRUCT ) rs.getObject( 6 ) ) );
					link.setLength( rs.getDouble( 7 ) );
					link.setScale( rs.getByte( 8 ) );
					link.setEditFlag( rs.getByte( 9 ) );

					layer.add( link );
				}
			}
		} );

		this.loger.info( "结束加载AD_LINK数据" );
		return true;
	}

	/**
	 * Attaches to each link its mesh ids from AD_LINK_MESH, using the same sorted single-pass
	 * grouping as loadNodeMeshData. Consecutive rows with one LINK_PID form one list, in MESH_ID
	 * order.
	 */
	private boolean loadLinkMeshData( final Layer linkLayer, final Connection conn )
																					throws SQLException
	{
		if ( linkLayer == null || conn == null )
		{
			this.loger.error( "加载AD_LINK_MESH数据失败: 参数为空" );
			return false;
		}

		this.loger.info( "开始加载AD_LINK_MESH数据" );
		final String strSql = "SELECT LINK_PID, MESH_ID FROM AD_LINK_MESH ORDER BY LINK_PID, MESH_ID";
		final QueryRunner runner = new QueryRunner();
		final Object[] handlerParam = new Object[1];
		handlerParam[0] = linkLayer;
		final int fetchSize = 5000;

		runner.query( conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt()
		{

			@Override
			public void handle( final ResultSet rs, final Object[] handerParams )
																					throws SQLException
			{
				final Layer layer = ( Layer ) handerParams[0];

				List<Integer> tempList = new ArrayList<Integer>();
				long preLink = 0;
				long curLink = 0;

				if (!rs.next()) {
					return;
				}
				tempList.add( new Integer( rs.getInt( 2 ) ) );
				curLink = rs.getLong( 1 );
				preLink = curLink;

				while ( rs.next() )
				{
					curLink = rs.getLong( 1 );

					// A new LINK_PID closes the previous group. After the loop the last group goes
					// to curLink, the last row's id.
					if ( curLink != preLink )
					{
						( ( AdLinkElement ) layer.getByElementId( preLink ) ).setMeshArray( tempList );
						preLink = curLink;
						tempList = new ArrayList<Integer>();
					}

					tempList.add( new Integer( rs.getInt( 2 ) ) );
				}

				( ( AdLinkElement ) layer.getByElementId( curLink ) ).setMeshArray( tempList );
			}
		} );

		this.loger.info( "结束加载AD_LINK_MESH数据" );
		return true;
	}

	/**
	 * Loads faces from AD_FACE, then their ordered boundary links from AD_FACE_TOPO, on one
	 * connection, with the same failure handling and closing as the other two layer loaders.
	 * linkLayer must already be loaded.
	 */
	protected boolean loadFaceLayer( final Layer faceLayer, final Layer linkLayer )
	{
		this.loger.info( "开始加载行政区划面相关数据" );
		Connection conn = null;
		final JdbcAdapter ja = DataSourceMgr.getInstance().getDataSourceAdapter( getSourceName() );
		try
		{
			this.loger.info( "开始获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName()
								+ "的数据库连接" );
			conn = getConnection();
			this.loger.info( "获取数据源IP为：" + ja.getUrl() + ",  userName为：" + ja.getUserName()
								+ "的数据库连接成功" );
			if ( conn == null )
			{
				return false;
			}

			if ( !loadFaceData( faceLayer, conn ) )
			{
				conn.close();
				return false;
			}

			if ( !loadFaceTopoData( faceLayer, linkLayer, conn ) )
			{
				conn.close();
				return false;
			}
		}
		catch ( final SQLException se )
		{
			this.loger.info( "加载行政区划面相关数据失败:" + se.getMessage() );
			return false;
		}
		finally
		{
			try
			{
				if ( conn != null )
				{
					conn.close();
				}
			}
			catch ( final SQLException se )
			{
				se.printStackTrace();
			}
		}

		this.loger.info( "结束加载行政区划面相关数据" );
		return true;
	}

	/**
	 * Adds one AdFaceElement per face row; the admin id comes from AD_ADMIN joined on REGION_ID.
	 */
	private boolean loadFaceData( final Layer faceLayer, final Connection conn )
																				throws SQLException
	{
		if ( faceLayer == null || conn == null )
		{
			this.loger.info( "加载AD_FACE数据失败: 参数为空" );
			return false;
		}

		this.loger.info( "开始加载AD_FACE数据" );
		// The inner join drops any face whose REGION_ID has no AD_ADMIN row, so such a face never
		// reaches faceLayer.
		final String strSql = "SELECT A.FACE_PID, A.REGION_ID, A.GEOMETRY, A.AREA, A.PERIMETER, A.MESH_ID, A.EDIT_FLAG, B.ADMIN_ID FROM AD_ADMIN B, AD_FACE A WHERE A.REGION_ID = B.REGION_ID ORDER BY FACE_PID";
		final QueryRunner runner = new QueryRunner();
		final Object[] handlerParam = new Object[1];
		handlerParam[0] = faceLayer;
		final int fetchSize = 5000;

		runner.query( conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt()
		{

			@Override
			public void handle( final ResultSet rs, final Object[] handerParams )
																					throws SQLException
			{
				final Layer layer = ( Layer ) handerParams[0];
				AdFaceElement face = null;
				while ( rs.next() )
				{
					face = new AdFaceElement();
					face.setId( rs.getLong( 1 ) );
					face.setRegionId( rs.getLong( 2 ) );
					face.setGeometry( getJavaGeometry( ( STRUCT ) rs.getObject( 3 ) ) );
					face.setArea( rs.getDouble( 4 ) );
					face.setPerimeter( rs.getDouble( 5 ) );
					face.setMeshId( rs.getInt( 6 ) );
					face.setEditFlag( rs.getByte( 7 ) );
					face.setAdminId( rs.getLong( 8 ) );

					layer.add( face );
				}
			}
		} );

		this.loger.info( "结束加载AD_FACE数据" );
		return true;
	}

	/**
	 * Builds, for each face, the list of AdFaceTopo entries that name its links in SEQ_NUM order.
	 * Rows sorted by FACE_PID and SEQ_NUM are grouped in one pass. For example, rows (5,1,L1),
	 * (5,2,L2), (6,1,L3) give face 5 the list [L1, L2] and face 6 the list [L3].
	 */
	private boolean loadFaceTopoData( final Layer faceLayer, final Layer linkLayer,
										final Connection conn ) throws SQLException
	{
		if ( linkLayer == null || conn == null )
		{
			this.loger.info( "加载AD_FACE_TOPO数据失败: 参数为空" );
			return false;
		}

		this.loger.info( "开始加载AD_FACE_TOPO数据" );
		final String strSql = "SELECT FACE_PID, SEQ_NUM, LINK_PID FROM AD_FACE_TOPO ORDER BY FACE_PID, SEQ_NUM";
		final QueryRunner runner = new QueryRunner();
		final Object[] handlerParam = new Object[2];
		handlerParam[0] = faceLayer;
		handlerParam[1] = linkLayer;
		final int fetchSize = 5000;

		runner.query( conn, strSql, fetchSize, handlerParam, new ResultSetHandlerExt()
		{

			@Override
			public void handle( final ResultSet rs, final Object[] handerParams )
																					throws SQLException
			{
				final Layer faceLayer = ( Layer ) handerParams[0];
				final Layer linkLayer = ( Layer ) handerParams[1];
				AdFaceTopo topo = null;
				long currFace = 0;
				long preFace = 0;
				ObjectArrayList<AdFaceTopo> tempTopoList = null;

				// The first row is read outside the loop to start the first group; an empty
				// AD_FACE_TOPO returns at once.
				if (!rs.next()) {
					return;
				}
				// Each topo entry records the face id and sequence number, and holds the link
				// object found in the link layer by LINK_PID.
				topo = new AdFaceTopo();
				currFace = rs.getLong( 1 );
				topo.setFacePid( currFace );
				topo.setSeqNum( rs.getInt( 2 ) );
				topo.setAdLink( ( AdLinkElement ) linkLayer.getByElementId( rs.getLong( 3 ) ) );

				tempTopoList = new ObjectArrayList();
				tempTopoList.add( topo );
				preFace = currFace;

				while ( rs.next() )
				{
					topo = new AdFaceTopo();
					currFace = rs.getLong( 1 );
					topo.setFacePid( currFace );
					topo.setSeqNum( rs.getInt( 2 ) );
					topo.setAdLink( ( AdLinkElement ) linkLayer.getByElementId( rs.getLong( 3 ) ) );

					// When FACE_PID changes, the finished list goes to the previous face and a new
					// list is begun. The current row's topo is then added to that new list, and
					// after the loop the last list goes to currFace.
					if ( preFace != currFace )
					{
						( ( AdFaceElement ) faceLayer.getByElementId( preFace ) )
								.setFaceTopoList( tempTopoList );
						final AdFaceElement tt = ( AdFaceElement ) faceLayer.getByElementId( preFace );
						preFace = currFace;
						tempTopoList = new ObjectArrayList();
					}

					tempTopoList.add( topo );
				}
				( ( AdFaceElement ) faceLayer.getByElementId( currFace ) )
						.setFaceTopoList( tempTopoList );
			}
		} );

		this.loger.info( "结束加载AD_FACE_TOPO数据" );
		return true;
	}
}
