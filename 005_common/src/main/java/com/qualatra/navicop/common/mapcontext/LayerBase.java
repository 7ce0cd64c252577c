/*
 * Base for named layers of elements of type T. It holds a name, empty by default, and a reference
 * to the owning map, while subclasses supply counting and the adding or removing of single
 * elements or lists.
 */
package com.qualatra.navicop.common.mapcontext;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

/**
 * 图层基类
 * 
 */
public abstract class LayerBase<T extends IElement> implements ILayer
{
	private String name = "";

	/**
	 * Stays null until setMap attaches the layer to a map.
	 */
	private Map map = null;

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public Map getMap()
	{
		return map;
	}

	@Override
	public void setMap(Map map)
	{
		this.map = map;
	}

	/**
	 * 元素个数
	 */
	public abstract int getCount();

	public abstract void add(T e);

	public abstract void remove(T e);

	public abstract void removeElements(ObjectArrayList<T> elemList);

	public abstract void addElements(ObjectArrayList<T> elemList);
}
