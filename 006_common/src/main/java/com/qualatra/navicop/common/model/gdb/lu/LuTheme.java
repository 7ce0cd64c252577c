/*
 * Land-use theme that builds node, link and face layers, in that order, from one mapping whose
 * source name comes from the model config. Each later load takes the layer before it: links are
 * loaded from nodes and faces from links, so the order cannot change.
 */
package com.qualatra.navicop.common.model.gdb.lu;

import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.NavModelTheme;

import org.apache.log4j.Logger;

/**
 * @ClassName: LuTheme
 * @Description: 土地利用模型主题类，包含点线面三个图层
 */
public class LuTheme extends NavModelTheme {

	protected Logger loger = Logger.getLogger(LuTheme.class);
	
	private static final String LU_FACE_LAYER = "LU_FACE";
	private static final String LU_LINK_LAYER = "LU_LINK";
	private static final String LU_NODE_LAYER = "LU_NODE";
	
	public LuTheme() {
		super();
	}
	
	public LuTheme(String themeName) {
		super(themeName);
	}
	
	public Layer getNodeLayer() {
		return getLayer(LU_NODE_LAYER);
	}
	
	public Layer getLinkLayer() {
		return getLayer(LU_LINK_LAYER);
	}
	
	public Layer getFaceLayer() {
		return getLayer(LU_FACE_LAYER);
	}

	@Override
	public boolean initial() {
		loger.info("开始加载土地利用数据");
		LuThemeMapping mapping = new LuThemeMapping();
		mapping.setSourceName(this.getModel().getModelConfig()
				.getValue("sourceName"));

		// NODE图层
		Layer nodeLayer = new Layer(LU_NODE_LAYER);
		nodeLayer.setMap(this.getMap());
		// If any load fails, initial returns false at once, but layers already added stay in the
		// theme; for example, a failed link load leaves the node layer added.
		if (!mapping.loadNodeLayer(nodeLayer)) {
			return false;
		}
		addLayer(nodeLayer);

		// LINK图层
		Layer linkLayer = new Layer(LU_LINK_LAYER);
		linkLayer.setMap(this.getMap());
		if (!mapping.loadLinkLayer(linkLayer,nodeLayer)) {
			return false;
		}
		addLayer(linkLayer);
		
		// FACE图层
		Layer faceLayer = new Layer(LU_FACE_LAYER);
		faceLayer.setMap(this.getMap());
		if (!mapping.loadFaceLayer(faceLayer,linkLayer)) {
			return false;
		}
		addLayer(faceLayer);
		
		loger.info("結束加载土地利用数据");
		return true;
	}
	
}
