/*
 * Writes connectivity-check components to NI_CONN_CKRESULT and runs post-processing on the
 * database. init truncates the result tables. outputCheckResult is called per rule and sub-item;
 * it numbers each written component as a group and inserts one row per link through outputCc in a
 * single transaction. State kept between calls (previous rule id, running group number, duplicate
 * flag) makes call order matter: repeating a rule id continues its group numbers and arms
 * duplicate removal, which onOutputOver later runs from configured SQL. transferCheckResult calls
 * a stored procedure with the task name.
 */
package com.qualatra.navicop.check.gdb.conn.io;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Scc;
import com.qualatra.navicop.check.gdb.conn.util.SystemConfig;
import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.dao.QueryRunner;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class CheckOutputWorker extends  ObjectRelationalMapping {

    /**
    * @Title: init
    * @Description: 检查结果表清理
    * @return boolean 成功返回true
    */
    public boolean init()
    {
        Connection conn = this.getConnection();
        if (null == conn) {
            logger.error("获取数据库连接对象失败");
            return false;
        }
        try {
            String strSql = "truncate table NI_CONN_CKRESULT";
            QueryRunner runner = new QueryRunner();
            // If the first truncate throws, the second is skipped and false is returned.
            runner.update(conn,strSql);

            strSql = "truncate table NI_CONN_DELREC";
            runner.update(conn,strSql);
        } catch (SQLException se) {
            logger.error("检查结果表NI_CONN_CKRESULT,NI_CONN_DELREC清理失败");
            return false;
        } finally {
            try {
                conn.close();
            } catch (SQLException se) {}
        }
        return true;
    }

    /**
    * @Title: outputCheckResult
    * @Description: 批量结果写入数据库
    * @param ccList: [in]连通分量列表
     * @param ruleId: [in]规则编号
     * @param subItem: [in]细则扩展描述,用于重复进行连通性检查时，区分不同子项的检查，方便统计。
    * @return boolean 返回是否成功
    * 		成功返回true
     * 		失败返回false
    */
    public boolean outputCheckResult(String ruleId,String subItem,ArrayList<Scc> ccList) {
        //查找最大的连通分量元素个数
        int nMaxRec = 0;
        // Finds the largest component size, and every component of exactly that size is treated as
        // main: with sizes 5, 5 and 2, both fives count as main.
        for(int i = 0;i<ccList.size();i++)
        {
            if(nMaxRec<ccList.get(i).sccSet.size()){
                nMaxRec = ccList.get(i).sccSet.size();
            }
        }
        /*
        * 同一规则编号下分组编号连续递增，规则编号变化时重新编号。
        * 空连通分量不输出；最大的连通分量仅在设置输出主连通分量时输出。
        * */

        int nCount = 0;
        // A new rule id restarts numbering at 0, so its first written component gets group 1; the
        // same rule id as the last completed call continues the count.
        if(!preRuleId.equals(ruleId)){
            this.groupNum = 0;
        }else {
            // This flag is what makes onOutputOver run the duplicate-removal SQL, and nothing here
            // resets it afterwards.
            delDuplicateScc = true;  //重复的连通分量需要删除
        }
        String sccDesc = "";
        for(int i = 0;i<ccList.size();i++)
        {
            nCount = ccList.get(i).sccSet.size();
            if(nCount == 0 ){
                continue;
            }
            // Main components are written only after setOutputMainConn(true); by default they are
            // skipped.
            if(nCount == nMaxRec && !bOutMainCon){
                continue;
            }
            sccDesc = ccList.get(i).sccDesc;
            // A non-empty analysis text follows the sub-item on a new line; otherwise only the
            // sub-item is stored.
            if(!sccDesc.isEmpty()){
                sccDesc = subItem +",\r\n分析:" + sccDesc;
            }else{
                sccDesc = subItem;
            }
            //输出数据到结果库
            if(!outputCc(ruleId,sccDesc,++this.groupNum, ccList.get(i).sccSet,nCount == nMaxRec)){
                return false;
            }
        }
        preRuleId = ruleId;
        return true;
    }

	/**
	* @Title: outputCc
	* @Description: 输出数据到结果库表
	* @param ruleId: [in]检查项编号
	* @param sccDesc: [in]连通分量状态描述
    * @param groupId: [in]分组
	* @param aCcList: [in]连通分量列表
	* @param bMainConn: [in]是否主连通分量
	* @return boolean 成功返回true
    * 失败返回false
	*/
	private boolean outputCc(String ruleId,String sccDesc,int groupId,IntOpenHashSet aCcList,boolean bMainConn)
 {
     // An empty set writes nothing and reports success.
     if (aCcList.size() == 0) {
         return true;
     }
     if(null == ruleId || ruleId.isEmpty()) {
         logger.error("检查项编号未设置");
         return false;
     }

     int linkPid = 0;
     Connection conn = this.getConnection();
     if (null == conn) {
         logger.error("获取数据库连接对象失败");
         return false;
     }
     try {
         QueryRunner runner = new QueryRunner();
         String strSql = " INSERT INTO NI_CONN_CKRESULT(RULEID,SUBITEM, GROUPID, LINK_PID, ISMAINCONN) VALUES(?,?,?,?,?)";

         // With autocommit off, all rows of this component commit or roll back together.
         conn.setAutoCommit(false);
         IntIterator iter = aCcList.iterator();
         // One five-value parameter row per link pid, in the set's iteration order.
         Object[][] paramObjAry = new Object[aCcList.size()][5];
         int i = 0;
         while(iter.hasNext()) {
             linkPid = iter.next();
             paramObjAry[i][0] = ruleId;

             // Descriptions over 1500 characters are cut to 1500 plus "...", 1503 in all, and the
             // same text is repeated on every row.
             if(sccDesc.length() > 1500){
                 paramObjAry[i][1] = sccDesc.substring(0,1500) + "...";
             }else{
                 paramObjAry[i][1] = sccDesc;
             }

             paramObjAry[i][2] = new Integer(groupId);
             paramObjAry[i][3] = new Integer(linkPid);
             paramObjAry[i][4] = new Integer(bMainConn?1:0);	//主连通分量标识

             i++;
         }
         int[] result = runner.batch(conn, strSql, paramObjAry);
         // Batch results are not sorted, so every entry is checked for a failure.
         boolean bFailed = false;
         for (int r : result) {
             if (r == Statement.EXECUTE_FAILED) {
                 bFailed = true;
                 break;
             }
         }
         if (bFailed) {
             // Any failed row rolls back the whole component.
             conn.rollback();
             logger.error("连通分量结果写入数据库失败,数据回滚成功");
             return false;
         } else {
             conn.commit();
         }
     } catch (SQLException se) {
         // If the rollback itself fails, that error is logged instead of the original one.
         try {
             //插入失败，数据回滚
             conn.rollback();
         } catch (SQLException sse) {
             logger.error("连通分量结果写入数据库失败,操作撤销发生错误",sse);
          return  false;
         }
         logger.error("连通分量结果写入数据库失败,数据回滚成功",se);
         return false;
     } finally {
         try {
             conn.close();
         } catch (SQLException se) {
         }
     }

     return true;
 }

    /**
     * 设置是否输出主连通分量
     * @param outMainConn
     */
 public void setOutputMainConn(boolean outMainConn)
 {
     this.bOutMainCon = outMainConn;
 }

/**
* @Title: delDuplicateScc
* @Description: 删除连通分量结果中重复的记录
* @return boolean
* 		成功返回true
* 		失败返回false
*/
private boolean delDuplicateScc() {
    // Does nothing unless outputCheckResult has seen the same rule id in two consecutive calls.
    if(!this.delDuplicateScc){
        return  true;
    }
    logger.info("删除检查结果中重复的连通分量开始...");
    // Both statements come from configuration; if either value is empty, nothing runs and false is
    // returned.
    String strInsertSql = SystemConfig.getInstance().getValue("duplicaterec_sql","");
    String strDelSql = SystemConfig.getInstance().getValue("delrec_sql","");
    if(strInsertSql.isEmpty() || strDelSql.isEmpty()) {
        logger.error("获取删除重复连通分量sql语句失败!");
        return false;
    }
    Connection conn = this.getConnection();
    if (null == conn) {
        logger.error("获取数据库连接对象失败");
        return false;
    }

    try {
        QueryRunner runner = new QueryRunner();
        // The insert statement runs and commits before the delete, so if the delete fails the
        // inserted rows stay committed.
        runner.update(conn,strInsertSql);
        conn.commit();

        runner.update(conn,strDelSql);
        conn.commit();
    } catch (SQLException se) {
          logger.error("删除重复连通分量失败!",se);
        return false;
    } finally {
        try {
            conn.close();
        } catch (SQLException se) {
        }
    }

    logger.info("删除检查结果中重复的连通分量完成");
    return true;
}

/**
* @Title: transferCheckResult
* @Description: 连通性检查结果转换
* @param taskName: [in]任务名
* @return boolean
* 		成功返回true
* 		失败返回false
*/
public boolean transferCheckResult(String taskName)
{
    logger.info("连通性检查结果转换开始");

    Connection conn = this.getConnection();
    if (null == conn) {
        logger.error("获取数据库连接对象失败");
        return false;
    }

    try {
        QueryRunner runner = new QueryRunner();
        String sql = "call CHECK_CONN_RES_TRANSFER.ADAPTER_RUN(?)";

        Object[] params = new Object[]{taskName};
        // Passes the task name as the procedure's only argument, then commits.
        runner.procedureExecute(conn, sql, params);
        conn.commit();
    } catch (SQLException se) {
        logger.error("连通性检查结果转换失败!",se);
        return false;
    } finally {
        try {
            conn.close();
        } catch (SQLException se) {
        }
    }

    logger.info("连通性检查结果转换完成");

    return true;
 }

 /**
  * @Title: onOutputOver
  * @Description: 完成输出后的操作
  * @return boolean
  * 		成功返回true
  * 		失败返回false
  */
public boolean onOutputOver()
{
    //删除重复的连通分量
    if(!delDuplicateScc()){
        return false;
    }

    return true;
 }
   private boolean bOutMainCon = false;
    private Logger logger = Logger.getLogger(CheckOutputWorker.class);
    private int groupNum = 0;
    /**
     * Starts as an empty string and is updated only after a call writes all of its components.
     */
    private String preRuleId = "";
    private boolean delDuplicateScc=false; //规则编号相同时，需要删除数据库中重复的连通分量
}
