/*
 * Holds one process-wide registry of maps keyed by map name, created eagerly and reached through
 * getInstance. addMap refuses null maps and names already present, so the first map registered
 * under a name is the one kept.
 */
package com.qualatra.navicop.common.mapcontext;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

/**
 * 地图上下文
 * 
 */
public class MapContext
{
	private static MapContext glbMapContext = new MapContext();
	
	private Object2ObjectOpenHashMap<String, Map> maps = new Object2ObjectOpenHashMap<String, Map>();

	private MapContext()
	{

	}
	
	/**
	 * 取全局唯一的地图上下文
	 * 
	 * @return 全局唯一的地图上下文
	 */
	public static MapContext getInstance()
	{
		return glbMapContext;
	}
	
	/**
	 * 取特定的地图
	 * 
	 * @param mapName 地图名
	 * @return 特定的地图
	 */
	public Map getMap(String mapName)
	{
		// A null name returns null without consulting the registry.
		if(mapName == null)
		{
			return null;
		}
		return this.maps.get(mapName);
	}

	/**
	 * 添加地图
	 * 
	 * @param map 地图
	 * @return 地图是否添加成功
	 */
	public boolean addMap(Map map)
	{
		if (map == null)
		{
			return false;
		}

		String name = map.getName();
		if (this.maps.containsKey(name))
		{
			return false;
		}
		this.maps.put(name, map);
		return true;
	}
}
