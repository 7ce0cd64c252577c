package com.qualatra.navicop.common.model.gdb.rw;

import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.NavModelTheme;

import org.apache.log4j.Logger;

/**
 * Loads the railway node and link layers into the theme in initial and returns them by fixed layer
 * names. Nodes are loaded first because the link loader is given the node layer. A failed load
 * returns false before its layer is added.
 */
public class RwTheme extends NavModelTheme{
	protected Logger loger = Logger.getLogger(RwTheme.class);
	private static final String RW_NODE_LAYER = "RW_NODE";
	private static final String RW_LINK_LAYER = "RW_LINK";
	public RwTheme(){
		super();
	}
	public RwTheme(String name) {
		super(name);
	}
	/**
	 * Returns whatever getLayer finds under this name, which initial adds after a successful node
	 * load.
	 */
	public Layer<RwNodeElement> getNodeLayer(){
		return getLayer(RW_NODE_LAYER);
	}
	public Layer<RwLinkElement> getLinkLayer(){
		return getLayer(RW_LINK_LAYER);
	}
	@Override
	public boolean initial() {
		loger.info("加载铁路数据开始");
		RwThemeMapping loader = new RwThemeMapping();
		// The data source name is taken from the model configuration key sourceName.
		loader.setSourceName(getModel().getModelConfig().getValue("sourceName"));
		Layer<RwNodeElement> nodeLayer = new Layer<RwNodeElement>(RW_NODE_LAYER);
		nodeLayer.setMap(getMap());
		if (!loader.loadNodeData(nodeLayer)) return false;
		addLayer(nodeLayer);
		Layer<RwLinkElement> linkLayer = new Layer<RwLinkElement>(RW_LINK_LAYER);
		linkLayer.setMap(getMap());
		if (!loader.loadLinkData(linkLayer,nodeLayer)) return false;
		addLayer(linkLayer);
		loger.info("加载铁路数据完成");
		return true;
	}

}
