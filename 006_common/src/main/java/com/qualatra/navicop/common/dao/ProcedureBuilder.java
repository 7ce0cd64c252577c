/*
 * A callback that QueryRunner calls before executing a procedure call, to bind inputs, register
 * outputs or add batch rows.
 */
package com.qualatra.navicop.common.dao;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * 存储过程参数设置器：设置输入参数、注册输出参数，或添加批处理行
 */
public interface ProcedureBuilder {
	public void build(CallableStatement procStmt, Object[] builderParams) throws SQLException;
}
