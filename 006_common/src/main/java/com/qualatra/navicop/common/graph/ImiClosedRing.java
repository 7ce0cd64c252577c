/*
 * Holds the data for one closed ring: the M link it belongs to, the ring it forms with M links,
 * the ring made of one i-link, a ring number and a flag for whether it has been checked.
 */
package com.qualatra.navicop.common.graph;

import com.qualatra.navicop.common.mapcontext.ElementBase;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;

public class ImiClosedRing extends ElementBase {
	private RdLinkElement mlink;//...所属M行
	//---------------------------------------------------------------------------------
	private RoadChain Mlinks;// ...所属M行与ilink构成的环
	private RoadChain ilinks;// ...一条ilink构成的环
	//---------------------------------------------------------------------------------	
	private boolean hasChecked = false;
	/**
	 * Defaults to 0 until setRingnumb is called.
	 */
	private long ringnumb = 0;//...... 该link所在环的序号，与该环中任一link序号相同
	
	public void setRingnumb(long lnumb) {
		this.ringnumb = lnumb;
	}
	public long getRingnumb() {
		return this.ringnumb;
	}
	
	public void setMlink(RdLinkElement mlink) {
		this.mlink = mlink;
	}
	public RdLinkElement getMlink() {
		return this.mlink;
	}
	
	public void setIlinks(RoadChain ilinks) {
		this.ilinks = ilinks;
	}
	public RoadChain getIlinks() {
		return this.ilinks;
	}
	
	public void setMlinks(RoadChain Mlinks) {
		this.Mlinks = Mlinks;
	}
	public RoadChain getMlinks() {
		return this.Mlinks;
	}
	
	public void setHasChecked(boolean hasChecked){
		this.hasChecked = hasChecked;
	}
	public boolean getHasChecked(){
		return this.hasChecked;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Needs ElementBase equality plus equal mlink and ilinks; Mlinks, ringnumb and hasChecked
		// play no part, and the cast only runs after super.equals is true.
		return super.equals(obj)
				&& this.mlink.equals(((ImiClosedRing) obj).mlink)
				&& this.ilinks.equals(((ImiClosedRing) obj).ilinks);
	}
}
