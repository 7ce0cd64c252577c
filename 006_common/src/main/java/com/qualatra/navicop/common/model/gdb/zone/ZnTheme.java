/*
 * Holds the zone node, link and face layers under fixed names and builds them in initial().
 * Loading runs nodes, then links, then faces, because links are wired to node elements from the
 * node layer and faces to link elements from the link layer. All three loads share one
 * ZnThemeMapping, whose source name comes from the model configuration.
 */
package com.qualatra.navicop.common.model.gdb.zone;

import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.NavModelTheme;

import org.apache.log4j.Logger;

public class ZnTheme extends NavModelTheme {
	
	protected Logger loger = Logger.getLogger(ZnTheme.class);
	
	//成果库面LAYER名称
	private final static String ZN_FACE_LAYER = "ZN_FACE";
	
	//成果土地利用线LAYER名称
	private final static String ZN_LINK_LAYER = "ZN_LINK";
	
	//成果土地利用点LAYER名称
	private final static String ZN_NODE_LAYER = "ZN_NODE";
	
	public ZnTheme() {
		super();
	}
	
	public ZnTheme(String name) {
		super(name);
	}
	
	public Layer getNodeLayer() {
		return getLayer(ZN_NODE_LAYER);
	}
	
	public Layer getLinkLayer() {
		return getLayer(ZN_LINK_LAYER);
	}
	
	public Layer getFaceLayer() {
		return getLayer(ZN_FACE_LAYER);
	}
	
	@Override
	public boolean initial() {
		loger.info("开始加载土地利用数据");
		ZnThemeMapping loader = new ZnThemeMapping();
		loader.setSourceName(getModel().getModelConfig().getValue("sourceName"));
		//加载点
		Layer nodeLayer = new Layer(ZN_NODE_LAYER);
		nodeLayer.setMap(getMap());
		// A failed load returns false at once. Layers already added stay in the theme, and the
		// remaining ones are not loaded.
		if (!loader.loadNodeLayer(nodeLayer)) {
			return false;
		}
		addLayer(nodeLayer);
		
		//加载线
		Layer linkLayer = new Layer(ZN_LINK_LAYER);
		linkLayer.setMap(getMap());
		if (!loader.loadLinkLayer(linkLayer, nodeLayer)) {
			return false;
		}
		addLayer(linkLayer);
		
		//加载面
		Layer faceLayer = new Layer(ZN_FACE_LAYER);
		faceLayer.setMap(getMap());
		if (!loader.loadFaceLayer(faceLayer, linkLayer)) {
			return false;
		}
		addLayer(faceLayer);
		loger.info("結束加载土地利用数据");
		return true;
	}
}
