package com.qualatra.navicop.common.mapcontext;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

/**
 * 主题图层
 * 
 */
public class Theme implements ILayer
{
	private String name = "";
	
	private Map map = null;
	
	/**
	 * Nested layers are keyed by name. Unlike Map.put, add never calls setMap, so nested layers
	 * are not attached to a map.
	 */
	private Object2ObjectOpenHashMap<String, ILayer> layers = new Object2ObjectOpenHashMap<String, ILayer>();

	public Theme()
	{
	}
	
	public Theme(String name)
	{
		setName(name);
	}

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
	 * 添加图层
	 * 
	 * @param lyr 图层
	 * @return 图层是否添加成功
	 */
	public boolean addLayer(Layer<?> lyr)
	{
		return add(lyr);
	}

	/**
	 * 从主题中获取图层
	 * 
	 * @param LayerName 图层名
	 * @return 图层
	 */
	@SuppressWarnings("unchecked")
	public <T extends ElementWithID> Layer<T> getLayer(String LayerName)
	{
		ILayer lyr = get(LayerName);
		if(lyr == null)
		{
			return null;
		}
		if(!(lyr instanceof Layer))
		{
			return null;
		}
		return (Layer<T>)lyr;
	}
	
	/**
	 * 添加序列图层
	 * 
	 * @param lyr 序列图层
	 * @return 是否添加成功
	 */
	public boolean addSequenceLayer(SequenceLayer<?> lyr)
	{
		return add(lyr);
	}

	/**
	 * 取主题中指定的序列图层
	 * 
	 * @param LayerName 图层名称
	 * @return 序列图层
	 */
	@SuppressWarnings("unchecked")
	public <T extends IElement> SequenceLayer<T> getSequenceLayer(String LayerName)
	{
		ILayer lyr = get(LayerName);
		if(lyr == null)
		{
			return null;
		}
		if(!(lyr instanceof SequenceLayer))
		{
			return null;
		}
		return (SequenceLayer<T>)lyr;
	}
	
	/**
	 * 根据图层名获取图层
	 * 
	 * @param name 图层名
	 * @return 图层
	 */
	public ILayer get(String name)
	{
		return layers.get(name);
	}
	
	/**
	 * 添加图层
	 * 
	 * @param lyr 图层
	 * @return 图层是否添加成功
	 */
	public boolean add(ILayer lyr)
	{
		// A null layer throws NullPointerException here, whereas Map.put returns false for it.
		String name = lyr.getName();
		if((name == null)||(name.isEmpty()) )
		{
			return false;
		}
		
		// Any existing layer under this name blocks the add.
		if(get(name) != null)
		{
			return false;
		}
		
		layers.put(name, lyr);
		return true;
	}

	/**
	 * 擦除主题
	 */
	@Override
	public void clear()
	{
		// Clears each nested layer before dropping the whole table.
		for(ObjectIterator<Object2ObjectMap.Entry<String,ILayer>> iter = layers.object2ObjectEntrySet().iterator();iter.hasNext();)
		{
			iter.next().getValue().clear();
		}
		layers.clear();
	}
}
