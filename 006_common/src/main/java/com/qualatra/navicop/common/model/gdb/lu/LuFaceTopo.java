/*
 * Ties one land-use face id and sequence number to a boundary link element. The link reference is
 * null when that link is absent, so readers must check it.
 */
package com.qualatra.navicop.common.model.gdb.lu;

/**
 * 土地利用面的一条构成线记录（FACE_TOPO），线不在图层中时为null
 */
public class LuFaceTopo {
	// 面PID
	private long facePid;
	// 序号
	private int seqNum;
	// 构成面的线
	private LuLinkElement luLink;

	public long getFacePid() {
		return facePid;
	}

	public void setFacePid(long facePid) {
		this.facePid = facePid;
	}

	public int getSeqNum() {
		return seqNum;
	}

	public void setSeqNum(int seqNum) {
		this.seqNum = seqNum;
	}

	public LuLinkElement getLuLink() {
		return luLink;
	}

	public void setLuLink(LuLinkElement luLink) {
		this.luLink = luLink;
	}
}
