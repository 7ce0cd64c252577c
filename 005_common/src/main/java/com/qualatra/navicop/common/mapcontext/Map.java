package com.qualatra.navicop.common.mapcontext;

import com.qualatra.navicop.common.config.ConfigCache;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

/**
 * 地图对象，管理地图的所有图层或主题图层
 * 
 */
public class Map
{
	/**
	 * Themes, plain layers and sequence layers share one namespace, where each name holds one
	 * layer of any kind.
	 */
	private Object2ObjectOpenHashMap<String, ILayer> layers = new Object2ObjectOpenHashMap<String, ILayer>();
	
	private String name = "";

	private ConfigCache mapConfig = new ConfigCache();
	
	public Map()
	{
		
	}

	/**
	 * 设置地图名字
	 * 
	 * @param name 地图名
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * 取地图名字
	 * 
	 * @return 地图名
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * 获取地图配置信息
	 * 
	 * @return 配置信息
	 */
	public ConfigCache getModelConfig()
	{
		return mapConfig;
	}
	
	/**
	 * 获取主题图层
	 * 
	 * @param themeName 主题名
	 * @return 地图主题
	 */
	public Theme getTheme(String themeName)
	{
		// Returns null both when the name is absent and when the name belongs to a layer of
		// another kind.
		ILayer comp = layers.get(themeName);
		if(comp == null)
		{
			return null;
		}
		if(!(comp instanceof Theme))
		{
			return null;
		}
		return (Theme)comp;
	}

	/**
	 * 添加主题图层
	 * 
	 * @param te 地图主题
	 * @return 是否添加成功
	 */
	public boolean addTheme(Theme te)
	{
		return put(te);
	}
	
	/**
	 * 取未分主题的图层
	 * 
	 * @param layerName 图层名
	 * @return 图层
	 */
	public Layer<?> getLayer(String layerName)
	{
		ILayer comp = layers.get(layerName);
		if(comp == null)
		{
			return null;
		}
		if(!(comp instanceof Layer))
		{
			return null;
		}
		return (Layer<?>)comp;
	}

	/**
	 * 添加图层
	 * 
	 * @param lyr 图层
	 * @return 是否添加成功
	 */
	public boolean addLayer(Layer<?> lyr)
	{
		return put(lyr);
	}
	
	/**
	 * 添加序列图层
	 * 
	 * @param lyr 序列图层
	 * @return 是否添加成功
	 */
	public boolean addSequenceLayer(SequenceLayer<?> lyr)
	{
		return put(lyr);
	}

	/**
	 * 取序列图层
	 * 
	 * @param layerName 图层名
	 * @return 序列图层
	 */
	public SequenceLayer<?> getSequenceLayer(String layerName)
	{
		// Unlike getTheme and getLayer, this goes through get, so a null or empty name returns
		// null before any lookup.
		ILayer comp = get(layerName);
		if(comp == null)
		{
			return null;
		}
		if(!(comp instanceof SequenceLayer))
		{
			return null;
		}
		return (SequenceLayer<?>)comp;
	}
	
	/**
	 * 添加图层
	 * 
	 * @param lyr 图层
	 * @return 图层是否添加成功
	 */
	public boolean put(ILayer lyr)
	{
		if(lyr == null)
		{
			return false;
		}
		String name = lyr.getName();
		if((name == null)||(name.isEmpty()) )
		{
			return false;
		}
		
		// The map is attached before storing. A layer already stored under the same name is
		// replaced without being cleared or detached.
		lyr.setMap(this);
		
		layers.put(name, lyr);
		return true;
	}
	
	/**
	 * 根据图层名获取图层
	 * 
	 * @param name 图层名
	 * @return 图层
	 */
	public ILayer get(String name)
	{
		if((name == null)||(name.isEmpty()) )
		{
			return null;
		}
		return layers.get(name);
	}
	
	/**
	 * 删除图层
	 * 
	 * @param name 图层名
	 * @return 删除的图层
	 */
	public ILayer remove(String name)
	{
		// The removed layer is returned uncleared and still refers to this map.
		ILayer comp = layers.get(name);
		if(comp == null)
		{
			return null;
		}
		
		layers.remove(name);
		return comp;
	}
	
	/**
	 * 清除地图数据
	 */
	public void clear()
	{
		// Every layer is cleared before the map forgets it; for a Theme this also clears its
		// nested layers.
		for(ObjectIterator<Object2ObjectMap.Entry<String,ILayer>> iter = layers.object2ObjectEntrySet().iterator();iter.hasNext();)
		{
			iter.next().getValue().clear();
		}
		layers.clear();
	}
}
