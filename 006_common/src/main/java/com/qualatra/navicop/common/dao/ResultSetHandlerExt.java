/*
 * A callback that QueryRunner.query calls with an open result set plus extra parameters supplied
 * by the caller.
 */
package com.qualatra.navicop.common.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 查询结果集处理器，附带调用者传入的参数
 */
public interface ResultSetHandlerExt {
	public void handle(ResultSet rs, Object[] handlerParams) throws SQLException;
}
