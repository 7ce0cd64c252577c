/*
 * Counts the rows of rd_link over the connection from the inherited getConnection, giving a size
 * figure for GDB data.
 */
package com.qualatra.navicop.check.engine;

import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.dao.QueryRunner;

import java.sql.Connection;
import java.sql.SQLException;

public class GdbMetaData  extends ObjectRelationalMapping {

	public Integer getDataSize() {
		Connection conn = null;
		String sql = "select count(1) ncount from rd_link";
		try{
			conn = this.getConnection();
			// A null result means no connection or a logged SQL failure, so callers must handle
			// it.
			if(conn == null) return null;
			QueryRunner runner = new QueryRunner();
			Integer dataSize = runner.queryForInt(conn, sql);
			return dataSize;
		}catch(SQLException  se){
			loger.error("获取GDB数据规模失败", se );
		}finally{
			if(conn != null){
				try{
					conn.close();
				}catch(SQLException se){
					
				}
			}
		}
		return null;
	}
	

}
