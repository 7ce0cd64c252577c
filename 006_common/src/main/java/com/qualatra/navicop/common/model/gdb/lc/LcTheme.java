/*
 * Land-cover theme that loads its node, link and face layers from the configured source in initial
 * and then serves them by name.
 */
package com.qualatra.navicop.common.model.gdb.lc;

import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.NavModelTheme;

import org.apache.log4j.Logger;

public class LcTheme extends NavModelTheme {
	protected Logger loger = Logger.getLogger(LcTheme.class);
	private static final String LC_FACE_LAYER = "LC_FACE";

	private static final String LC_LINK_LAYER = "LC_LINK";

	private static final String LC_NODE_LAYER = "LC_NODE";

	public LcTheme() {
		super();
	}

	public LcTheme(String id) {
		super(id);

	}

	/**
	 * Each getter looks up the same name constant initial registers under, so it sees its layer
	 * only after initial has added it.
	 */
	public Layer getNodeLayer() {
		return getLayer(LC_NODE_LAYER);

	}

	public Layer getLinkLayer() {

		return getLayer(LC_LINK_LAYER);
	}

	public Layer getFaceLayer() {
		return getLayer(LC_FACE_LAYER);
	}

	@Override
	public boolean initial() {
		loger.info("开始加载土地覆盖数据");

		LcThemeMapping loader = new LcThemeMapping();
		loader.setSourceName(getModel().getModelConfig().getValue(
				"sourceName"));

		// 节点
		Layer nodeLayer = new Layer(
				LC_NODE_LAYER);
		nodeLayer.setMap(getMap());
		// Layers load in order because links are built against the node layer and faces against
		// the link layer; the first failure returns false, leaving the layers added before it in
		// place.
		if (!loader.loadNodeLayer(nodeLayer)) {
			return false;
		}
		addLayer(nodeLayer);

		// 线
		Layer linkLayer = new Layer(
				LC_LINK_LAYER);
		linkLayer.setMap(getMap());
		if (!loader.loadLinkLayer(linkLayer,
				nodeLayer)) {
			return false;
		}
		addLayer(linkLayer);

		// 面
		Layer faceLayer = new Layer(
				LC_FACE_LAYER);
		faceLayer.setMap(getMap());
		if (!loader.loadFaceLayer(faceLayer,
				linkLayer)) {
			return false;
		}
		addLayer(faceLayer);

		loger.info("結束加载土地覆盖数据");

		return true;
	}

}
