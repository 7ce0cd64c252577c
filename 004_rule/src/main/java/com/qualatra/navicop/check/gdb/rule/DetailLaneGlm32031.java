/*
 * Flags detail-lane chains built from links carrying a lane whose forming value is 3, when the
 * chain's first road chain fails isValidRoadChain(0, 2100). The inner filter chooses the links,
 * roadTheme.getDetailLaneChain assembles the chains, and output adds one RD_LINK error per failing
 * chain. The results reach storage only through the commit after the loop. runCheck returns false
 * if the road theme is absent or the commit fails, and true otherwise.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.common.graph.DetailLaneRoadChain;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.graph.SearchFilter;
import com.qualatra.navicop.common.mapcontext.SequenceLayer;
import com.qualatra.navicop.common.model.gdb.road.RdLaneElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

/**
 * 检查关联车道形成&结束(车道形成值为3)的link所在车道链，长度是否大于2100米。
 */
public class DetailLaneGlm32031 extends GdbBussiRule
{
	@Override
	public boolean runCheck()
	{


		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(详细车道-车道长度检查)" + "执行开始");

		RoadTheme roadTheme = gdbModel.getRoadTheme();

		if (roadTheme == null)
		{
			logger.error("获取道路专题层失败");
			return false;
		}
		
		roadTheme.getRdLaneLayer();
		
		//获取车道形成&结束的link
		DetailLane32031Filter laneFliter=new DetailLane32031Filter();
		SequenceLayer<DetailLaneRoadChain> laneChain=roadTheme.getDetailLaneChain(laneFliter);
		ObjectListIterator<DetailLaneRoadChain> laneChainIter = laneChain.iterator();
        while(laneChainIter.hasNext()){
        	DetailLaneRoadChain laneChainTmp =laneChainIter.next();
        	// Only the first road chain is measured against 0 and 2100; later road chains in the
        	// same detail-lane chain go unchecked.
        	RoadChain chain=laneChainTmp.getRoadChains().get(0);
        	if(!chain.isValidRoadChain(0, 2100)){
        		// The record is keyed on the chain's first link only, giving one error per failing
        		// chain.
        		output("车道形成&结束大于2100米，请修改！",laneChainTmp.getFirstLink());
        	}
        }
        //结果入库
		if (!dbOutput.commit())
		{
			logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
			return false;
		}

		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(详细车道-车道长度检查)" + "结束");
		return true;
	}
	private boolean output(String ruleDesc,RdLinkElement link)
	{
		ErrorItem item = new ErrorItem(taskName,ruleId,ruleDesc);
		item.addPartObject("RD_LINK", link.getId());
		// A rejected item is logged with the output's message and dropped; runCheck ignores the
		// returned false and continues.
		if (!dbOutput.AddException(item))
        {
			logger.error(ruleId + "结果输出失败, in CrfIAntipoleDisRule28003" + ": "+ dbOutput.getErrorMessage());
        	return false;
        }
		return true;
	}
	public class DetailLane32031Filter extends SearchFilter{
		@Override
		public boolean isValidLink(RdLinkElement link) {
			//是否有关联车道
			ObjectOpenHashSet<RdLaneElement> lanes=link.getRelateElements(RdLaneElement.class);
			// Links without related lanes, whether null or empty, are excluded from the chains.
			if(lanes==null||lanes.size()==0){
				return false;
			}
			ObjectIterator<RdLaneElement> laneIter=lanes.iterator();
			boolean isValid=false;
			while(laneIter.hasNext()){
				RdLaneElement lane=laneIter.next();
				// The match stops at the first lane with forming value 3; other values, including
				// 1, do not qualify the link here.
				if(lane.getLaneForming()==3)
				{
					isValid=true;
					break;
				}
			}
			return isValid;
		}
		
	}

}
