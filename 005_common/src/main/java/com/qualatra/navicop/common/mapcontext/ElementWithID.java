package com.qualatra.navicop.common.mapcontext;

/**
 * 带id的地图元素，hashcode和equals只与id相关
 * 
 */
public class ElementWithID extends ElementBase
{
	/**
	 * Every element starts with id 0, so elements never given an id all equal one another and
	 * share one hash bucket.
	 */
	private long id = 0;

	public ElementWithID()
	{
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	@Override
	public int hashCode()
	{
		// Hashes only the id, matching equals, so elements from different subclasses with the same
		// id collide as intended.
		return Long.hashCode(id);
	}

	/**
	 * Any two elements with the same id are equal, whatever their classes, so a bare probe finds
	 * a stored element of a subclass.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof ElementWithID))
		{
			return false;
		}
		return id == ((ElementWithID) obj).id;
	}
}
