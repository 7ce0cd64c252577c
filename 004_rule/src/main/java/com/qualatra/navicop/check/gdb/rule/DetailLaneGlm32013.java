/*
 * Flags detail-lane chains whose links carry a lane with bit 13 of its lane type set, when the
 * chain's first road chain fails isValidRoadChain(15, 0). The inner filter picks the links,
 * roadTheme.getDetailLaneChain groups them into chains, and each failing chain adds one RD_LINK
 * error through output. Nothing is stored until the single commit at the end. A missing road theme
 * or a failed commit makes runCheck return false.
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
 * 检查转向车道上的所有link，关联车道信息车道类型是否是转向车道。
 * 是转向车道：检查车道的长度是否小于15米
 * 不是转向车道：不检查
 */
public class DetailLaneGlm32013 extends GdbBussiRule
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
		
		//获取转向车道的link
		DetailLane32013Filter laneFliter=new DetailLane32013Filter();
		SequenceLayer<DetailLaneRoadChain> laneChain=roadTheme.getDetailLaneChain(laneFliter);
		ObjectListIterator<DetailLaneRoadChain> laneChainIter = laneChain.iterator();
        while(laneChainIter.hasNext()){
        	DetailLaneRoadChain laneChainTmp =laneChainIter.next();
        	// Only the first road chain of each detail-lane chain is measured, so each chain is
        	// expected to hold at least one; later road chains are not checked.
        	RoadChain chain=laneChainTmp.getRoadChains().get(0);
        	if(!chain.isValidRoadChain(15, 0)){
        		// The error names only the chain's first link, so a failing chain of many links
        		// yields one record.
        		output("转向车道长度小于15米，请修改！",laneChainTmp.getFirstLink());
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
		// If the item cannot be added, the output's message is logged and false returned; runCheck
		// carries on with the next chain either way.
		if (!dbOutput.AddException(item))
        {
			logger.error(ruleId + "结果输出失败, in DetailLane32013" + ": "+ dbOutput.getErrorMessage());
        	return false;
        }
		return true;
	}
	public class DetailLane32013Filter extends SearchFilter{
		@Override
		public boolean isValidLink(RdLinkElement link) {
			//是否有关联车道
			ObjectOpenHashSet<RdLaneElement> lanes=link.getRelateElements(RdLaneElement.class);
			if(lanes==null||lanes.size()==0){
				return false;
			}
			ObjectIterator<RdLaneElement> laneIter=lanes.iterator();
			boolean isValid=false;
			while(laneIter.hasNext()){
				RdLaneElement lane=laneIter.next();
				// The binary string is used as a bit test. For laneType 8192 it is a 1 followed by
				// 13 zeros, length 14, and the character at index length-14 is that 1, so the lane
				// matches. This is the same as testing (laneType >> 13) & 1.
				String lanetype = Long.toBinaryString(lane.getLaneType());
				// Values below 8192 have fewer than 14 digits, so bit 13 is zero and the lane is
				// skipped.
				if(lanetype.length()<14)
				{
					continue;
				}
				String subsa = lanetype.substring(lanetype.length()-14, lanetype.length()-14+1);
				if("1".equals(subsa))
				{
					isValid=true;
					break;
				}
			}
			return isValid;
		}
		
	}

}
