package com.qualatra.navicop.common.mapcontext;

/**
 * 图层接口
 * 
 */
public interface ILayer {
	
	/**
	 * 设置图层名称
	 * 
	 * @param name 图层名称
	 * 
	 */
	public void setName(String name);
	
	/**
	 * 获取图层名称
	 * 
	 * @return 图层名称
	 */
	public String getName();
	
	/**
	 * 获取地图上下文
	 * 
	 * @return 地图上下文
	 */
	public Map getMap();
	
	/**
	 * 设置地图上下文
	 * @param map 地图对象
	 */
	public void setMap(Map map);
	
	/**
     * 清除数据
     * 
     */
    public void clear();
}
