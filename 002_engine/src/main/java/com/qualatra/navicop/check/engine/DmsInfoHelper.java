/*
 * Collects database access parameters for a check task from a DMS Oracle schema. The caller first
 * sets the DMS login with setDmsDbParam, then calls queryDmsInfoByTaskName or
 * queryDmsInfoByParentVersionId. These fill the KDB fields (and, in the GDB case, the GDB fields
 * and data type) with host, port, SID and login. Both methods return false on failure and leave a
 * message in the builder exposed by getErrResult. Each call opens and closes its own connection,
 * but the data source stays under this instance's random name until release is called.
 */
package com.qualatra.navicop.check.engine;

import com.qualatra.navicop.common.dao.DataSourceMgr;
import com.qualatra.navicop.common.dao.JdbcAdapter;
import com.qualatra.navicop.common.dao.NavJdbcAdapter;
import com.qualatra.navicop.common.dao.ObjectRelationalMapping;
import com.qualatra.navicop.common.exception.NavException;

import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class DmsInfoHelper {
	private String taskName;
	private String vmUserName;
	private String vmPasswd;
	private String vmHost;
	private String vmPort;
	private String vmSid;
	/**
	 * Each helper gets its own random name, and getDmsDataSoure and release must both use this
	 * same value to reach the same data source.
	 */
	private String dataSourceName = UUID.randomUUID().toString();
	
	/**
	 * Set only through setGdbDbParam, the GDB setters, or the non-4 branch of
	 * queryDmsInfoByTaskName; they stay null in the KDB-only case unless the caller sets them.
	 */
	private String gdbUserName=null;
	private String gdbPasswd=null;
	private String gdbHost=null;
	private String gdbPort=null;
	private String gdbSid=null;
	
	private String kdbUserName=null;
	private String kdbPasswd=null;
	private String kdbHost=null;
	private String kdbPort=null;
	private String kdbSid=null;
	private String userSelRuleIds=null;
	private int timeOut =0;
	private CheckResultBuilder result = new CheckResultBuilder();
	
	public enum CHECK_DATA_TYPE{GDB, KDB}
	/**
	 * Null until queryDmsInfoByTaskName succeeds: KDB when the version's DATA_TYPE is 4, GDB for
	 * any other non-null value.
	 */
	private CHECK_DATA_TYPE dataType=null;
	
	public void setTaskName(String taskName){
		this.taskName = taskName;
	}
	
	public void setDmsDbParam(String username, String passwd, String host, String port, String sid){
		vmUserName = username;
		vmPasswd = passwd;
		vmHost = host;
		vmPort = port;
		vmSid = sid;
	}
	
	public void setGdbDbParam(String username, String passwd, String host, String port, String sid){
		gdbUserName = username;
		gdbPasswd = passwd;
		gdbHost = host;
		gdbPort = port;
		gdbSid = sid;
	}
	
	public void setKdbDbParam(String username, String passwd, String host, String port, String sid){
		kdbUserName = username;
		kdbPasswd = passwd;
		kdbHost = host;
		kdbPort = port;
		kdbSid = sid;
	}
	
	/**
	 * Closes, through DataSourceMgr, the data source under the UUID name that getDmsDataSoure
	 * hands to NavJdbcAdapter; call it once the helper's lookups are finished.
	 */
	public void release(){
		DataSourceMgr.getInstance().closeDataSource(dataSourceName);
	}
	
	/**
	 * Builds the Oracle adapter from the vm* fields, so setDmsDbParam must be called first; each
	 * call returns a new connection the caller must close.
	 */
	protected Connection getDmsDataSoure() throws SQLException {
		NavJdbcAdapter navAdapter = new NavJdbcAdapter(dataSourceName, JdbcAdapter.DBTYPE.ORACLE);
		navAdapter.setDriveClassName("oracle.jdbc.driver.OracleDriver");
		navAdapter.setUserName(vmUserName);
		navAdapter.setPasswd(vmPasswd);
		navAdapter.setUrl(NavJdbcAdapter.buildOracleConnectionUrl(vmHost, vmPort, vmSid));
		DataSource ds = navAdapter.getDataSource();
		return ds.getConnection();
	}
	/**
	 * 根据parentVersionid查询DMS信息
	 * @param parentVersionId
	 */
	public boolean queryDmsInfoByParentVersionId(String parentVersionId) {
		// A null or empty id fails before any connection is opened.
		if(parentVersionId ==null || parentVersionId.isEmpty()){
			result.setResult("检查数据的parentVersionId未设置", CheckResultBuilder.STATE.ERROR);
			return false;
		}
		Connection conn = null;
		try{
			conn = this.getDmsDataSoure();
			String strSql = " SELECT  V.SCHEMA_USER_NAME, V.SCHEMA_PASSWORD, D.IP, D.PORT, D.SID \r\n"
							+" FROM  GDB_PARENT_METADATA PM,VERSIONS V,  DATABASES D \r\n"
					        +" WHERE PM.METADATA_VERSIONID=V.VERSION_ID\r\n"
							+" AND V.INSTANCE_ID=D.INSTANCE_ID\r\n"
							+" AND PM.GDB_PARENT_VERSIONID=?";
			PreparedStatement ps = conn.prepareStatement(strSql);
			try{
				// Only the first matching row is read and the query has no ORDER BY, so if a
				// parent version maps to several metadata versions, which one wins is up to the
				// database.
				ps.setMaxRows(1);
				ps.setString(1, parentVersionId);
				ResultSet recSet = ps.executeQuery();
				if(recSet.next()){
					this.setKdbUserName(recSet.getString("SCHEMA_USER_NAME"));
					this.setKdbPasswd(recSet.getString("SCHEMA_PASSWORD"));
					this.setKdbHost(recSet.getString("IP"));
					this.setKdbPort(recSet.getString("PORT"));
					this.setKdbSid(recSet.getString("SID"));
				}
				recSet.close();
			}finally{
				ps.close();
			}
			// Success is judged by the kdbUserName field, not by whether a row came back, so a
			// value left by setKdbDbParam or an earlier lookup also passes, while a row with a
			// NULL SCHEMA_USER_NAME fails.
			if(this.getKdbUserName() != null){
				return true;
			}
			else{
				result.setResult("根据父版本号获取DMS数据库信息失败, 未能找到元数据库的访问参数信息,\r\n" +strSql, CheckResultBuilder.STATE.ERROR);
				return false;
			}
		}catch(SQLException se){
			result.setResult("根据父版本号获取元数据库信息失败"+NavException.getStackMsg(se), CheckResultBuilder.STATE.ERROR);
			return false;
		}finally{
			try{
				if(conn != null)conn.close();
			}catch(SQLException se){}
		}	
	}
		
	/**
	 * 获取当前任务信息
	 */
	public boolean queryDmsInfoByTaskName() {
		// A null or empty task name fails before any connection is opened.
		if(taskName ==null || taskName.isEmpty()){
			result.setResult("检查任务名称未设置", CheckResultBuilder.STATE.ERROR);
			return false;
		}
	Connection conn = null;
	try{
		conn = this.getDmsDataSoure();
		String strSql = "SELECT V.PARS FROM VM_TASK V WHERE V.VM_TASK_ID=?";
		
		String dbInfo = null;
		PreparedStatement ps = conn.prepareStatement(strSql);
		try{
			ps.setString(1, taskName);
			ResultSet resultSet = ps.executeQuery();
			// Only the PARS CLOB of the first row is used; a missing row and an empty CLOB both
			// end in the not-found error below.
			if(resultSet.next()) {
				Clob cb = resultSet.getClob(1);
				dbInfo = ObjectRelationalMapping.clob2String(cb);
			}
			resultSet.close();
		}finally{
			ps.close();
		}
		
		if(dbInfo==null || dbInfo.isEmpty()) {
			result.setResult("解析DMS数据库VM_TASK表失败,未找到"+this.taskName+"任务记录", CheckResultBuilder.STATE.ERROR);
			return false;
		}
		
		// The PARS text is parsed as XML: /response/task carries the version id and, for KDB-only
		// data, an access block with the login.
		StringReader sin = new StringReader(dbInfo);
		SAXReader reader = new SAXReader(); 
		// reject DTDs so the stored XML cannot pull in external entities
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document document = reader.read(sin); 
		
		String xPath="/response/task/@version-id";
		Node node=document.selectSingleNode(xPath);
		// selectSingleNode gives null when the attribute is absent, and the instanceof test
		// rejects a path that resolves to some other kind of node.
		if(node ==null || !(node instanceof Attribute)) {
			result.setResult("解析DMS数据库信息字段失败,未找到/response/task/@version-id属性", CheckResultBuilder.STATE.ERROR);
			return false;
		}
		Attribute attri = (Attribute)node; 
		String versionId = attri.getValue();

		strSql = " SELECT V.DATA_TYPE  FROM VERSIONS V WHERE V.VERSION_ID = ? ";
		Integer dataType = null;
		ps = conn.prepareStatement(strSql);
		try{
			ps.setString(1, versionId);
			ResultSet typeSet = ps.executeQuery();
			if(typeSet.next()) {
				// getInt returns 0 for SQL NULL, so wasNull keeps a NULL DATA_TYPE apart from a
				// real 0; a NULL value and a missing row both lead to the error below.
				int typeValue = typeSet.getInt(1);
				if(!typeSet.wasNull()) {
					dataType = Integer.valueOf(typeValue);
				}
			}
			typeSet.close();
		}finally{
			ps.close();
		}
		if(dataType == null){
			result.setResult("解析VM_TASK表"+this.taskName+"任务记录,在versions表中未找到版本为"+versionId+"的信息", CheckResultBuilder.STATE.ERROR);
			return false;
		}
		// data type 4: the version holds KDB data only, its access parameters are in the task XML
		else if(dataType.intValue() == 4){
			xPath="/response/task/access";
			node=document.selectSingleNode(xPath);
			// Child elements are matched by exact name; unknown names are ignored, and a repeated
			// name overwrites the earlier value, e.g. two port elements leave the second one's
			// text.
			if(node !=null && node instanceof Element) {
				
				Element em = (Element) node;
				List<Element> childList = em.elements();
				for(Element e:   childList) { 
					if(e.getName().equals("username")){
						this.kdbUserName=e.getTextTrim();
					}
					else if(e.getName().equals("password")){
						this.kdbPasswd=e.getTextTrim();
					}
					else if(e.getName().equals("ip")){
						this.kdbHost=e.getTextTrim();
					}
					else if(e.getName().equals("port")){
						this.kdbPort=e.getTextTrim();
					}
					else if(e.getName().equals("sid")){
						this.kdbSid=e.getTextTrim();
					}
				}

				// Only the user name is required; a missing ip, port or sid still returns true
				// with those fields null or holding earlier values.
				if(this.getKdbUserName()==null) {
					result.setResult("获取DMS数据库信息失败, 未能找到元数据库的访问参数信息,\r\n" +strSql, CheckResultBuilder.STATE.ERROR);
					return false;
				}
				this.setDataType(CHECK_DATA_TYPE.KDB);
				return true;
			}else {
				result.setResult("解析VM_TASK表"+this.taskName+"任务记录,未找到/response/task/access节点", CheckResultBuilder.STATE.ERROR);
				return false;
			}	
		}
		else{
			// For any other data type the version is GDB data: the query joins it to its database,
			// and through GDB_PARENT_METADATA to its metadata version and that database, so one
			// row yields both parameter sets.
			strSql =   "SELECT V1.SCHEMA_USER_NAME GDBUSERNAME,\r\n" + 
					"       V1.SCHEMA_PASSWORD  GDBPASSWORD,\r\n" + 
					"       DB1.IP              GDBIP,\r\n" + 
					"       DB1.PORT            GDBPORT,\r\n" + 
					"       DB1.SID             GDBSID,\r\n" + 
					"       V2.SCHEMA_USER_NAME KDBUSERNAME,\r\n" + 
					"       V2.SCHEMA_PASSWORD  KDBPASSWORD,\r\n" + 
					"       DB2.IP              KDBIP,\r\n" + 
					"       DB2.PORT            KDBPORT,\r\n" + 
					"       DB2.SID             KDBSID\r\n" + 
					"  FROM VERSIONS            V1,\r\n" + 
					"       DATABASES           DB1,\r\n" + 
					"       GDB_PARENT_METADATA PM,\r\n" + 
					"       VERSIONS            V2,\r\n" + 
					"       DATABASES           DB2\r\n" + 
					" WHERE V1.VERSION_ID = ?\r\n" + 
					"   AND V1.INSTANCE_ID = DB1.INSTANCE_ID\r\n" + 
					"   AND V1.VERSION_ID = PM.GDB_PARENT_VERSIONID\r\n" + 
					"   AND PM.METADATA_VERSIONID = V2.VERSION_ID\r\n" + 
					"   AND V2.INSTANCE_ID = DB2.INSTANCE_ID";
			
			ps = conn.prepareStatement(strSql);
			try{
				ps.setMaxRows(1);
				ps.setString(1, versionId);
				ResultSet recSet = ps.executeQuery();
				if(recSet.next()){
					this.setGdbUserName(recSet.getString("GDBUSERNAME"));
					this.setGdbPasswd(recSet.getString("GDBPASSWORD"));
					this.setGdbHost(recSet.getString("GDBIP"));
					this.setGdbPort(recSet.getString("GDBPORT"));
					this.setGdbSid(recSet.getString("GDBSID"));
					this.setKdbUserName(recSet.getString("KDBUSERNAME"));
					this.setKdbPasswd(recSet.getString("KDBPASSWORD"));
					this.setKdbHost(recSet.getString("KDBIP"));
					this.setKdbPort(recSet.getString("KDBPORT"));
					this.setKdbSid(recSet.getString("KDBSID"));
				}
				recSet.close();
			}finally{
				ps.close();
			}

			// The GDB user name is checked first, so a missing row reports the GDB error, and a
			// row with a NULL KDB user name reports the metadata error.
			if(this.getGdbUserName() != null){
				if(this.getKdbUserName() != null){
					this.setDataType(CHECK_DATA_TYPE.GDB);
				}
				else{
					result.setResult("获取DMS数据库信息失败, 未能找到元数据库的访问参数,\r\n" +strSql, CheckResultBuilder.STATE.ERROR);
					return false;
				}			
			}else{
				result.setResult("获取DMS数据库信息失败, 未能找到GDB数据库的访问参数,\r\n" +strSql, CheckResultBuilder.STATE.ERROR);
				return false;
			}
		}	
		return true;
	}catch(Exception se){
		result.setResult("获取DMS数据库信息失败"+NavException.getStackMsg(se), CheckResultBuilder.STATE.ERROR);
		return false;
	}finally{
		try{
			if(conn != null) conn.close();
		}catch(SQLException se){}
	}
}

	public String getGdbUserName() {
		return gdbUserName;
	}

	public void setGdbUserName(String gdbUserName) {
		this.gdbUserName = gdbUserName;
	}

	public String getGdbPasswd() {
		return gdbPasswd;
	}

	public void setGdbPasswd(String gdbPasswd) {
		this.gdbPasswd = gdbPasswd;
	}

	public String getGdbHost() {
		return gdbHost;
	}

	public void setGdbHost(String gdbHost) {
		this.gdbHost = gdbHost;
	}

	public String getGdbPort() {
		return gdbPort;
	}

	public void setGdbPort(String gdbPort) {
		this.gdbPort = gdbPort;
	}

	public String getGdbSid() {
		return gdbSid;
	}

	public void setGdbSid(String gdbSid) {
		this.gdbSid = gdbSid;
	}

	public String getKdbUserName() {
		return kdbUserName;
	}

	public void setKdbUserName(String kdbUserName) {
		this.kdbUserName = kdbUserName;
	}

	public String getKdbPasswd() {
		return kdbPasswd;
	}

	public void setKdbPasswd(String kdbPasswd) {
		this.kdbPasswd = kdbPasswd;
	}

	public String getKdbHost() {
		return kdbHost;
	}

	public void setKdbHost(String kdbHost) {
		this.kdbHost = kdbHost;
	}

	public String getKdbPort() {
		return kdbPort;
	}

	public void setKdbPort(String kdbPort) {
		this.kdbPort = kdbPort;
	}

	public String getKdbSid() {
		return kdbSid;
	}

	public void setKdbSid(String kdbSid) {
		this.kdbSid = kdbSid;
	}

	public CHECK_DATA_TYPE getDataType() {
		return dataType;
	}

	public void setDataType(CHECK_DATA_TYPE dataType) {
		this.dataType = dataType;
	}

	public String getTaskName() {
		return taskName;
	}

	/**
	 * Both lookup methods write their failure messages into this same builder instance.
	 */
	public CheckResultBuilder getErrResult() {
		return result;
	}
	
	public String getUserSelRuleIds() {
		return userSelRuleIds;
	}

	public void setUserSelRuleIds(String userSelRuleIds) {
		this.userSelRuleIds = userSelRuleIds;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public String getVmUserName() {
		return vmUserName;
	}

	public String getVmPasswd() {
		return vmPasswd;
	}

	public String getVmHost() {
		return vmHost;
	}

	public String getVmPort() {
		return vmPort;
	}

	public String getVmSid() {
		return vmSid;
	}		
	
}
