/*
 * Excludes links by pid: isValidLink returns false for any pid added through AddLink and true
 * otherwise, ignoring direction and conn; clear empties the set and calls setReady(false).
 */
package com.qualatra.navicop.check.gdb.conn.filter;

import com.qualatra.navicop.check.gdb.conn.arithmetic.Conn;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

public class WalkingLinkFilter extends ConnFilter {
    @Override
    public boolean isValidLink(int linkPid,int linkDir,Conn conn)
    {
        if(spLinkSet.contains(linkPid)){
            return false;
        }
        return true;
    }
    public void AddLink(int linkpid)
    {
        spLinkSet.add(linkpid);
    }
    @Override
    public void clear()
    {
        setReady(false);
        spLinkSet.clear();
    }
    public int getCount()
    {
        return spLinkSet.size();
    }
    @Override
    public String getFilterDesc()
    {
        return "步行街,10级路";
    }

    /**
     * Duplicate pids collapse, so getCount reports distinct links added.
     */
    private IntOpenHashSet spLinkSet = new IntOpenHashSet();
}
