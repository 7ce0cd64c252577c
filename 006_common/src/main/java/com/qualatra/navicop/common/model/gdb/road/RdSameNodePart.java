/*
 * Plain record of one member of a same-node group: the group id, the node pid and a table name. It
 * has no base class, so the group id is a field of its own rather than an inherited id.
 */
package com.qualatra.navicop.common.model.gdb.road;

public class RdSameNodePart {
	private long groupId = 0; // group ID
	private long nodePid = 0;  // node pid
	/**
	 * Null until setTableName is called.
	 */
	private String tableName = null;
	
	public long getGroupId() {
		return groupId;
	}
	
	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public long getNodePid() {
		return nodePid;
	}

	public void setNodePid(long nodePid) {
		this.nodePid = nodePid;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	

}
