/*
 * Deny-list filter that refuses any link id added with AddLink, ignoring direction and conn. clear
 * empties the set and marks the filter not ready.
 */
package com.qualatra.navicop.check.gdb.conn.filter;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Conn;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

public class TenLinkFilter extends ConnFilter {

	@Override
	public boolean  isValidLink(int linkPid,int linkDir,Conn conn)
	{
		return !spLinkSet.contains(linkPid);
	}
	
	public void AddLink(int linkpid)
	{
		spLinkSet.add(linkpid);
	}

	@Override
	public void clear() {
		this.setReady(false);
		spLinkSet.clear();
		
	}

	public int getCount(){
		return spLinkSet.size();
	}
	@Override
	public String getFilterDesc()
	{
		return "10级路";
	}
	private IntOpenHashSet spLinkSet = new IntOpenHashSet();
}
