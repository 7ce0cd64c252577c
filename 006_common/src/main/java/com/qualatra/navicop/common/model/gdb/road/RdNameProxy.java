/*
 * Holds a replaceable list of road names and offers static set operations on name sets:
 * intersection, difference and equality. setNameList stores the caller's list by reference, so
 * clear empties that same list in place and the caller sees it emptied too. The static methods
 * test membership with contains on hash sets, so their results depend on how RdName defines equals
 * and hashCode.
 */
package com.qualatra.navicop.common.model.gdb.road;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

public class RdNameProxy{

	private ObjectArrayList<RdName> rdNameList = null;
	
	public void clear(){
		if(this.rdNameList != null){
			this.rdNameList.clear();
		}
	}
	
	public void setNameList(ObjectArrayList<RdName> rdNameList){
		this.rdNameList = rdNameList;
	}
	
	public ObjectArrayList<RdName> getNameList(){
		return this.rdNameList;
	}
	
	/**
	 * Returns null, not an empty set, when either input is null or empty. Otherwise it returns a
	 * new set of the names in a that b also contains. For example, {x,y} and {y,z} give {y}.
	 */
	public static ObjectOpenHashSet<RdName> intersect(ObjectOpenHashSet<RdName> a, ObjectOpenHashSet<RdName> b){
		if (a==null||a.size()==0||b==null||b.size()==0){
			return null;
		}
		ObjectOpenHashSet<RdName> sameNames = new ObjectOpenHashSet<RdName>();

		// 这里只支持 单方向 搜索
		ObjectIterator <RdName> iter = a.iterator();
		RdName name = null;
		while (iter.hasNext()) {
			name = iter.next();
			if (b.contains(name)) {
				sameNames.add(name);
			}			
		}
		
		return sameNames;
	}
	
	/**
	 * Null or empty a gives null. Null or empty b returns a itself rather than a copy, so later
	 * writes to the result also change a. Otherwise it builds a new set. For example, {x,y} minus
	 * {y,z} gives {x}.
	 */
	public static ObjectOpenHashSet<RdName> minus(ObjectOpenHashSet<RdName> a, ObjectOpenHashSet<RdName> b){
		if (a==null||a.size()==0){
			return null;
		}
		if (b==null||b.size()==0){
			return a;
		}
		ObjectOpenHashSet<RdName> minusNames = new ObjectOpenHashSet<RdName>();

		// 从a中剔除 和b 中相同的名称
		ObjectIterator <RdName> iter = a.iterator();
		RdName name = null;
		while (iter.hasNext()) {
			name = iter.next();
			if (!b.contains(name)) {
				minusNames.add(name);
			}			
		}
		return minusNames;		
	}
	
	/**
	 * Two nulls count as equal and a single null does not. Matching sizes plus every member of a
	 * being found in b prove the sets are equal, because sets hold no duplicates.
	 */
	public static boolean equal(ObjectOpenHashSet<RdName> a, ObjectOpenHashSet<RdName> b){
		if(a==null&&b==null){
			return true;
		}
		
		if((b==null&&a!=null)||(b!=null&&a==null)){
			return false;
		}
		
		if(b.size()!=a.size()){
			return false;
		}
		
		ObjectIterator <RdName> iter = a.iterator();
		RdName name = null;
		while (iter.hasNext()) {
			name = iter.next();
			if (!b.contains(name)) {
				return false;
			}			
		}
		
		return true;	
	}
}
