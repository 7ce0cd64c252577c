/*
 * Read access to link-to-link traffic limits: whether a link takes part in one, and maps from each
 * limit route to an int value.
 */
package com.qualatra.navicop.check.gdb.conn.filter;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

public interface L2LTrafficLimitOpt {

	public abstract boolean isL2LTrafficLimitLink(int linkPid);
	
	public abstract Object2IntOpenHashMap<IntArrayList> getLocateL2LConstraint(int inLinkPid,int outLinkPid);
	
	public abstract Object2IntOpenHashMap<IntArrayList> getConstraint(int linkPid);
	
	
}
