/*
 * Holds one gdb data model: a Map of themes, an optional KdbModel and an optional road-name proxy,
 * and builds each theme on first request. The constructor creates the Map and stores this model in
 * the Map's config, so code holding only the Map can reach the model. Each theme getter locks on
 * its theme-name constant, returns the theme already in the Map under that name, or else creates
 * one, links it to this model and the Map, runs initial(), and adds it to the Map only when
 * initial() succeeds. clear() empties the proxy, if any, and the Map.
 */
package com.qualatra.navicop.common.model.gdb;

import com.qualatra.navicop.common.mapcontext.Map;
import com.qualatra.navicop.common.mapcontext.Theme;
import com.qualatra.navicop.common.model.NavModel;
import com.qualatra.navicop.common.model.gdb.ad.AdTheme;
import com.qualatra.navicop.common.model.gdb.combined.CombinedTheme;
import com.qualatra.navicop.common.model.gdb.lc.LcTheme;
import com.qualatra.navicop.common.model.gdb.lu.LuTheme;
import com.qualatra.navicop.common.model.gdb.road.RdNameProxy;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;
import com.qualatra.navicop.common.model.gdb.zone.ZnTheme;
import com.qualatra.navicop.common.model.kdb.KdbModel;

/**
 * gdb文件模型
 */
public class GdbModel extends NavModel {
	/*
	 * 相关KDB数据模型
	 */
	private KdbModel kdbModel = null;

	/*
	 * gdb数据模型
	 */
	private Map gdbMap = null;
	
	/*
	 * 道路名辅助结构
	 */
	private RdNameProxy rdNameProxy = null;
	
	/**
	 * 专题名
	 */
	public static final String RD_THEME = "RD_THEME";
	/**
	 * Each name is the key used with gdbMap.getTheme and addTheme, and the getters below also lock
	 * on the matching constant.
	 */
	public static final String RW_THEME = "RW_THEME";
	public static final String AD_THEME = "AD_THEME";
	public static final String ZONE_THEME = "ZONE_THEME";
	public static final String LU_THEME = "LU_THEME";
	public static final String LC_THEME = "LC_THEME";
	public static final String CMG_THEME = "CMG_THEME";
	public static final String POI_THEME = "POI_THEME";
	public static final String ANN_THEME = "ANN_THEME";
	public static final String POINTADDRESS_THEME = "PADR_THEME";
	public static final String PT_THEME="PT_THEME";
	public static final String COMBINED_THEME = "COMBINED_THEME";
	
	public GdbModel()
	{
		gdbMap = new Map();
		// Stored under the key "GdbModel", so code that has only the Map can look up the owning
		// model.
		gdbMap.getModelConfig().put("GdbModel", this);
	}

	/**
	 * 设置道路名称辅助结构
	 * @param rdNameProxy 
	 */
	public void setRdNameProxy(RdNameProxy rdNameProxy) {
		this.rdNameProxy = rdNameProxy;
	}
	/**
	 * 功能描述: 获取道路名称辅助结构
	 */
	public RdNameProxy getRdNameProxy() {
	
		return rdNameProxy;
	}
	/**
	 * 功能描述: 获取道路专题
	 */
	public RoadTheme getRoadTheme() {

		// String literals are interned, so this lock is shared by every GdbModel instance in the
		// JVM, not per model; it stops two threads from both building and adding a road theme,
		// while other themes use their own locks.
		synchronized (RD_THEME) {
			Theme te = this.gdbMap.getTheme(RD_THEME);
			if (te != null) {
				return (RoadTheme) te;
			}
			RoadTheme rdTheme = new RoadTheme(RD_THEME);
			rdTheme.setModel(this);
			rdTheme.setMap(this.gdbMap);
			// On failure null is returned and nothing is added, so the next call tries to build
			// the theme again; the other getters behave the same way.
			if (!rdTheme.initial()) {
				return null;
			}
			this.gdbMap.addTheme(rdTheme);
			return rdTheme;
		}
	}
	/**
	 * 功能描述: 获取行政区划信息数据专题
	 */
	public AdTheme getAdTheme() {

		synchronized (AD_THEME) {
			Theme te = this.gdbMap.getTheme(AD_THEME);
			if (te != null) {
				return (AdTheme) te;
			}
			AdTheme theme = new AdTheme(AD_THEME);
			theme.setModel(this);
			theme.setMap(this.gdbMap);
			if (!theme.initial()) {
				return null;
			}
			this.gdbMap.addTheme(theme);
			return theme;
		}
	}
	/**
	 * 功能描述: 获取城市信息数据专题
	 */
	public ZnTheme getZnTheme() {

		synchronized (ZONE_THEME) {
			Theme te = this.gdbMap.getTheme(ZONE_THEME);
			if (te != null) {
				return (ZnTheme) te;
			}
			ZnTheme theme = new ZnTheme(ZONE_THEME);
			theme.setModel(this);
			theme.setMap(this.gdbMap);
			if (!theme.initial()) {
				return null;
			}
			this.gdbMap.addTheme(theme);
			return theme;
		}
	}
	/**
	 * 功能描述: 获取土地利用信息专题
	 */
	public LuTheme getLuTheme() {
		synchronized (LU_THEME) {
			Theme te = this.gdbMap.getTheme(LU_THEME);
			if (te != null) {
				return (LuTheme) te;
			}
			LuTheme theme = new LuTheme(LU_THEME);
			theme.setModel(this);
			theme.setMap(this.gdbMap);
			if (!theme.initial()) {
				return null;
			}
			this.gdbMap.addTheme(theme);
			return theme;
		}
	}

	/**
	 * 功能描述: 获取实景信息数据专题
	 */
	public LcTheme getLcTheme() {
		synchronized (LC_THEME) {
			Theme te = this.gdbMap.getTheme(LC_THEME);
			if (te != null) {
				return (LcTheme) te;
			}
			LcTheme theme = new LcTheme(LC_THEME);
			theme.setModel(this);
			theme.setMap(this.gdbMap);
			if (!theme.initial()) {
				return null;
			}
			this.gdbMap.addTheme(theme);
			return theme;
		}
	}

	/**
	 * 功能描述: 获取KDB结构模型
	 */
	public KdbModel getKdbModel() {
	
		return kdbModel;
	}

	/**
	 * 功能描述: 设置KDB结构模型
	 */
	public void setKdbModel(KdbModel kdbModel) {
		this.kdbModel = kdbModel;
	}
	
	/**
	 * 功能描述: 清除数据
	 */
	@Override
	public void clear()
	{
		// The proxy stays null until setRdNameProxy is called, so it is cleared only when set;
		// kdbModel is not touched.
		if(this.rdNameProxy != null)
			this.rdNameProxy.clear();
		this.gdbMap.clear();
	}

	/**
	 * 功能描述: 获取复合模型数据专题
	 */
	public CombinedTheme getCombinedTheme()
	{
		synchronized (COMBINED_THEME) {
			Theme te = this.gdbMap.getTheme(COMBINED_THEME);
			if (te != null) {
				return (CombinedTheme) te;
			}
			CombinedTheme cTheme = new CombinedTheme(COMBINED_THEME);
			cTheme.setModel(this);
			cTheme.setMap(this.gdbMap);
			if (!cTheme.initial()) {
				return null;
			}
			this.gdbMap.addTheme(cTheme);
			return cTheme;
		}
	}
}
