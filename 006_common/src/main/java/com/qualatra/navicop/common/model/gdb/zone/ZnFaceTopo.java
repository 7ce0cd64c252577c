/*
 * Links one face, by facePid, to one of its lines at position seqNum; nothing here checks facePid
 * against a ZnFaceElement.
 */
package com.qualatra.navicop.common.model.gdb.zone;

/**
 * 区域面的一条构成线记录（FACE_TOPO），线不在图层中时为null
 */
public class ZnFaceTopo {
	// 面PID
	private long facePid;
	// 序号
	private int seqNum;
	// 构成面的线
	private ZnLinkElement znLink;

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

	public ZnLinkElement getZnLink() {
		return znLink;
	}

	public void setZnLink(ZnLinkElement znLink) {
		this.znLink = znLink;
	}
}
