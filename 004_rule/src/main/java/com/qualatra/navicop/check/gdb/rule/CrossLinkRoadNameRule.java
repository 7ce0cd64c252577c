/*
 * Checks the road names on the links inside each road crossing and records every inner link whose
 * names break the naming rule for its chain. runCheck walks the cross layer and calls checkCross
 * for each cross that has inner links. checkCross has the cross split its links into chain groups
 * using the three angle fields, then passes each chain to one of two checkers. Each checker
 * compares the inner links' official and alias name sets with those of the chain's end or side
 * link, and groups the failing links by description. It then writes one ErrorItem per description
 * to dbOutput, which runCheck commits once after all crosses.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdCrossElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdName;
import com.qualatra.navicop.common.model.gdb.road.RdNameProxy;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

/**
 * 交叉口内link道路名检查。
 * 利用 gcSeLinkAngle、gcJointAngle、gcPartialJointAngle 三个角度参数对路口内的线进行链组分类，
 * 再按贯穿、进入、退出、多数字化各组检查交叉口内link的官方名称和别名。
 */
public class CrossLinkRoadNameRule extends GdbBussiRule{

	/**
	 * These three angles go unchanged to analyseRoadChain, which uses them to decide which chain
	 * group each link sequence of the cross falls into.
	 */
	protected double gcSeLinkAngle = 13.0;
	protected double gcJointAngle = 130.0;
	protected double gcPartialJointAngle = 170.0;
	// 上下行link夹角参数设置
	protected double parallelMinAngle = 170;
	protected double parallelMaxAngle = 180;
	
	/**
	 * Results are committed only once, after the whole cross layer has been walked. A stop request
	 * or a failed commit makes the rule return false.
	 */
	protected boolean runCheck() {
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(交叉口内link道路名检查)执行开始");

		RoadTheme roadTheme = gdbModel.getRoadTheme();
		if (roadTheme == null) {
			logger.error("获取道路专题层失败");
			return false;
		}

		Layer<RdCrossElement> crossLayer = roadTheme.getCrossLayer();
		if (crossLayer == null) {
			logger.error("获取路口图层失败");
			return false;
		}

		ObjectIterator<RdCrossElement> iter = crossLayer.iterator();
		RdCrossElement cross = null;
		while (iter.hasNext()) {

			cross = iter.next();
			
			// A cross without inner links has nothing to check, so it is skipped before the more
			// costly chain analysis.
			if (cross.innerLinkCount() == 0)
				continue;

			// The boolean from checkCross is not examined. A failed analysis or output for one
			// cross therefore moves on to the next cross rather than ending the rule.
			checkCross(cross);
			
			if (wantStop()) {
				logger.error("检查任务" + taskName + "---" + ruleId + "检查规则(交叉口内link道路名检查)被终止");
				return false;
			}
		}

		if (!dbOutput.commit()) {
			logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
			return false;
		}

		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(交叉口内link道路名检查)执行完成");

		return true;
	}

	private boolean checkCross(RdCrossElement cross) {

		if(cross==null)
			return false;
		
		if(cross.getId()==83573){
			int a = 0;
		}
		
		ObjectArrayList<RoadChain> gcChainList = new ObjectArrayList<RoadChain>();
		ObjectArrayList<RoadChain> entrySubChainList = new ObjectArrayList<RoadChain>();
		ObjectArrayList<RoadChain> exitSubChainList = new ObjectArrayList<RoadChain>();
		ObjectArrayList<RoadChain> MultiDigitizedChainList = new ObjectArrayList<RoadChain>();
		ObjectArrayList<RoadChain> otherChain = new ObjectArrayList<RoadChain>();
		// 进行链组分类
		
		ObjectListIterator<RoadChain> iter = null;
		RoadChain chain = null;         
		RdLinkElement link = null;
		// analyseRoadChain fills the five lists passed to it; when it fails, the cross is logged
		// and dropped. Chains placed in otherChain get no name check here.
		if(!cross.analyseRoadChain(gcSeLinkAngle, gcJointAngle,
				gcPartialJointAngle, gcChainList, entrySubChainList,
				exitSubChainList, MultiDigitizedChainList, otherChain)){
			logger.error("路口"+cross.getId()+"解析失败");
			return false;
		}
		// /检查贯穿路口上各link的名称
		iter = gcChainList.iterator();
		while (iter.hasNext()) {
			chain = iter.next();
			// Through chains are judged against both their first and last link; a false return
			// means output failed and abandons the rest of this cross.
			if (!InnerLinkWithStartEndLink(chain))
				return false;
        }
		gcChainList.clear();

		iter = entrySubChainList.iterator();
		// /分岔、汇入等组内检查
		while (iter.hasNext()) {
			chain = iter.next();
            
			// Entry chains use their first link as the reference name source and exit chains their
			// last link; the checker uses this choice to pick which end to leave out.
			link = chain.get(0);
			if (!InnerLinkWithStartOrEndLink(chain, link))
				return false;
		}
		entrySubChainList.clear();
		iter = exitSubChainList.iterator();
		while (iter.hasNext()) {
			chain = iter.next();
			link = chain.get(chain.size() - 1);
			if (!InnerLinkWithStartOrEndLink(chain, link))
				return false;
		}
		exitSubChainList.clear();
		// /检查多数字化link组内各Link

		iter = MultiDigitizedChainList.iterator();
		while (iter.hasNext()) {
			chain = iter.next();
			if (!InnerLinkWithStartEndLink(chain))
				return false;
		}
		MultiDigitizedChainList.clear();

		return true;
	}

