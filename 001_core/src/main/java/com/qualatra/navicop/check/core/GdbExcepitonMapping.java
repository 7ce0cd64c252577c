/*
 * Buffers ErrorItems and writes them in batches through a stored procedure call, one row per item.
 * AddException flushes once 500 items are buffered, and commit flushes the rest. Each flush takes
 * a connection from the base class, adds one batch entry per item, runs the batch, commits and
 * closes the connection. An SQLException is caught and its message kept for getErrorMessage.
 */
package com.qualatra.navicop.check.core;

import com.qualatra.navicop.common.dao.JdbcAdapter;
import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.dao.ProcedureBuilder;
import com.qualatra.navicop.common.dao.QueryRunner;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class GdbExcepitonMapping extends ObjectRelationalMapping {
	/**
	 * Empty until an SQLException is caught; later successes do not reset it.
	 */
	private String latestErrorMsg = "";
	private ObjectArrayList<ErrorItem> errData = new ObjectArrayList<>();
	private int cacheCount = 500;

	/**
	 * Returns false when the automatic flush fails; the buffer then keeps every item, the new one
	 * included.
	 */
	public boolean AddException(ErrorItem item) {

		errData.add(item);
		if (errData.size() >= cacheCount) {
			if (!batchOutput()) {
				return false;
			}
			errData.clear();
		}
		return true;
	}

	/**
	 * Call after the last AddException; with an empty buffer it returns true without opening a
	 * connection.
	 */
	public boolean commit() {
		if (!batchOutput()) {
			return false;
		}
		errData.clear();
		return true;
	}

	private boolean batchOutput() {
		if (errData.size() == 0) {
			return true;
		}
		boolean result = false;
		String sql = "call PIPELINE_VALIDATION_UTIL.ADD_EXCEPTION_AND_OBJECT3(?,?,?,?,?,?,?)";
		Connection conn = null;
		try {
			conn = this.getConnection();
			if (conn == null) {
				return false;
			}
			JdbcAdapter adapter = this.getJdbcAdapter();
			if (adapter == null) {
				return false;
			}
			// The inner connection goes to the builder for geometry conversion, while conn runs
			// the batch and the commit.
			Connection actualConn = adapter.getInnerConnection(conn);
			QueryRunner runner = new QueryRunner();

			// The builder unpacks these by position, so the order must match the casts below.
			Object[] builderParams = new Object[] { errData, actualConn };

			result = runner.procedureBatchExecute(conn, sql, builderParams, new ProcedureBuilder() {
				@Override
				public void build(CallableStatement procStmt, Object[] handerParams) throws SQLException {
					ObjectArrayList<ErrorItem> errData = (ObjectArrayList<ErrorItem>) handerParams[0];
					Connection conn = (Connection) handerParams[1];
					// Reused for every item and emptied after each addBatch.
					StringBuilder objectStr = new StringBuilder();
					for (ErrorItem errItem : errData) {
						for (Object o : errItem.dataList) {
							// Parts are joined by "," and sequence items by "/", e.g. part a=1
							// then sequence [x=2, y=3] gives "a=1,x=2/y=3".
							if (objectStr.length() > 0) {
								objectStr.append(",");
							}
							if (o instanceof ErrorItem.Item) {
								ErrorItem.Item item = (ErrorItem.Item) o;
								objectStr.append(item.name);
								objectStr.append("=");
								objectStr.append(item.value);
							} else {
								ObjectArrayList<ErrorItem.Item> sequence = (ObjectArrayList<ErrorItem.Item>) o;
								int size = sequence.size();
								for (int i = 0; i < size; i++) {
									ErrorItem.Item item = sequence.get(i);
									objectStr.append(item.name);
									objectStr.append("=");
									objectStr.append(item.value);
									if (i != size - 1) {
										objectStr.append("/");
									}
								}
							}

						}

						procStmt.setString(1, errItem.getTaskName());
						procStmt.setString(2, errItem.getMessage());
						procStmt.setString(3, errItem.getRuleId());
						procStmt.setString(4, "USER");
						procStmt.setString(5, objectStr.toString());
						if (errItem.getGeom() != null) {
							procStmt.setObject(6, getOracleGeometry(errItem.getGeom(), conn));
						} else {
							// A null geometry must be sent with its struct type name rather than
							// as an untyped null.
							procStmt.setNull(6, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
						}

						procStmt.setInt(7, errItem.getSeverity());
						procStmt.addBatch();
						objectStr.setLength(0);
					}
				}
			});
			// Commits only after the batch call returns without throwing.
			conn.commit();
		} catch (SQLException se) {
			setErrorMessage(se.getMessage());
			return false;
		} finally {
			// Errors on close are ignored, so the result depends only on the batch and the commit.
			if (conn != null) {
				try {
					conn.close();

				} catch (SQLException se) {
				}
			}
		}

		return result;
	}

	public String getErrorMessage() {
		return latestErrorMsg;
	}

	private void setErrorMessage(String msg) {
		latestErrorMsg = msg;
	}
}
