/*
 * Runs a directed, strongly-connected search to find closed regions entered through gates. Five
 * integer rule parameters are read from RuleConfigMgr, and each positive value both registers
 * extra filters and adds its label to the message. The walking-link and gate filters are always
 * registered. After the search, RegionForbidSccAnalyst drops components that touch no gate link,
 * as well as those whose links all carry untimed type-3 forbid-pass records. What is left is
 * written out through outer.
 */
package com.qualatra.navicop.check.gdb.conn.rule;

import com.qualatra.navicop.check.gdb.conn.arithmetic.SccAnalyst;
import com.qualatra.navicop.check.gdb.conn.arithmetic.TarjanConn;
import com.qualatra.navicop.check.gdb.conn.filter.ClosedLinkFilter;
import com.qualatra.navicop.check.gdb.conn.filter.ConnJudgerFilter;
import com.qualatra.navicop.check.gdb.conn.filter.CrossTrafficLimitFilter;
import com.qualatra.navicop.check.gdb.conn.filter.ForbidPassFilter;
import com.qualatra.navicop.check.gdb.conn.filter.GateRoadBlockFilter;
import com.qualatra.navicop.check.gdb.conn.filter.L2LTrafficLimitOpt;
import com.qualatra.navicop.check.gdb.conn.filter.Link2LinkTrafficLimitFilter;
import com.qualatra.navicop.check.gdb.conn.filter.PointBlockFilter;
import com.qualatra.navicop.check.gdb.conn.filter.TimeLimitedDirPassFilter;
import com.qualatra.navicop.check.gdb.conn.filter.WalkingLinkFilter;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.Iterator;

public class RegionForbidDirConnRule extends ConnRule
{
	public RegionForbidDirConnRule()
	{
		connType = CONNTYPE.DIRCONN;
	}

	@Override
	protected boolean runCheck()
	{
		
		int nPointBlock = 0;
		int nPtTrafficLimit  = 0;
		int nTmTrafficLimit = 0;
		int nClosed = 0;
		int nVehicleLimited = 0;
		
		StringBuilder sbFilterOptions = new StringBuilder();
		
		try
		{
			// A non-numeric or missing value raises NumberFormatException, and the method returns
			// false before any filter is built; zero or a negative value turns the option off.
			nPointBlock = Integer.parseInt(RuleConfigMgr.getInstance().getParaValue(this.ruleId, "点障碍物"));
			if (nPointBlock > 0)
				sbFilterOptions.append("点障碍物,");
			nPtTrafficLimit = Integer.parseInt(RuleConfigMgr.getInstance().getParaValue(this.ruleId, "永久交限"));
			if (nPtTrafficLimit > 0)
				sbFilterOptions.append("线线交限,路口交限,");
			nTmTrafficLimit = Integer.parseInt(RuleConfigMgr.getInstance().getParaValue(this.ruleId, "时间段交限"));
			if (nTmTrafficLimit > 0)
				sbFilterOptions.append("时间段交限,");
			nClosed = Integer.parseInt(RuleConfigMgr.getInstance().getParaValue(this.ruleId, "施工中不开放"));
			if (nClosed > 0)
				sbFilterOptions.append("施工中不开放,");
			nVehicleLimited = Integer.parseInt(RuleConfigMgr.getInstance().getParaValue(this.ruleId, "车辆类型限制"));
			if (nVehicleLimited > 0)
				sbFilterOptions.append("车辆类型禁行,");
		}
		catch (NumberFormatException ne)
		{
			logger.error("封闭区域禁止穿行逻辑连通性检查中过滤条件获取失败:" + ne.getMessage());
			return false;
		}
		
		String msg = null;
		
		if (sbFilterOptions.length() > 0)
		{
			// Drops the trailing comma; e.g. with point blocks and closed links enabled, the
			// prefix becomes "点障碍物,施工中不开放".
			sbFilterOptions.deleteCharAt(sbFilterOptions.length()-1);
			msg =  sbFilterOptions.toString() + ",大门条件下的封闭区域禁止穿行检查";
		}
		else
			msg = "仅考虑大门条件的封闭区域禁止穿行检查";
		
		logger.info(msg + "开始");
		
		ConnJudgerFilter judgerFilter = new ConnJudgerFilter();
		
		// The walking-link and gate filters are registered whatever the parameters say, so even
		// with every option at zero the check still runs with gate conditions.
		WalkingLinkFilter spFilter = this.loader.getWalkingLinkFilter();
		if (spFilter == null)
		{
			logger.error("获取过滤器失败");
			return false;
		}
		judgerFilter.registFilter(spFilter);
		
		GateRoadBlockFilter gbFilter = this.loader.getGateRoadBlockFilter();
		if (gbFilter == null)
		{
			logger.error("获取大门过滤器失败");
			return false;
		}
		judgerFilter.registFilter(gbFilter);
		
		if (nPointBlock > 0)
		{
			PointBlockFilter pbFilter = this.loader.getPointBlockFilter();
			if (pbFilter == null)
			{
				logger.error("获取过滤器失败");
				return false;
			}
			judgerFilter.registFilter(pbFilter);
		}
		
		// Either kind of traffic limit enables both the cross and link-to-link filters, and each
		// filter is told which kinds to include; e.g. with only 时间段交限 set, permanent is false and
		// timed is true.
		if (nPtTrafficLimit > 0 || nTmTrafficLimit > 0)
		{
			CrossTrafficLimitFilter ctlFilter = this.loader.getCrossTrafficLimitFilter();
			if (ctlFilter == null)
			{
				logger.error("获取过滤器失败");
				return false;
			}
			ctlFilter.setIncludePermanentLimited(nPtTrafficLimit > 0);
			ctlFilter.setIncludeTimeLimited(nTmTrafficLimit > 0);
			judgerFilter.registFilter(ctlFilter);
			
			Link2LinkTrafficLimitFilter l2ltlFilter = this.loader.getLink2LinkTrafficLimitFilter();
			if (l2ltlFilter == null)
			{
				logger.error("获取过滤器失败");
				return false;
			}
			l2ltlFilter.setIncludePermanentLimited(nPtTrafficLimit > 0);
			l2ltlFilter.setIncludeTimeLimited(nTmTrafficLimit > 0);
			judgerFilter.registFilter(l2ltlFilter);
		}
		
		// The timed direction-pass filter is added only for timed limits, not for permanent ones.
		if (nTmTrafficLimit > 0)
		{
			TimeLimitedDirPassFilter tmFilter = this.loader.getTimeLimitedDirPassFilter();
			if (tmFilter == null)
			{
				logger.error("获取过滤器失败");
				return false;
			}
			judgerFilter.registFilter(tmFilter);
		}
		
		if (nClosed > 0)
		{
			ClosedLinkFilter clFilter = this.loader.getClosedLinkFilter();
			if (clFilter == null)
			{
				logger.error("获取过滤器失败");
				return false;
			}
			judgerFilter.registFilter(clFilter);
		}
		
		if (nVehicleLimited > 0)
		{
			ForbidPassFilter fpFilter = this.loader.getForbidPassFilter();
			if (fpFilter == null)
			{
				logger.error("获取过滤器失败");
				return false;
			}
			// Only vehicle-type limits are applied here, matching the flags of the third pass in
			// ForbidPassConnRule.
			fpFilter.setPermanentForbidpass(false);
			fpFilter.setTimedForbidpass(false);
			fpFilter.setPermanentVehiclepass(true);
			fpFilter.setTimedVehiclepass(true);
			judgerFilter.registFilter(fpFilter);
		}
		
		aConn.setConnFilter(judgerFilter);
		
		// A TarjanConn also gets the link-to-link filter, looked up in the judger by class name
		// and cast to L2LTrafficLimitOpt.
		if (this.aConn instanceof TarjanConn)
		{
			TarjanConn tConn = (TarjanConn)this.aConn;
			tConn.setL2LTrafficLimitOpt((L2LTrafficLimitOpt)
					judgerFilter.getFilter(Link2LinkTrafficLimitFilter.class.getName()));
		}
		
		aConn.ccSearch();
		
		// The analyst is built after the search; init fills its link sets, analyseScc applies it
		// to the components, and clear empties the sets afterwards.
		RegionForbidSccAnalyst analyst = new RegionForbidSccAnalyst();
		if (!analyst.init())
		{
			logger.error(msg + "结果分析对象初始化失败");
			return false;
		}
		aConn.analyseScc(analyst);
		analyst.clear();
		
		int ccCount = aConn.getCcCount();
		
		//输出检查结果
		if (!this.outer.outputCheckResult(ruleId, msg, aConn.getCheckResult()))
		{
			logger.error(msg + "结果输出失败");
			return false;
		}
		
		
			
		if (ccCount > 0)
			logger.info(String.format("%s完成,除主连通网外,存在子连通分量%d个",msg,ccCount-1));
		else
			logger.info(String.format("%s完成, 找到0个连通分量",msg));
		
		return true;
	}
	