	/**
	 * Every name set may be null, so each null is guarded before use. The returned false means
	 * only an output failure, not a naming error.
	 */
	private boolean InnerLinkWithStartEndLink(RoadChain chain) {

		RdLinkElement slink = chain.get(0);
		ObjectOpenHashSet<RdName> sofficialNames = slink.getOfficalNames();
		ObjectOpenHashSet<RdName> saliasNames = slink.getAliasNames();

		RdLinkElement elink = chain.get(chain.size() - 1);
		ObjectOpenHashSet<RdName> eofficialNames = elink.getOfficalNames();
		ObjectOpenHashSet<RdName> ealiasNames = elink.getAliasNames();

		// Names the two end links share, computed separately for official names and for aliases.
		ObjectOpenHashSet<RdName> sameOfficalNames = RdNameProxy.intersect(
				sofficialNames, eofficialNames);

		ObjectOpenHashSet<RdName> sameAliasNames = RdNameProxy.intersect(
				saliasNames, ealiasNames);
		
		RdLinkElement innerLink = null;

		Object2ObjectOpenHashMap<String, ObjectArrayList<RdLinkElement>> result = new Object2ObjectOpenHashMap<String, ObjectArrayList<RdLinkElement>>();
		
		// aNames and bNames pool each end link's official and alias names. sNames is what the two
		// pools share, so it catches a name that is official on one end and an alias on the other.
		ObjectOpenHashSet<RdName> aNames= new ObjectOpenHashSet<RdName>();
		ObjectOpenHashSet<RdName> bNames= new ObjectOpenHashSet<RdName>();
		
		ObjectOpenHashSet<RdName> sNames=null;
		
		if(sofficialNames!=null)
			aNames.addAll(sofficialNames);
		
		if(saliasNames!=null)
			aNames.addAll(saliasNames);
		
		if(eofficialNames!=null)
			bNames.addAll(eofficialNames);
		
		if(ealiasNames!=null)
			bNames.addAll(ealiasNames);
		
		sNames=RdNameProxy.intersect(aNames, bNames);
		
		
		String ruleDesc = "";
		// Only the links strictly between the two ends are checked, so a chain of two links
		// produces no error.
		for (int i = 1; i < chain.size() - 1; i++) {
			innerLink = chain.get(i);
			ObjectOpenHashSet<RdName> innerOfficialNames = innerLink
					.getOfficalNames();
			ObjectOpenHashSet<RdName> innerAliasNames = innerLink
					.getAliasNames();

			ruleDesc = "";
			// 与2LINK的名称相同的情况
			if (sameOfficalNames != null && sameOfficalNames.size() > 0
					&& sameAliasNames != null && sameAliasNames.size() > 0) {
				if (RdNameProxy.equal(innerOfficialNames, sameOfficalNames)
						&& RdNameProxy.equal(innerAliasNames, sameAliasNames)) {
					continue;
				}else{
					ruleDesc = "贯穿的LINK官方名称相同,别名相同,交叉口内LINK赋相同的官方名称和别名";
				}

			} else if (sameOfficalNames != null && sameOfficalNames.size() > 0) {
				
				if(!RdNameProxy.equal(innerOfficialNames, sameOfficalNames)){
					ruleDesc = "贯穿的LINK官方名称相同，别名不相同，交叉口内LINK赋官方名称随相同官方名";
				}else if(innerAliasNames!=null&&innerAliasNames.size()>0){
					ruleDesc = "贯穿的LINK官方名称相同，别名不相同，交叉口内LINK赋官方名称随相同官方名,但是不应再具有别名";
				}else{
					continue;
				}
				
															

			} else if (sameAliasNames != null && sameAliasNames.size() > 0) {
				
				if(!RdNameProxy.equal(innerOfficialNames, sameAliasNames)){
					ruleDesc = "贯穿的LINK官方名称不相同，别名相同，交叉口内LINK赋官方名称随相同别名";
				}else if(innerAliasNames!=null&&innerAliasNames.size()>0){
					ruleDesc = "贯穿的LINK官方名称不相同，别名相同，交叉口内LINK赋官方名称随相同别名,但是不应再具有别名";
				}else{
					continue;
				}

			} else if(sNames!=null&& sNames.size()>0){
				if(!RdNameProxy.equal(innerOfficialNames, sNames)){
					ruleDesc = "贯穿的LINK官方名称与别名相同,交叉口LINK赋贯穿名称为官方名称";
				}else if(innerAliasNames!=null&&innerAliasNames.size()>0){
					ruleDesc = "贯穿的LINK官方名称与别名相同,交叉口LINK赋贯穿名称为官方名称,但是不应再具有别名";
				}else{
					continue;
				}
			}else if((innerOfficialNames==null||innerOfficialNames.size()<=0)&&(innerAliasNames==null||innerAliasNames.size()<=0)){
				continue;
			}else{
				ruleDesc = "贯穿的LINK官方名称与别名都不相同,交叉口LINK应该无名称";
			}

			// Failing inner links are grouped by description so that each distinct message yields
			// one error item.
			ObjectArrayList<RdLinkElement> list = result
					.get(ruleDesc);
			if (list == null) {
				list = new ObjectArrayList<RdLinkElement>();
				result.put(ruleDesc, list);
			}
			list.add(innerLink);
		}

		if (result.size() > 0) {
			// Each item lists the start link, then the failing inner links, then the end link. Map
			// iteration order is unspecified, so the order of items across descriptions is not
			// fixed.
			for (Object2ObjectMap.Entry<String, ObjectArrayList<RdLinkElement>> entry : result
					.object2ObjectEntrySet()) {
				ObjectArrayList<RdLinkElement> list = entry.getValue();
				ruleDesc = entry.getKey();

				ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);

				item.addPartObject("RD_LINK", slink.getLinkPid());
				for (RdLinkElement link : list) {
					item.addPartObject("RD_LINK", link.getLinkPid());
				}
				item.addPartObject("RD_LINK", elink.getLinkPid());

				// The first output failure returns immediately, so later descriptions for this
				// chain are not written.
				if (!dbOutput.AddException(item)) {
					logger.error(ruleId + "结果输出失败, in InnerLinkWithStartEndLink: "
							+ dbOutput.getErrorMessage());
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * A null chain or side link counts as passing. Any difference in either name set between the
	 * side link and an inner link is an error.
	 */
	private boolean InnerLinkWithStartOrEndLink(RoadChain chain,RdLinkElement sideLink) {
		if(chain==null||sideLink==null)
			return true;

		// The range leaves out the side link at whichever end it sits. For a chain of 4: entry
		// gives indices 1..3, exit gives 0..2.
		boolean entryGuanChuan = sideLink.equals(chain.get(0));
		int from ;
		int to ;

		if (entryGuanChuan) {
			from = 1;
			to = chain.size() - 1;
		} else {
			from = 0;
			to = chain.size() - 2;
		}

		ObjectOpenHashSet<RdName> officialNames = sideLink.getOfficalNames();
		ObjectOpenHashSet<RdName> aliasNames = sideLink.getAliasNames();

		RdLinkElement innerLink = null;
		
		String ruleDesc="";
		
		Object2ObjectOpenHashMap<String, ObjectArrayList<RdLinkElement>> result = new Object2ObjectOpenHashMap<String, ObjectArrayList<RdLinkElement>>();

		for (int i = from; i <= to; i++) {
			innerLink = chain.get(i);

			ObjectOpenHashSet<RdName> innerOfficialNames = innerLink
					.getOfficalNames();
			ObjectOpenHashSet<RdName> innerAliasNames = innerLink.getAliasNames();

			// An inner link passes only if both its official and alias sets equal the side link's.
			if (RdNameProxy.equal(innerOfficialNames, officialNames)
					&& RdNameProxy.equal(innerAliasNames, aliasNames)) {

			} else {
				ruleDesc = "丁字型贯穿,交叉口内link应赋相应的官方名,别名";
				ObjectArrayList<RdLinkElement> list = result
						.get(ruleDesc);
				if (list == null) {
					list = new ObjectArrayList<RdLinkElement>();
					result.put(ruleDesc, list);
				}
				list.add(innerLink);
			}

		}

		if (result.size() > 0) {
			for (Object2ObjectMap.Entry<String, ObjectArrayList<RdLinkElement>> entry : result
					.object2ObjectEntrySet()) {
				ObjectArrayList<RdLinkElement> list = entry.getValue();
				ruleDesc = entry.getKey();

				ErrorItem item = new ErrorItem(taskName, ruleId, ruleDesc);

				// The side link is listed first, followed by all inner links that differ from it.
				item.addPartObject("RD_LINK", sideLink.getLinkPid());
				for (RdLinkElement link : list) {
					item.addPartObject("RD_LINK", link.getLinkPid());
				}

				if (!dbOutput.AddException(item)) {
					logger.error(ruleId + "检查结果输出失败, in InnerLinkWithStartEndLink:" + dbOutput.getErrorMessage());					
					return false;
				}

			}
		}

		return true;
	}

}
