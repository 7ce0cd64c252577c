/*
 * Serves road-network data as layers of a theme: initial() eagerly loads the node and link layers,
 * and every other layer or chain sequence is built on its first request and then cached in the
 * theme. Each lazy getter follows the same steps under a lock on its name constant: look the layer
 * up, and if absent create it, bind it to the theme's map, pass it with the node and link layers
 * to the shared RoadThemeMapping loader, and register it only when loading succeeds. Some layers
 * are built from others, so those getters call further getters first. U-turn chains are found by
 * scanning links with form 35 and running a depth-first PathSearcher search from each chain start.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.graph.DetailLaneRoadChain;
import com.qualatra.navicop.common.graph.ImiClosedRing;
import com.qualatra.navicop.common.graph.ImiRingAchiever;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.graph.TiyouChainExtracter;
import com.qualatra.navicop.common.graph.TiyouRoadChain;
import com.qualatra.navicop.common.graph.TizuoChainExtracter;
import com.qualatra.navicop.common.graph.TizuoRoadChain;
import com.qualatra.navicop.common.graph.UturnChainFilter;
import com.qualatra.navicop.common.graph.UturnRoadChain;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.mapcontext.SequenceLayer;
import com.qualatra.navicop.common.model.gdb.GdbModel;
import com.qualatra.navicop.common.model.gdb.NavModelTheme;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.LinkedList;

import org.apache.log4j.Logger;

public class RoadTheme extends NavModelTheme {
	/**
	 * Instance logger; records load progress and, in getUturnChain, the start node and link of
	 * every search.
	 */
	protected Logger loger = Logger.getLogger(RoadTheme.class); 
	  private static final String RD_NODE_LAYER = "RD_NODE";
	  private static final String RD_LINK_LAYER = "RD_LINK";
	  private static final String RD_CROSS_LAYER = "RD_CROSS";
	  private static final String RD_BRANCH_LAYER = "RD_BRANCH";
	  private static final String RD_TOLLGATE_LAYER = "RD_TOLLGATE";
	  private static final String RD_RESTRICTION_LAYER = "RD_RESTRICTION_LAYER";
	  private static final String RD_ROAD_LAYER = "RD_ROAD_LAYER";
	  private static final String RD_INTER_LAYER = "RD_INTER_LAYER";
	  private static final String RD_OBJECT_LAYER = "RD_OBJECT_LAYER";
	  private static final String RD_LANECONNE_LAYER = "RD_LANECONNE_LAYER";
	  private static final String RD_LANE_LAYER = "RD_LANE_LAYER";
	  private static final String RD_LANETOPO_LAYER = "RD_LANETOPO_LAYER";
	  private static final String RD_GATE_LAYER = "RD_GATE_LAYER";
	  private static final String RD_WARNINGINFO_LAYER = "RD_WARNINGINFO_LAYER";
	  private static final String RD_DIRECTROUTE_LAYER = "RD_DIRECTROUTE_LAYER";
	  private static final String RD_VOICEGUIDE_LAYER = "RD_VOICEGUIDE_LAYER";
	  
	  /**
	   * One loader serves every layer of this theme; initial() gives it the source name from the
	   * model config before any other loading happens.
	   */
	  private RoadThemeMapping loader = new RoadThemeMapping();

	  private static final String UTURN_ROAD_CHAIN = "UTURN_ROAD_CHAIN" ;
	  private static final String IMIRING = "IMI_CLOSED_RING" ;
	  private static final String TIYOU_ROAD_CHAIN = "TIYOU_ROAD_CHAIN" ;
	  private static final String TIZUO_ROAD_CHAIN = "TIZUO_ROAD_CHAIN" ;
	  
	  public RoadTheme()
	  {
	  }
	  
	public RoadTheme(String name)
	{
		super(name);
	}

	/**
	 * Not lazy: returns whatever initial() registered, so it is null until initial() has
	 * succeeded.
	 */
	public Layer<RdNodeElement> getNodeLayer()
	{
		return this.getLayer("RD_NODE");
	}

	public Layer<RdLinkElement> getLinkLayer()
	{
		return this.getLayer("RD_LINK");
	}
	
	/**
	 * The lock is the layer-name constant, so concurrent first calls build the cross layer once
	 * and later callers get the cached layer.
	 */
	public Layer<RdCrossElement> getCrossLayer()
	{
		synchronized(RD_CROSS_LAYER){
			
			Layer<RdCrossElement> crossLayer = this.getLayer("RD_CROSS");
			if(crossLayer == null){
				crossLayer = new Layer<RdCrossElement>("RD_CROSS");
				crossLayer.setMap(this.getMap());
				
				Layer<RdNodeElement> nodeLayer = this.getNodeLayer();
				Layer<RdLinkElement> linkLayer = this.getLinkLayer();
				// On failure the new layer is dropped without being registered, so null is
				// returned and the next call retries the whole load.
				if(!loader.loadRdCross(crossLayer,linkLayer, nodeLayer)){
					return null;
				}
				
				this.addLayer(crossLayer);
			}
			return crossLayer;
		}
		
	}
	
	public Layer<RdBranchElement> getBranchLayer()
	{
		// Same build-once pattern as the cross layer, keyed by its own constant so different
		// layers can load in parallel.
		synchronized(RD_BRANCH_LAYER){
			Layer<RdBranchElement> branchLayer = this.getLayer("RD_BRANCH");
			if(branchLayer==null)
			{
				branchLayer = new Layer<RdBranchElement>("RD_BRANCH");
				branchLayer.setMap(this.getMap());
				Layer<RdNodeElement> nodeLayer = this.getNodeLayer();
				Layer<RdLinkElement> linkLayer = this.getLinkLayer();
				if(!loader.loadBranchData(branchLayer,linkLayer, nodeLayer))
				{
					return null;
				}
				this.addLayer(branchLayer);
			}
			return branchLayer;
		}
	}
	
	public Layer<RdTollgateElement> getTollgateLayer()
	{
		synchronized(RD_TOLLGATE_LAYER)
		{
			// Lookup name "RD_TOLLGATE" matches the constructor name below, which keeps the cache
			// hit working on later calls.
			Layer<RdTollgateElement> tollgateLalyer = this.getLayer("RD_TOLLGATE");
			if(tollgateLalyer==null)
			{
				tollgateLalyer = new Layer<RdTollgateElement>("RD_TOLLGATE");
				tollgateLalyer.setMap(this.getMap());
				Layer<RdNodeElement> nodeLayer = this.getNodeLayer();
				Layer<RdLinkElement> linkLayer = this.getLinkLayer();
				if(!loader.loadTollgateData(tollgateLalyer,linkLayer,nodeLayer))
				{
					return null;
				}
				this.addLayer(tollgateLalyer);
			}
			return tollgateLalyer;
		}
	}
	
	public Layer<RdRestrictionElement> getRestrictionLayer(){
		synchronized(RD_RESTRICTION_LAYER)
		{
			// This layer is registered and looked up under the constant's full value, not a short
			// name like the node and link layers.
			Layer<RdRestrictionElement> restrictionLayer=this.getLayer("RD_RESTRICTION_LAYER");
			if(restrictionLayer==null)
			{
				restrictionLayer = new Layer<RdRestrictionElement>("RD_RESTRICTION_LAYER");
				restrictionLayer.setMap(this.getMap());
				Layer<RdNodeElement>nodeLayer=this.getNodeLayer();
				Layer<RdLinkElement>linkLayer=this.getLinkLayer();
				if(!loader.loadRestrictionData(restrictionLayer, linkLayer, nodeLayer))
				{
					return null;
				}
				this.addLayer(restrictionLayer);
			}
			return restrictionLayer;
		}
	}
	
	@Override
	public boolean initial() {
		loger.info("加载道路link,node数据开始");
		loader.setSourceName(this.getModel().getModelConfig().getValue("sourceName"));
		// Nodes are loaded and registered first because link loading is given the node layer.
		Layer<RdNodeElement> nodeLayer = new Layer<RdNodeElement>(RD_NODE_LAYER);
		nodeLayer.setMap(this.getMap());
		if(!loader.loadNodeData(nodeLayer))
		{
			return false;
		}
		addLayer(nodeLayer);
		
		Layer<RdLinkElement>linkLayer = new Layer<RdLinkElement>(RD_LINK_LAYER);
		linkLayer.setMap(this.getMap());
		
		// The link loader needs the owning GdbModel, so the theme must belong to a GdbModel rather
		// than another NavModel type.
		GdbModel gdbModel=(GdbModel)this.getModel();
		if (gdbModel == null)
		{
			loger.error("道路图层初始化失败: 获取道路Theme所在GdbModel对象失败");
		    return false;
		    }
		// If this fails the node layer stays registered while no link layer exists, so
		// getLinkLayer() keeps returning null.
		if(!loader.loadLinkData(linkLayer,nodeLayer, gdbModel))
		{
			return false;
		}
		addLayer(linkLayer);
		loger.info("加载道路link,node数据完成");
		return true;
	}
	
	/**
	 * Unlike the layer getters, the sequence is registered even if the scan found nothing, for
	 * example when no link layer is loaded.
	 */
	public SequenceLayer<UturnRoadChain> getUturnLayer(){
		synchronized(UTURN_ROAD_CHAIN)
		{
		SequenceLayer<UturnRoadChain> UturnRoadChains = getSequenceLayer(UTURN_ROAD_CHAIN);
		
		if(UturnRoadChains == null){
			loger.info("获取调头口路链开始");
			UturnRoadChains = new SequenceLayer<UturnRoadChain>(UTURN_ROAD_CHAIN);
			// Fills the fresh sequence in place before it is published, so other callers never see
			// a half-built result while the lock is held.
			getUturnRoadChain(UturnRoadChains);
			addSequenceLayer(UturnRoadChains);
			loger.info("获取调头口路链结束");
		}
		return UturnRoadChains;
		}
	}
	
	/*详细车道路链搜寻*/
	public SequenceLayer<DetailLaneRoadChain> getDetailLaneChain(SearchFilter filter)
	{
		loger.info("获取详细车道路链开始");
		RoadThemeChainMapping chainLoader = new RoadThemeChainMapping();
		SequenceLayer<DetailLaneRoadChain> laneChains = new SequenceLayer<DetailLaneRoadChain>("DETAILLANECHAIN");
		Layer<RdLinkElement>linkLayer = this.getLinkLayer();
		chainLoader.loadLaneChain(linkLayer, filter, laneChains);
		loger.info("获取详细车道路链结束");
		return laneChains;
	}
	
	
	/**
	 * Appends chains to the given sequence; links without form 35 are skipped, and a link whose
	 * two end nodes each join at most one form-35 link becomes a one-link chain on its own.
	 */
	public void getUturnRoadChain(SequenceLayer<UturnRoadChain> UturnRoadChains){
		
		
		Layer<RdLinkElement> linkLayer = getLinkLayer();
		
		if(linkLayer == null)
		{
			loger.info("无法获取调头口路链:道路link未加载");
			return ;
		}
		ObjectIterator<RdLinkElement> linkIter = linkLayer.iterator();
		while(linkIter.hasNext()){
			
			RdLinkElement link = linkIter.next();
			if(link.getId()==1146640193)
			{
				loger.info(link.getId());
			}
			
			RdNodeElement snode = null;
			if(!link.hasForm(35))
				continue;
		//判断link为单link
		//判断link的起点和终点是否是回头路
			ObjectOpenHashSet<RdLinkElement> sjointLinks = link.getStartNode().getJointLinks();
			ObjectIterator<RdLinkElement> sjointLinksIter = sjointLinks.iterator();
			boolean isS = true;
			int vcouts = 0;
			// Counts the form-35 links joined at the start node; a count above one means this end
			// touches another form-35 link.
			while(sjointLinksIter.hasNext()){
				RdLinkElement inLink = sjointLinksIter.next();
				if(inLink.hasForm(35)){
					vcouts++;
				}
			}
			if(vcouts>1){
				isS = false;
			}
			
			sjointLinks = link.getEndNode().getJointLinks();
			sjointLinksIter = sjointLinks.iterator();
			boolean isE = true;
			vcouts = 0;
			while(sjointLinksIter.hasNext()){
				RdLinkElement inLink = sjointLinksIter.next();
				if(inLink.hasForm(35)){
					vcouts++;
				}
			}
			if(vcouts>1){
				isE = false;
			}
			// Example: start node joins one form-35 link and end node joins one, so isS and isE
			// are true and the link is added as a single-link chain without any search.
			if(isS && isE){
				UturnRoadChain chains = new UturnRoadChain();
				ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
				LinkedList<RdLinkElement> links = new LinkedList<RdLinkElement>();
				links.add(link);
				RoadChain chainSingle = new RoadChain(links);
				chainList.add(chainSingle);
				chains.setRoadChains(chainList);
				UturnRoadChains.add(chains);
				continue;
			}
			// Only the case where both ends touch other form-35 links is skipped here; such a link
			// lies inside a chain and is reached by a search from that chain's start.
			if(!isS || !isE){
				if(!isS && !isE)
					continue;
			}
	//判断link的方向性
			if(link.getDirect() == 2 || link.getDirect() == 3){
				
				RdNodeElement eNode = null;
				if(link.getDirect() == 2){
					snode = link.getStartNode();
					eNode = link.getEndNode();
				}else{
					snode = link.getEndNode();
					eNode = link.getStartNode();
				}
				// If any link that enters snode has form 35, this link continues an earlier chain,
				// so no search starts from it.
				ObjectOpenHashSet<RdLinkElement> inLinks = PathSearcher.getLinkOfEntryLinks(snode, link);
				ObjectIterator<RdLinkElement> inLinkIter = inLinks.iterator();
				boolean isStartLink = true;
				while(inLinkIter.hasNext()){
					
					RdLinkElement inLink = inLinkIter.next();
					if(inLink.hasForm(35)){
						isStartLink = false;
						break;
					}
				}
				if(isStartLink){
					UturnRoadChain chain = new UturnRoadChain();
					// The search continues from eNode, the far end of the link in its direction,
					// so the chain begins with this link.
					chain.setRoadChains(getUturnChain(null, eNode, link) );
					UturnRoadChains.add(chain);
				}
			}else{
				
				// Any other direction value: both ends are tested as possible chain starts,
				// searching from the opposite node each time.
				snode = link.getStartNode();
				
				ObjectOpenHashSet<RdLinkElement> inLinks = PathSearcher.getLinkOfEntryLinks(snode, link);
				ObjectIterator<RdLinkElement> inLinkIter = inLinks.iterator();
				boolean isStartLink = true;
				while(inLinkIter.hasNext()){
					
					RdLinkElement inLink = inLinkIter.next();
					if(inLink.hasForm(35)){
						isStartLink = false;
						break;
					}
				}
				if(isStartLink){
					UturnRoadChain chain = new UturnRoadChain();
					chain.setRoadChains(getUturnChain(null, link.getEndNode(), link) );
					UturnRoadChains.add(chain);
				}
				
				snode = link.getEndNode();
				
				// Second test with the end node as the entry side; the search then runs toward the
				// start node.
				ObjectOpenHashSet<RdLinkElement> eInLinks = PathSearcher.getLinkOfEntryLinks(snode, link);
				ObjectIterator<RdLinkElement> eInLinkIter = eInLinks.iterator();
				boolean eIsStartLink = true;
				while(eInLinkIter.hasNext()){
					
					RdLinkElement inLink = eInLinkIter.next();
					if(inLink.hasForm(35)){
						eIsStartLink = false;
						break;
					}
				}
				if(eIsStartLink){
					UturnRoadChain chain = new UturnRoadChain();
					chain.setRoadChains(getUturnChain(null, link.getStartNode(), link) );
					// The contains check keeps a chain found from the other end from being added
					// twice; it relies on UturnRoadChain equality.
					if(!UturnRoadChains.contains(chain))
					UturnRoadChains.add(chain);
				}
			}
		}
	}
	
	/**
	 * Returns every chain the depth-first search collects from sLink through sNode; the U-turn
	 * filter always runs first and the given filter, which may be null, is linked after it.
	 */
	public ObjectArrayList<RoadChain> getUturnChain(SearchFilter filter,RdNodeElement sNode,RdLinkElement sLink){
		
		UturnChainFilter uturnChainFliter = new UturnChainFilter();
		uturnChainFliter.setNext(filter);
		
		PathSearcher searcher = new PathSearcher();
		searcher.registerFilter(uturnChainFliter);
		
		ObjectArrayList<RoadChain> chainList = new ObjectArrayList<RoadChain>();
		loger.info("node"+sNode.getId()+",link"+sLink.getId());
		searcher.deepthFirstSearch(sLink, sNode, chainList);
		
		return chainList;
	}
	
	/**
	 * 获取道路数据图层
	 * @return 道路图层
	 */
	public Layer<RdRoadElement> getRoadLayer()
	{
		// Built from the link layer alone; the node layer is not passed to this loader.
		synchronized(RD_ROAD_LAYER)
		{
			Layer<RdRoadElement> roadLayer = this.getLayer(RD_ROAD_LAYER);
			if(roadLayer==null)
			{
				roadLayer = new Layer<RdRoadElement>(RD_ROAD_LAYER);
				roadLayer.setMap(this.getMap());
				Layer<RdLinkElement> linkLayer = this.getLinkLayer();
				if(!loader.loadRoadData(roadLayer, linkLayer))
				{
					return null;
				}
				this.addLayer(roadLayer);
			}
			
			return roadLayer;
		}
	}
	
	/**
	 * 获取交叉口数据图层
	 * 
	 * @return
	 */
	public Layer<RdInterElement> getInterLayer()
	{
		// Needs both links and nodes; the object layer depends on this layer.
		synchronized(RD_INTER_LAYER)
		{
			Layer<RdInterElement> interLayer = this.getLayer(RD_INTER_LAYER);
			if(interLayer==null)
			{
				interLayer = new Layer<RdInterElement>(RD_INTER_LAYER);
				interLayer.setMap(this.getMap());
				Layer<RdLinkElement> linkLayer = this.getLinkLayer();
				Layer<RdNodeElement> nodeLayer = this.getNodeLayer();
				if(!loader.loadInterData(interLayer,linkLayer,nodeLayer))
				{
					return null;
				}
				this.addLayer(interLayer);
			}
			
			return interLayer;
		}
	}
	
	/**
	 * 获取高速立交图层 
	 * @return
	 */
	public Layer<RdObjectElement> getObjectLayer()
	{
		// While this lock is held, getInterLayer and getRoadLayer take their own locks, so
		// building objects may also build those two layers first.
		synchronized(RD_OBJECT_LAYER)
		{
			Layer<RdObjectElement> objectLayer = this.getLayer(RD_OBJECT_LAYER);
			if(objectLayer==null)
			{
				objectLayer = new Layer<RdObjectElement>(RD_OBJECT_LAYER);
				objectLayer.setMap(this.getMap());
				Layer<RdLinkElement> linkLayer = this.getLinkLayer();
				Layer<RdInterElement> interLayer = this.getInterLayer();
				Layer<RdRoadElement> roadLayer = this.getRoadLayer();
				if(!loader.loadObjectData(roadLayer,interLayer, objectLayer,linkLayer))
				{
					return null;
				}
				this.addLayer(objectLayer);
			}
			return objectLayer;
		}
	}
	
	/**
	 * 获取IMI-closedRing数据
	 * 
	 * @return
	 */
	public SequenceLayer<ImiClosedRing> getImiRingLayer()
	{
		// Built by ImiRingAchiever from the link layer; the ring sequence is registered whatever
		// the extraction produced and no map is bound to it.
		synchronized(IMIRING){
			SequenceLayer<ImiClosedRing> imiClosedRings = getSequenceLayer(IMIRING);
			if(imiClosedRings == null){
				imiClosedRings = new SequenceLayer<ImiClosedRing>(IMIRING);
				Layer<RdLinkElement>linkLayer = this.getLinkLayer();
				ImiRingAchiever.getImiRingData(imiClosedRings, linkLayer);
				addSequenceLayer(imiClosedRings);
			}
			return imiClosedRings;
		}
	}
	
	
	/**
	 * 获取车道连接信息
	 * @return
	 */
	public Layer<RdLaneConneElement> getRdLaneConneLayer()
	{
		// Lane connections are loaded from the link and node layers and cached on success.
		synchronized(RD_LANECONNE_LAYER)
		{
			Layer<RdLaneConneElement> rdLaneConneLayer = this.getLayer(RD_LANECONNE_LAYER);
			
			if(rdLaneConneLayer==null)
			{
				rdLaneConneLayer = new Layer<RdLaneConneElement>(RD_LANECONNE_LAYER);
				rdLaneConneLayer.setMap(this.getMap());
				Layer<RdLinkElement>linkLayer = this.getLinkLayer();
				Layer<RdNodeElement>nodeLayer = this.getNodeLayer();
				if(!loader.loadRdLaneConneData(rdLaneConneLayer,linkLayer,nodeLayer))
					return null;
				this.addLayer(rdLaneConneLayer);
			}
			
			return rdLaneConneLayer;
		}
	}
	
	/**
	 * 获取语音引导信息
	 * @return
	 */
	public Layer<RdVoiceguideElement> getRdVoiceguideLayer(){
		// Voice guidance loads from links and nodes; a failed load returns null and leaves nothing
		// cached.
		synchronized(RD_VOICEGUIDE_LAYER)
		{
			Layer<RdVoiceguideElement> rdVoiceguideLayer = this.getLayer(RD_VOICEGUIDE_LAYER);
			if(rdVoiceguideLayer==null){
				rdVoiceguideLayer = new Layer<RdVoiceguideElement>(RD_VOICEGUIDE_LAYER);
				rdVoiceguideLayer.setMap(this.getMap());
				Layer<RdLinkElement>linkLayer = getLinkLayer();
				Layer<RdNodeElement>nodeLayer = this.getNodeLayer();
				if(!loader.loadRdVoiceguideData(rdVoiceguideLayer,linkLayer, nodeLayer))
				{
					return null;
				}
				this.addLayer(rdVoiceguideLayer);
			}
			return rdVoiceguideLayer;
		}
	}
	/**
	 * 获取车道信息
	 * @return
	 */
	public Layer<RdLaneElement> getRdLaneLayer()
	{
		// The lane layer is built from links only; the lane topology layer depends on it.
		synchronized(RD_LANE_LAYER)
		{
		Layer<RdLaneElement> rdLaneLayer = this.getLayer(RD_LANE_LAYER);
		
		if(rdLaneLayer==null)
		{
			rdLaneLayer = new Layer<RdLaneElement>(RD_LANE_LAYER);
			rdLaneLayer.setMap(this.getMap());
			Layer<RdLinkElement>linkLayer = this.getLinkLayer();
			if(!loader.loadLaneData(rdLaneLayer,linkLayer))
				return null;
			this.addLayer(rdLaneLayer);
		}
		
		return rdLaneLayer;
		}
	}
	
	/**
	 * 获取车道连接拓扑关系
	 * @return
	 */
	public Layer<RdLaneTopoElement> getRdLaneTopoLayer(){
		// Lanes are built first through getRdLaneLayer, taking its lock inside this one, because
		// the topology loader needs the lane layer.
		synchronized(RD_LANETOPO_LAYER)
		{
			Layer<RdLaneTopoElement> rdLaneTopoLayer = this.getLayer(RD_LANETOPO_LAYER);
			if(rdLaneTopoLayer==null)
			{
				rdLaneTopoLayer = new Layer<RdLaneTopoElement>(RD_LANETOPO_LAYER);
				rdLaneTopoLayer.setMap(this.getMap());
				Layer<RdLinkElement>linkLayer = this.getLinkLayer();
				Layer<RdLaneElement>laneLayer = this.getRdLaneLayer();
				Layer<RdNodeElement>nodeLayer = this.getNodeLayer();
				if(!loader.loadLaneTopoData(rdLaneTopoLayer,laneLayer, linkLayer, nodeLayer))
					return null;
				this.addLayer(rdLaneTopoLayer);
			}
			return rdLaneTopoLayer;
		}
	}
	
	/**
	 * 获取RDGate信息
	 * @return
	 */
	public Layer<RdGateElement> getRdGateLayer()
	{
		// Gates load from links and nodes and follow the same retry-on-failure rule as the other
		// layers.
		synchronized(RD_GATE_LAYER)
		{
			Layer<RdGateElement> rdGateLayer = this.getLayer(RD_GATE_LAYER);
			if(rdGateLayer==null)
			{
				rdGateLayer = new Layer<RdGateElement>(RD_GATE_LAYER);
				rdGateLayer.setMap(this.getMap());
				Layer<RdLinkElement>linkLayer = this.getLinkLayer();
				Layer<RdNodeElement>nodeLayer = this.getNodeLayer();
				if(!loader.loadGateData(rdGateLayer, linkLayer, nodeLayer))
					return null;
				this.addLayer(rdGateLayer);
			}
			return rdGateLayer;
		}
	}
	
	/**
	 * 获取rdWaringInfo数据
	 * @return
	 */
	public Layer<RdWarningInfoElement> getRdWaringInfoLayer(){
		// Warning info loads through loadWarinInfo with links and nodes.
		synchronized(RD_WARNINGINFO_LAYER)
		{
			Layer<RdWarningInfoElement> warningInfoLayer = this.getLayer(RD_WARNINGINFO_LAYER);
			if(warningInfoLayer==null)
			{
				warningInfoLayer = new Layer<RdWarningInfoElement>(RD_WARNINGINFO_LAYER);
				warningInfoLayer.setMap(this.getMap());
				Layer<RdLinkElement>linkLayer = this.getLinkLayer();
				Layer<RdNodeElement>nodeLayer = this.getNodeLayer();
				if(!loader.loadWarinInfo(warningInfoLayer, linkLayer, nodeLayer))
					return null;
				this.addLayer(warningInfoLayer);
			}
			return warningInfoLayer;
		}
	}
	
	/**
	 * 获得直行路径
	 * @return
	 */
	public Layer<RdDirectRouteElement> getRdDirectRouteLayer()
	{
		// Direct routes load from links and nodes; null is returned without caching when the load
		// fails.
		synchronized(RD_DIRECTROUTE_LAYER)
		{
			Layer<RdDirectRouteElement> rdDirectRouteLayer = this.getLayer(RD_DIRECTROUTE_LAYER);
			
			if(rdDirectRouteLayer==null)
			{
				rdDirectRouteLayer = new Layer<RdDirectRouteElement>(RD_DIRECTROUTE_LAYER);
				rdDirectRouteLayer.setMap(this.getMap());
				Layer<RdLinkElement>linkLayer = this.getLinkLayer();
				Layer<RdNodeElement>nodeLayer = this.getNodeLayer();
				if(!loader.loadDirectRoute(rdDirectRouteLayer, linkLayer, nodeLayer))
				{
					return null;
				}
				this.addLayer(rdDirectRouteLayer);
			}
			return rdDirectRouteLayer;
		}
	}
	
	  /**
	   * Uses raw types, so the returned sequence holds whatever TiyouChainExtracter adds; it is
	   * cached even when empty.
	   */
	  public SequenceLayer<TiyouRoadChain> getTiyouLayer()
	  {
	    synchronized (TIYOU_ROAD_CHAIN)
	    {
	      SequenceLayer tiyouRoadChains = getSequenceLayer(TIYOU_ROAD_CHAIN);
	      if (tiyouRoadChains == null)
	      {
	        tiyouRoadChains = new SequenceLayer(TIYOU_ROAD_CHAIN);
	        Layer linkLayer = getLinkLayer();
	        TiyouChainExtracter extracter = new TiyouChainExtracter();
	        extracter.getTiyouRoadChain(tiyouRoadChains, linkLayer);
	        addSequenceLayer(tiyouRoadChains);
	      }
	      return tiyouRoadChains;
	    }
	  }

	  /**
	   * Mirrors getTiyouLayer with TizuoChainExtracter: built once from the link layer and then
	   * cached.
	   */
	  public SequenceLayer<TizuoRoadChain> getTizuoTopic()
	  {
	    synchronized (TIZUO_ROAD_CHAIN)
	    {
	      SequenceLayer tizuoRoadChains = getSequenceLayer(TIZUO_ROAD_CHAIN);
	      if (tizuoRoadChains == null)
	      {
	        tizuoRoadChains = new SequenceLayer(TIZUO_ROAD_CHAIN);
	        Layer linkLayer = getLinkLayer();
	        TizuoChainExtracter tizuoExtracter = new TizuoChainExtracter();
	        tizuoExtracter.getTizuoRoadChain(tizuoRoadChains,linkLayer);
	        addSequenceLayer(tizuoRoadChains);
	      }
	      return tizuoRoadChains;
	    }
	  }
}