	/**
	 * Judges each strongly connected component by clearing its link set in place when the
	 * component is to be discarded.
	 */
	class RegionForbidSccAnalyst extends SccAnalyst
	{

		@Override
		public void analyseScc(IntOpenHashSet sccSet)
		{
			// A component is kept only if at least one of its links is a gate's in or out link;
			// e.g. {10, 11} with no gate link is cleared. An empty set is also cleared here.
			boolean bContain = false;
			for (int link : sccSet)
			{
				if (this.gateLinks.contains(link))
				{
					bContain = true;
					break;
				}
			}
			if (!bContain)
			{
				sccSet.clear();
				return;
			}
			
			// A component whose every link has an untimed type-3 forbid-pass record is cleared as
			// well.
			if (this.fbList.containsAll(sccSet))
				sccSet.clear();
			
		}
		
		/**
		 * Returns false if either loader filter is missing; otherwise it collects both the in and
		 * out link of every gate.
		 */
		public boolean init()
		{
			ForbidPassFilter fpFilter = RegionForbidDirConnRule.this.loader.getForbidPassFilter();
			GateRoadBlockFilter gbFilter = RegionForbidDirConnRule.this.loader.getGateRoadBlockFilter();
			if (fpFilter == null || gbFilter == null)
			{
				RegionForbidDirConnRule.this.logger.error("获取过滤器失败");
				return false;
			}
			
			Iterator<GateRoadBlockFilter.RdGateDetail> iter =  gbFilter.getGates().iterator();
			GateRoadBlockFilter.RdGateDetail gate = null;
			while (iter.hasNext())
			{
				gate = iter.next();
				this.gateLinks.add(gate.inLink);
				this.gateLinks.add(gate.outLink);
			}
			
			ArrayList<ForbidPassFilter.ForbidPassDetail> aList = fpFilter.getForbidPassInfo();
			for (ForbidPassFilter.ForbidPassDetail fp : aList)
			{
				// Only type-3 records with no time domain are collected; timed ones never cause a
				// component to be dropped.
				if (fp.type == 3 && fp.timeDomain == null)
				{
					this.fbList.add(fp.linkPid);
				}
			}
			return true;
		}
		
		public void clear()
		{
			this.gateLinks.clear();
			this.fbList.clear();
		}
		
		/**
		 * Both sets are filled by init, read by analyseScc and emptied by clear.
		 */
		private IntOpenHashSet gateLinks = new IntOpenHashSet();
		private IntOpenHashSet fbList = new IntOpenHashSet();
	}

}
