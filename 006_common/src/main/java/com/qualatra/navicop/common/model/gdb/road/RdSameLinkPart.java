package com.qualatra.navicop.common.model.gdb.road;

/**
 * One member of a same-link group, holding plain ids and a table name instead of element
 * references.
 */
public class RdSameLinkPart {
	// group ID
	private long groupId;
	// link pid
	private long linkPid;
	// table name
	private String tableName;

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public long getLinkPid() {
		return linkPid;
	}

	public void setLinkPid(long linkPid) {
		this.linkPid = linkPid;
	}

	/**
	 * Read together with linkPid; the part keeps no element, so reaching the link needs a lookup.
	 */
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
}
