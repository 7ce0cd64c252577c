/*
 * Runs a directed connectivity check whose filter set depends on five numeric rule parameters,
 * each of which switches on one restriction when it is greater than zero. The walking-link and
 * ambulance filters are always registered. The pass-ban, crossing-limit and link-to-link-limit,
 * timed-direction, point-block and closed-link filters are added only when their parameter asks
 * for them. The labels of the chosen parameters also build the description used in the log and the
 * output. When pass-ban is chosen together with any other condition, a second search runs without
 * the pass-ban filter, and its result is output separately.
 */
package com.qualatra.navicop.check.gdb.conn.rule;

import com.qualatra.navicop.check.gdb.conn.arithmetic.TarjanConn;
import com.qualatra.navicop.check.gdb.conn.filter.AmbulanceLinkFilter;
import com.qualatra.navicop.check.gdb.conn.filter.ClosedLinkFilter;
import com.qualatra.navicop.check.gdb.conn.filter.ConnJudgerFilter;
import com.qualatra.navicop.check.gdb.conn.filter.CrossTrafficLimitFilter;
import com.qualatra.navicop.check.gdb.conn.filter.ForbidPassFilter;
import com.qualatra.navicop.check.gdb.conn.filter.L2LTrafficLimitOpt;
import com.qualatra.navicop.check.gdb.conn.filter.Link2LinkTrafficLimitFilter;
import com.qualatra.navicop.check.gdb.conn.filter.PointBlockFilter;
import com.qualatra.navicop.check.gdb.conn.filter.TimeLimitedDirPassFilter;
import com.qualatra.navicop.check.gdb.conn.filter.WalkingLinkFilter;

/**
 * 综合条件下的逻辑联通性检查
 * 支持   禁止穿行    永久交限    时间段交限    点障碍物    因施工关闭
 * 
 */
public class CompDirConnRule extends ConnRule {

    public CompDirConnRule() {
        connType = ConnRule.CONNTYPE.DIRCONN;
    }

