/*
 * Lazily builds and caches the grade-separation crossing layer. initial loads nothing. On the
 * first call, getGscLayer creates the layer and has CombinedThemeMapping fill it against the road
 * theme's link layer. It then adds the layer, so later calls get it from getLayer.
 */
package com.qualatra.navicop.common.model.gdb.combined;

import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.NavModelTheme;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import org.apache.log4j.Logger;

public class CombinedTheme extends NavModelTheme {
	protected Logger logger = Logger.getLogger(RoadTheme.class);

	private static final String RD_GSC_LAYER = "RD_GSC";

	private static final String RD_SAME_NODE_LAYER = "RD_SAME_NODE";

	private static final String RD_SAME_LINK_LAYER = "RD_SAME_LINK";
	
	private CombinedThemeMapping loader = new CombinedThemeMapping();

	public CombinedTheme() {
		super();
	}

	public CombinedTheme(String id) {
		super(id);

	}

	@Override
	public boolean initial() {
		return true;
	}

	/**
	 * 获得立交数据层
	 * 
	 * @return Layer
	 */
	public Layer<RdGscElement> getGscLayer(RoadTheme roadTheme) {
		// The lock is one interned constant, so loads from every instance run one at a time, and a
		// waiting caller then finds the added layer.
		synchronized (RD_GSC_LAYER) {
			// 如果没有加载
			Layer<RdGscElement> gscLayer = getLayer(RD_GSC_LAYER);
			if (gscLayer == null) {
				// 加载立交数据
				gscLayer = new Layer<RdGscElement>(RD_GSC_LAYER);
				gscLayer.setMap(getMap());

				// 取道路layer对象
				Layer<RdLinkElement> linkLayer = roadTheme.getLinkLayer();
				if (linkLayer == null) {
					logger.info("没有道路Link数据");
				}

				logger.info("加载立交数据开始");
				// 加载立交数据
				loader.setSourceName(getModel().getModelConfig().getValue(
						"sourceName"));
				// A failed load, including one caused by a null link layer, returns null and
				// leaves the layer unadded, so the next call retries the whole load.
				if (!loader.loadGscData(gscLayer, linkLayer)) {
					return null;
				}

				// 添加立交layer
				addLayer(gscLayer);
			}

			return gscLayer;
		}
	}
}
