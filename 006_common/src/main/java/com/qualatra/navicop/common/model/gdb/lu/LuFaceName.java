/*
 * Name record for a land-use face, adding facePid, the feature ID of the face it belongs to.
 */
package com.qualatra.navicop.common.model.gdb.lu;

import com.qualatra.navicop.common.model.gdb.Name;

/**
 * @ClassName: LuFaceName
 * @Description: 土地利用面Name类
 */
public class LuFaceName extends Name {

	// 所属面的要素ID
	private long facePid;

	public long getFacePid() {
		return facePid;
	}

	public void setFacePid(long facePid) {
		this.facePid = facePid;
	}

}
