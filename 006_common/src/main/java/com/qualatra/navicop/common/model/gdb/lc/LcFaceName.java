/*
 * Name record for a land-cover face, adding the face PID that ties it back to its face.
 */
package com.qualatra.navicop.common.model.gdb.lc;

import com.qualatra.navicop.common.model.gdb.Name;

/**
 * 土地覆盖面名称对象
 * 
 */
public class LcFaceName extends Name {

	/** 面PID **/
	private long facePid;

	public long getFacePid() {
		return facePid;
	}

	public void setFacePid(long facePid) {
		this.facePid = facePid;
	}
}
