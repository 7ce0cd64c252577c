/*
 * Keeps elements in an ordered list that allows duplicates and positional access, unlike the
 * id-keyed Layer. add appends, put replaces an existing slot and remove deletes the first equal
 * occurrence. clear calls clear on each element before emptying the list.
 */
package com.qualatra.navicop.common.mapcontext;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;

/**
 * 序列图层
 * 
 */
public class SequenceLayer<T extends IElement> extends LayerBase<T> {
	protected ObjectArrayList<T> elements = new ObjectArrayList<T>();

	public SequenceLayer(String name)
	{
		setName(name);
	}
	
	/**
	 * 获取图层元素迭代器
	 * 
	 * @return 元素迭代器
	 */
	public ObjectListIterator<T> iterator()
	{
		return this.elements.iterator();
	}
	
	/**
	 * 将元素设置到指定索引
	 * 
	 * @param index 索引位置
	 * @param element 元素
	 */
	public void put(final int index, T element) {
		// The index must already exist, from 0 to getCount()-1. set does not grow the list, so
		// putting at index 3 in a two-element list throws IndexOutOfBoundsException.
		elements.set(index, element);
	}

	/**
	 * 根据索引获取元素
	 * @param index 索引位置
	 * @return 元素
	 */
	public T get(int index) {
		return elements.get(index);
	}
	
	@Override
	public void remove(T e) {
		elements.remove(e);
	}

	/**
	 * 删除元素列表
	 * @param elemList 要从图层删除的元素列表
	 */
	@Override
	public void removeElements(ObjectArrayList<T> elemList)
	{
		if(elemList == null)
		{
			return;
		}
		for(ObjectListIterator<T> iterator = elemList.iterator();iterator.hasNext();)
		{
			// Each entry removes one matching occurrence, so an element held twice in the layer
			// must appear twice in elemList to be fully removed.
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
		if(elemList == null)
		{
			return;
		}
		
		for(ObjectListIterator<T> iterator = elemList.iterator();iterator.hasNext();)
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
		for(ObjectListIterator<T> iterator = this.elements.iterator();iterator.hasNext();)
		{
			iterator.next().clear();
		}

		this.elements.clear();
	}

	@Override
	public int getCount()
	{
		return this.elements.size();
	}
	
	@Override
	public void add(T e) 
	{
		this.elements.add(e);	
	}
	
	/**
	 * 是否包含e
	 * @param e 地图元素
	 * @return 是否包含
	 */
	public boolean contains(T e)
	{
		// Linear scan with equals, so the cost grows with the element count.
		for(ObjectListIterator<T> iterator = iterator();iterator.hasNext();)
		{
			T t = iterator.next();
			if(t.equals(e))
			{
				return true;
			}
		}
		return false;
	}
}
