package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.common.graph.ImiClosedRing;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.mapcontext.SequenceLayer;
import com.qualatra.navicop.common.model.gdb.road.RdInterElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;
import com.qualatra.navicop.common.util.Pair;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Iterator;

/**
 * 规则说明：检查CRF-A-II属性link没做成CRFI。
 * 逻辑说明：1)根据Imi环图查询出MLink上带II关系的link2)查询link IMI属性为“II”的link
 *         3)对步骤1结果求差集，若不在此范围内，输出错误
 */
public class IIlinkCrfiRule28044 extends GdbBussiRule{

	public boolean runCheck() {		
		logger.info("检查任务"+taskName+"---"+ruleId+"检查规则(CRF-A-link为II属性未做CRFI)执行开始");		
		/*
		 * 1. 取得道路专题层
		 */
		RoadTheme roadTheme = (RoadTheme)gdbModel.getRoadTheme();			
		if(roadTheme == null){
			logger.error("获取道路专题层失败");
			return false;
		}						
		/*
		 * 2. 取得所需图层
		 */
		roadTheme.getInterLayer();	//RD_INTER	
		Layer<RdLinkElement> linklayer = (Layer<RdLinkElement>)roadTheme.getLinkLayer();	
		/*
		 * 5. IMI属性为“II”的link
		 * 6.  差集
		 */
		ObjectIterator<RdLinkElement> linkIter = linklayer.iterator();
		// The set is built before the loop, so the ring search runs once per check rather than
		// once per link.
		ObjectOpenHashSet<RdLinkElement> iilinks = getIIlinkWithSingleM(roadTheme);
		//遍历link图层数据判断是否满足未做II的条件
		while(linkIter.hasNext()) {
			RdLinkElement link = linkIter.next();
			// Candidates are only links with IMI code 1 that have no RD_INTER relation; every
			// other link is skipped before any set lookup.
			if(link.getImiCode()!=1)continue;
			if(link.getRelatedElementCount(RdInterElement.class)!=0)continue;
			// A link that checkFulu accepts is never reported, even when it is missing from the
			// ring set.
			if(checkFulu(link))continue;
			//4.  CRF-A-II属性link
			//5.  IMI属性为“II”的link
			if(iilinks.contains(link))continue;					
			//6.  差集
			String ruleDesc = "属性为II的link，应做成CRFI";
			ErrorItem item = new ErrorItem(taskName,ruleId,ruleDesc);
			item.addPartObject("RD_LINK", link.getId());
			//记录结果
			if (!dbOutput.AddException(item)) {
				logger.error(ruleId + "结果输出失败, in IIlinkCrfiRule28044: "
						+ dbOutput.getErrorMessage());
			}
		}
		// Single commit after the loop: a failed AddException only logs and the scan goes on, but
		// a failed commit makes the rule return false.
		if (!dbOutput.commit()) {
			logger.error(ruleId + "结果输出失败, "
					+ dbOutput.getErrorMessage());
		    return false;
		}		
		logger.info("检查任务"+taskName+"---"+ruleId+"检查规则(CRF-A-link为II属性未做CRFI)结束");
		return true;
	}
		
	//判断link是否只有一端连接形态为34的link
	public boolean checkFulu(RdLinkElement IILink){
		ObjectOpenHashSet<RdLinkElement> slinks = IILink.getStartNode().getJointLinks();
		ObjectOpenHashSet<RdLinkElement> elinks = IILink.getEndNode().getJointLinks();
		int scount = 0;
		ObjectIterator<RdLinkElement> siter = slinks.iterator();
		while(siter.hasNext()) {
			RdLinkElement jlink = siter.next();
			if (jlink.equals(IILink)) continue;
			if(jlink.hasForm(34)) scount++;
		}
		int ecount = 0;
		ObjectIterator<RdLinkElement> eiter = elinks.iterator();
		while(eiter.hasNext()) {
			RdLinkElement jlink = eiter.next();
			if (jlink.equals(IILink)) continue;
			if(jlink.hasForm(34)) ecount++;
		}
		if ((scount==0&&ecount!=0)||(ecount==0&&scount!=0)) return true;
		return false;
	}
	
	//从IMI环图中收集II link
	public ObjectOpenHashSet<RdLinkElement> getIIlinkWithSingleM(RoadTheme roadTheme){
		SequenceLayer<ImiClosedRing> rings = roadTheme.getImiRingLayer();
		Object2ObjectOpenHashMap<RdLinkElement,ImiClosedRing> ringMap = new Object2ObjectOpenHashMap<RdLinkElement,ImiClosedRing>();
		ObjectOpenHashSet<RdLinkElement> iilinks = new ObjectOpenHashSet<RdLinkElement>();
		ObjectListIterator<ImiClosedRing> ringIter = rings.iterator();
		while(ringIter.hasNext()){
			//保存M link和环的对应关系
			ImiClosedRing ring = ringIter.next();
			// The rings are cached in the model and keep the flags an earlier rule (28020) set.
			ring.setHasChecked(false);
			RdLinkElement mlink = ring.getMlink();
			ringMap.put(mlink, ring);
		}
		//保存环的集合
		ObjectOpenHashSet<ImiClosedRing> closedRings = new ObjectOpenHashSet<ImiClosedRing>();	
		ObjectListIterator<ImiClosedRing> checkIter = rings.iterator();
		while(checkIter.hasNext()){
			ImiClosedRing ring = checkIter.next();
			// The seed ring is flagged before the search, and flagged rings are skipped, so the
			// same ring never seeds a second search.
			if(ring.getHasChecked())continue;
			
			closedRings.add(ring);
			ring.setHasChecked(true);
			
			Pair<ObjectOpenHashSet<ImiClosedRing>,Integer> pari = new Pair<ObjectOpenHashSet<ImiClosedRing>,Integer>();
			pari.setFirst(closedRings);
			pari.setSecond(0);
			// The pair carries both the input and the result: the ring set passed in, and a second
			// value that starts at 0 and is read back after the search.
			CrfImiClosedRingRule28020.depSearchClosedRings(pari, ringMap);
			// Links are collected only when the search leaves 1 in the pair; any other value drops
			// the whole group.
			if(pari.getSecond() == 1){
				ObjectIterator<ImiClosedRing> iter = pari.getFirst().iterator();
				while(iter.hasNext()){
					RoadChain roadchain = iter.next().getIlinks();
					Iterator<RdLinkElement> linkI = roadchain.iterator();
					int i = 0;
					while(linkI.hasNext()){
						if(i==0){
							//跳过第一条link
							linkI.next();
							i=1;
							continue;
						}
						iilinks.add(linkI.next());
					}
				}
			}
			// closedRings is reused for every seed, so it must be emptied, or the next search
			// would start with the rings of this group.
			closedRings.clear();
		}
		return iilinks;
	}	
	
}
