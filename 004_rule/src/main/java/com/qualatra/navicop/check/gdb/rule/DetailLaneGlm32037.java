/*
 * Flags detail-lane chains built from links that carry a lane with transition area value 2, when
 * the chain's first road chain fails isValidRoadChain(40, 550). The inner filter selects links,
 * roadTheme.getDetailLaneChain joins them into chains, and each failing chain gets one RD_LINK
 * error from output. All errors are stored by the single commit at the end. runCheck returns false
 * on a missing road theme or a failed commit, and true otherwise.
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
 * 检查关联交换区域(交换区域值为2)的link所在车道链，长度是否小于40米或大于550米。
 */
public class DetailLaneGlm32037 extends GdbBussiRule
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
		
		//获取交换区域的link
		DetailLane32037Filter laneFliter=new DetailLane32037Filter();
		SequenceLayer<DetailLaneRoadChain> laneChain=roadTheme.getDetailLaneChain(laneFliter);
		ObjectListIterator<DetailLaneRoadChain> laneChainIter = laneChain.iterator();
        while(laneChainIter.hasNext()){
        	DetailLaneRoadChain laneChainTmp =laneChainIter.next();
        	// Only the first road chain of each detail-lane chain is compared with the bounds 40
        	// and 550; any further road chains are skipped.
        	RoadChain chain=laneChainTmp.getRoadChains().get(0);
        	if(!chain.isValidRoadChain(40, 550)){
        		// Each failing chain is reported once, identified by its first link.
        		output("交换区域的长度小于40米或大于550米",laneChainTmp.getFirstLink());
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
		// If adding fails, the output's message is logged and false returned; the loop in runCheck
		// still proceeds.
		if (!dbOutput.AddException(item))
        {
			logger.error(ruleId + "结果输出失败, in CrfIAntipoleDisRule28003" + ": "+ dbOutput.getErrorMessage());
        	return false;
        }
		return true;
	}
	public class DetailLane32037Filter extends SearchFilter{
		@Override
		public boolean isValidLink(RdLinkElement link) {
			//是否有关联车道
			ObjectOpenHashSet<RdLaneElement> lanes=link.getRelateElements(RdLaneElement.class);
			// Null or empty lane sets exclude the link from every chain.
			if(lanes==null||lanes.size()==0){
				return false;
			}
			ObjectIterator<RdLaneElement> laneIter=lanes.iterator();
			boolean isValid=false;
			while(laneIter.hasNext()){
				RdLaneElement lane=laneIter.next();
				// A link qualifies as soon as any one of its lanes has transition area 2.
				if(lane.getTransitionArea()==2)
				{
					isValid=true;
					break;
				}
			}
			return isValid;
		}
		
	}

}
