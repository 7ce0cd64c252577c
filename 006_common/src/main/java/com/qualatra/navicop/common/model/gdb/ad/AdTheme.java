/*
 * An administrative-division theme that builds and registers three named layers, AD_NODE, AD_LINK
 * and AD_FACE, by driving an AdThemeMapping loader. The typed getters return each layer by looking
 * it up under its fixed name.
 */
package com.qualatra.navicop.common.model.gdb.ad;

import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.NavModelTheme;

import org.apache.log4j.Logger;

/**
 * 行政区划专题
 * 
 */
public class AdTheme extends NavModelTheme
{
	protected Logger		loger				= Logger.getLogger( AdTheme.class );

	/**
	 * 行政区划面图层
	 */
	private final static String	AD_FACE_LAYER	= "AD_FACE";

	/**
	 * 行政区划线图层
	 */
	private final static String	AD_LINK_LAYER	= "AD_LINK";

	/**
	 * 行政区划点图层
	 */
	private final static String	AD_NODE_LAYER	= "AD_NODE";

	public AdTheme()
	{
	}

	public AdTheme( final String themeName )
	{
		super( themeName );
	}

	public Layer<AdNodeElement> getNodeLayer()
	{
		return getLayer( AdTheme.AD_NODE_LAYER );
	}

	public Layer<AdLinkElement> getLinkLayer()
	{
		return getLayer( AdTheme.AD_LINK_LAYER );
	}

	public Layer<AdFaceElement> getFaceLayer()
	{
		return getLayer( AdTheme.AD_FACE_LAYER );
	}

	/**
	 * Loads nodes, then links, then faces, because the link loader resolves its end nodes from the
	 * node layer and the face loader resolves its topology links from the link layer. Each layer
	 * is bound to this theme's map and added only after it loads. On the first failure the method
	 * returns false, and any layers already added stay registered.
	 */
	@Override
	public boolean initial()
	{
		this.loger.info( "开始加载行政区划数据" );

		final AdThemeMapping loader = new AdThemeMapping();
		loader.setSourceName( getModel().getModelConfig().getValue( "sourceName" ) );

		final Layer<AdNodeElement> nodeLayer = new Layer<AdNodeElement>( AdTheme.AD_NODE_LAYER );
		nodeLayer.setMap( getMap() );
		if ( !loader.loadNodeLayer( nodeLayer ) )
		{
			return false;
		}
		addLayer( nodeLayer );

		final Layer<AdLinkElement> linkLayer = new Layer<AdLinkElement>( AdTheme.AD_LINK_LAYER );
		linkLayer.setMap( getMap() );
		if ( !loader.loadLinkLayer( linkLayer, nodeLayer ) )
		{
			return false;
		}
		addLayer( linkLayer );

		final Layer<AdFaceElement> faceLayer = new Layer<AdFaceElement>( AdTheme.AD_FACE_LAYER );
		faceLayer.setMap( getMap() );
		if ( !loader.loadFaceLayer( faceLayer, linkLayer ) )
		{
			return false;
		}
		addLayer( faceLayer );

		this.loger.info( "結束加载行政区划数据" );
		return true;
	}

}