    /**
     * 规则执行
     */
    @Override
    protected boolean runCheck() {
        /* 根据条件参数制定逻辑描述 */
        int nForbid = 0, nPtTrafficLimit = 0,
                nTmTrafficLimit = 0, nPtBlock = 0, nClosed = 0;
        String msg;
        StringBuilder sbFilterOptions = new StringBuilder();

        // Integer.parseInt throws NumberFormatException on a null or non-numeric value, so any bad
        // parameter stops the rule before any filter is set up.
        try {
            nForbid = Integer.parseInt(RuleConfigMgr.getInstance().getParaValue(ruleId, "禁止穿行"));
            if (nForbid > 0)
                sbFilterOptions.append("禁止穿行,");

            nPtTrafficLimit = Integer.parseInt(RuleConfigMgr.getInstance().getParaValue(ruleId, "永久交限"));
            // Permanent limits add two labels, one for crossing limits and one for link-to-link
            // limits, which match the two limit filters registered below.
            if (nPtTrafficLimit > 0) {
                sbFilterOptions.append("路口永久交限,");
                sbFilterOptions.append("线线永久交限,");
            }

            nTmTrafficLimit = Integer.parseInt(RuleConfigMgr.getInstance().getParaValue(ruleId, "时间段交限"));
            if (nTmTrafficLimit > 0)
                sbFilterOptions.append("时间段交限,");

            nPtBlock = Integer.parseInt(RuleConfigMgr.getInstance().getParaValue(ruleId, "点障碍物"));
            if (nPtBlock > 0)
                sbFilterOptions.append("点障碍物,");

            nClosed = Integer.parseInt(RuleConfigMgr.getInstance().getParaValue(ruleId, "施工中不开放"));
            if (nClosed > 0)
                sbFilterOptions.append("施工中不开放,");

        } catch (NumberFormatException ne) {
            logger.error("逻辑连通性检查中过滤条件获取失败:" + ne.getMessage());
            return false;
        }

        // Every label ends with a comma, so the last character is dropped; with pass-ban and
        // closed-link both set, the two labels stay joined by one comma and the trailing comma is
        // removed before the suffix is added.
        if (sbFilterOptions.length() > 0) {
            sbFilterOptions.deleteCharAt(sbFilterOptions.length() - 1);
            msg = sbFilterOptions.toString() + "条件下的逻辑连通性检查";
        } else
            msg = "逻辑连通性检查项--未选择条件时的逻辑连通性检查";
        
        logger.info(msg + "开始");
        
        ConnJudgerFilter judgerFilter = new ConnJudgerFilter();
        
        // 注册所需过滤器
        WalkingLinkFilter spFilter = loader.getWalkingLinkFilter();
        if (spFilter == null) {
			logger.error("获取过滤器失败");
			return false;
        }
        judgerFilter.registFilter(spFilter);
        
        // 救护车不能Link
        AmbulanceLinkFilter amlFilter = loader.getAmbulanceLinkFilter();
        if (amlFilter == null) {
			logger.error("获取过滤器失败");
			return false;
        }
        judgerFilter.registFilter(amlFilter);
        
        // 禁止穿行需要加入计算过程的，
        if (nForbid > 0) {
        	ForbidPassFilter fpFilter = loader.getForbidPassFilter();
        	if (fpFilter == null) {
    			logger.error("获取过滤器失败");
    			return false;
            }
        	// Whenever the pass-ban parameter is set, all four pass-ban switches, permanent and
        	// timed, are turned on; none of them depends on the timed-limit parameter.
        	fpFilter.setPermanentForbidpass(true);
        	fpFilter.setPermanentVehiclepass(true);
            fpFilter.setTimedForbidpass(true);
            fpFilter.setTimedVehiclepass(true);
            judgerFilter.registFilter(fpFilter);
        }
        
        // Both limit filters are registered when either kind of limit is chosen, and their setters
        // then choose which kinds apply; with only timed limits chosen, permanent limits are
        // excluded.
        if(nPtTrafficLimit > 0 || nTmTrafficLimit > 0) {
        	// 点限制
        	CrossTrafficLimitFilter ctlFilter = loader.getCrossTrafficLimitFilter();
        	if (ctlFilter == null) {
    			logger.error("获取过滤器失败");
    			return false;
            }
        	ctlFilter.setIncludePermanentLimited(nPtTrafficLimit > 0);
        	ctlFilter.setIncludeTimeLimited(nTmTrafficLimit > 0);
            judgerFilter.registFilter(ctlFilter);
            
            // 线线限制 
            Link2LinkTrafficLimitFilter l2ltlFilter = 
            		loader.getLink2LinkTrafficLimitFilter();
            if (l2ltlFilter == null) {
    			logger.error("获取过滤器失败");
    			return false;
            }
            l2ltlFilter.setIncludePermanentLimited(nPtTrafficLimit > 0);
            l2ltlFilter.setIncludeTimeLimited(nTmTrafficLimit > 0);
            judgerFilter.registFilter(l2ltlFilter);
        }
        
        // The timed-limit parameter also brings in the timed direction filter, in addition to the
        // two limit filters above.
        if(nTmTrafficLimit > 0) {
        	TimeLimitedDirPassFilter tmFilter = loader.getTimeLimitedDirPassFilter();
        	if (tmFilter == null) {
    			logger.error("获取过滤器失败");
    			return false;
            }
        	judgerFilter.registFilter(tmFilter);
        }
        
        if(nPtBlock > 0) {
        	PointBlockFilter pbFilter = loader.getPointBlockFilter();
        	if (pbFilter == null) {
    			logger.error("获取过滤器失败");
    			return false;
            }
        	judgerFilter.registFilter(pbFilter);
        }
        
        if(nClosed > 0) {
        	ClosedLinkFilter clFilter = loader.getClosedLinkFilter();
        	if (clFilter == null) {
    			logger.error("获取过滤器失败");
    			return false;
            }
        	judgerFilter.registFilter(clFilter);
        }
        
        // The composite filter must be installed before ccSearch, and the TarjanConn option below
        // reads from this same filter.
        aConn.setConnFilter(judgerFilter);
        
        // 设置最大通行线性能优化
        if (aConn instanceof TarjanConn) 
        {
        	TarjanConn tConn = (TarjanConn) aConn;
        	tConn.setL2LTrafficLimitOpt((L2LTrafficLimitOpt) judgerFilter
        			.getFilter(Link2LinkTrafficLimitFilter.class.getName()));
        }

        aConn.ccSearch();
        int ccCount = aConn.getCcCount();
        if (!outer.outputCheckResult(ruleId, msg, aConn.getCheckResult())) {
            logger.error(msg +  "结果输出失败");
            return false;
        }

        // ccCount includes the main network, so the log shows ccCount - 1 sub-components.
        if (ccCount > 0)
            logger.info(String.format("%s完成,除主连通网外,存在子连通分量%d个", msg, ccCount - 1));
        else
            logger.info(String.format("%s完成, 找到0个连通分量", msg));

        // 若选了禁止穿行条件，且有其他条件，则再按排除禁止穿行条件的情况重新计算连通性
        if (nForbid > 0 && nPtTrafficLimit + nTmTrafficLimit + nPtBlock + nClosed > 0) {
            // 移除"禁止穿行"后的逻辑连通性检查描述
            msg = msg.replaceAll("禁止穿行,", "");
            msg = msg.replaceAll("禁止穿行", "");
            msg += "(排除禁止穿行条件)";
            
            logger.info(msg + "开始");
            
            // Only the pass-ban filter is removed; every other registered filter and its settings
            // stay in place for the rerun.
            judgerFilter.unRegistFilter(ForbidPassFilter.class.getName());

            // The graph and the search state are reset before the second ccSearch, so the rerun
            // starts fresh instead of building on what the first run left behind.
            graph.reset();
            aConn.clear();
            
            aConn.ccSearch();
            ccCount = aConn.getCcCount();
            // The second result is output as a separate entry under the same rule id, with the new
            // description.
            if (!outer.outputCheckResult(ruleId, msg, aConn.getCheckResult())) {
                logger.error(msg +  "结果输出失败");
                return false;
            }

            if (ccCount > 0)
                logger.info(String.format("%s完成,除主连通网外,存在子连通分量%d个", msg, ccCount - 1));
            else
                logger.info(String.format("%s完成, 找到0个连通分量", msg));
        }

        return true;
    }

}
