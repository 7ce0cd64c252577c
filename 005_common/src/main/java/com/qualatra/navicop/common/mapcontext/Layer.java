/*
 * Holds elements in a hash set and looks them up by id: a per-thread probe element is given the
 * wanted id, and the set is asked for its stored equal. getElements and remove(long) reuse that
 * probe, so lookups allocate nothing and threads never share it. clear calls clear on every
 * element before emptying the set.
 */
package com.qualatra.navicop.common.mapcontext;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongListIterator;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

/**
 * 按id查找的图层元素集合，元素的 hashcode和equals应只与id相关
 * 
 */
public class Layer<T extends ElementWithID> extends LayerBase<T>
{
	private ObjectOpenHashSet<T> elements = new ObjectOpenHashSet<T>();
	/**
	 * One probe per thread, and each lookup overwrites its id before use, so its previous value
	 * never matters.
	 */
	private static final ThreadLocal<ElementWithID> present = new ThreadLocal<ElementWithID>()
	{
		protected ElementWithID initialValue()
		{
			return new ElementWithID();
		}
	};
	
	public Layer()
	{
		
	}
	
	public Layer(String name)
	{
		setName(name);
	}
	
	/**
	 * 根据元素id获取元素
	 * @param elementId 元素id
	 * @return 元素，不存在时为null
	 */
	public T getByElementId(long elementId)
	{
		ElementWithID e = present.get();
		e.setId(elementId);
		// Returns the stored element equal to the probe, for example the element with id 42 when
		// elementId is 42, or null when none matches.
		return this.elements.get(e);
	}
	
	/**
	 * 获取元素列表
	 * 
	 * @param fidList 元素
	 * @return 元素信息
	 */
	public ObjectArrayList<T> getElements(LongArrayList fidList)
	{
		LongListIterator iter = fidList.iterator();
		ObjectArrayList<T> elementList = new ObjectArrayList<T>();
		while (iter.hasNext())
		{
			// Missing ids add null entries, so the result has the same size and order as fidList.
			elementList.add(this.getByElementId(((Long) iter.next())));
		}
		
		return elementList;
	}
	
	/**
	 * 根据元素id删除元素
	 * @param id 元素id
	 */
	public void remove(long id)
	{
		ElementWithID e = present.get();
		e.setId(id);
		elements.remove(e);
	}

	@Override
	public int getCount()
	{
		return elements.size();
	}

	@Override
	public void add(T e)
	{
		// An element equal to one already present is not added, so the first one stays.
		elements.add(e);
	}

	public ObjectIterator<T> iterator()
	{
		return elements.iterator();
	}


	@Override
	public void remove(T e) 
	{
		elements.remove(e);
	}

	/**
	 * 删除元素列表
	 * @param elemList 要从图层删除的元素列表
	 */
	@Override
	public void removeElements(ObjectArrayList<T> elemList)
	{
		if (elemList == null)
		{
			return;
		}
		for (ObjectListIterator<T> iterator = elemList.iterator(); iterator.hasNext();)
		{
			this.elements.remove(iterator.next());
		}
	}

	/**
	 * 添加元素列表的集合
	 * 
	 * @param elemList 添加元素列表
	 */
	@Override
	public void addElements(ObjectArrayList<T> elemList)
	{
		if (elemList == null)
		{
			return;
		}
		
		for (ObjectListIterator<T> iterator = elemList.iterator(); iterator.hasNext();)
		{
			this.elements.add(iterator.next());
		}
	}

	/**
	 * 清除图层元素
	 */
	@Override
	public void clear()
	{
		ObjectIterator<T> iter = this.elements.iterator();
		while (iter.hasNext())
		{
			((ElementWithID) iter.next()).clear();
		}

		this.elements.clear();
	}
}
