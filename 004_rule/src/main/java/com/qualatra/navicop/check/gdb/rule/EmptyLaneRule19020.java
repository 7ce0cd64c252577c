/*
 * Reports an RD_LANE error for each lane-connection element whose topologies leave some of its
 * lanes unused. Inbound lane bits of all topologies are OR-ed, the top bits for the lane count are
 * compared with an all-ones mask, and errors are committed once after the loop.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdLaneConneElement;
import com.qualatra.navicop.common.model.gdb.road.RdLaneConneElement.RdLaneTopology;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Iterator;
import java.util.LinkedList;

public class EmptyLaneRule19020 extends GdbBussiRule{
	public boolean runCheck()
	{
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(车信-A-空车道)" + "执行开始");
		RoadTheme roadTheme = gdbModel.getRoadTheme();
		if (roadTheme==null)
		{
			logger.error("获取道路专题层失败");
			return false;
		}
		Layer<RdLaneConneElement> laneLayer =roadTheme.getRdLaneConneLayer();
		ObjectIterator<RdLaneConneElement> laneIter = laneLayer.iterator();
		
		while(laneIter.hasNext()){
			// A stop request returns false right away, before the commit.
			if(wantStop()){
				logger.error("检查任务" + taskName + "---" + ruleId + "检查规则被终止");
				return false;
			}
			RdLaneConneElement lane=laneIter.next();
			LinkedList<RdLaneTopology> topologys=lane.getRdLaneTopologys();
			if(topologys==null){
				logger.error("车信信息不完整,检查跳过");
				continue;
			}
			Iterator<RdLaneTopology> topoIter=topologys.iterator();
			int inlaneinfo=0;
			while(topoIter.hasNext()){
				RdLaneTopology topo=topoIter.next();
				// A lane used by any topology counts as used; an empty topology list leaves 0, so
				// any element with lanes is reported.
				inlaneinfo=inlaneinfo|topo.getInlaninfo();
			}
			//有lane的值，进行检查
			
			int len=lane.getlaneNume();
			// With 3 lanes the shift is 13 and the mask 4+2+1 = 7, so 0xE000 passes while 0xC000
			// gives 6 and is reported.
			int laneinfo=inlaneinfo>>(16-len);
			//laneinfo1为低len位全为1的值
			int laneinfo1=0;
			while(len>0){
				laneinfo1+=Math.pow(2, len-1);
				len--;
			}
			if(laneinfo!=laneinfo1){
				String ruleDesc="空车道错误";
				ErrorItem item = new ErrorItem(taskName,ruleId,ruleDesc);
				item.addPartObject("RD_LANE", lane.getId());
				// A failed add is only logged, and the scan continues with the next element.
				if (!dbOutput.AddException(item))
		        {
					logger.error(ruleId + "结果输出失败, in EmptyLaneRule19020" + ": "+ dbOutput.getErrorMessage());
		        	
		        }
			}
		}
		if (!dbOutput.commit())
		{
			logger.error(ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
			return false;
		}
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(车信-A-空车道)" + "结束");
		return true;
	}

}
