package com.qualatra.navicop.common.config;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

/**
 * 配置信息缓存
 * 
 */
public class ConfigCache
{
	private Object2ObjectOpenHashMap<String, Object> values = new Object2ObjectOpenHashMap<String, Object>();

	public void put(String key, Object value)
	{
		values.put(key, value);
	}

	/**
	 * Returns the stored value as text, or null when the key is absent.
	 */
	public String getValue(String key)
	{
		Object value = values.get(key);
		// Values are stored as objects and returned through toString. A key stored with a null
		// value reads the same as an absent key.
		return value == null ? null : value.toString();
	}
}
