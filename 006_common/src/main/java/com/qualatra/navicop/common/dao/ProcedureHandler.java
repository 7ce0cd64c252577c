/*
 * A callback that QueryRunner calls after a procedure call executes, to read its output
 * parameters.
 */
package com.qualatra.navicop.common.dao;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * 存储过程执行后读取输出参数
 */
public interface ProcedureHandler {
	public void handle(CallableStatement procStmt, Object[] handlerParams) throws SQLException;
}
