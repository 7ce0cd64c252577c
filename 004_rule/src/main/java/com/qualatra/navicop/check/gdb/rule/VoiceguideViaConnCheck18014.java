/*
 * Checks each inlink and outlink pair of a voice guide against the guide's node. For each
 * attribute, runCheck chooses between two checks. checkNodeVoice tests direction at the point
 * where the inlink and outlink meet. checkSingleVoice searches the node's single cross for a
 * pass-through chain. Both report through addError, and results are committed once after the loop.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.model.gdb.road.RdCrossElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RdVoiceguideElement;
import com.qualatra.navicop.common.model.gdb.road.RdVoiceguideElement.RdVoiceAttribute;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.LinkedList;

/**
 * 语音引导进入线和退出线必须挂接在对应的路口，并且为该路口的进入线和退出线
 * 
 */

public class VoiceguideViaConnCheck18014 extends GdbBussiRule {

	@Override
	public boolean runCheck() {
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(-引导错误)执行开始");
		RoadTheme roadTheme = this.gdbModel.getRoadTheme();
		if (roadTheme == null) {
			logger.error("获取道路专题层失败");
			return false;
		}

		Layer<RdVoiceguideElement> voiceguideLayer = roadTheme.getRdVoiceguideLayer();
		ObjectIterator<RdVoiceguideElement> voiceguideIter = voiceguideLayer.iterator();
		roadTheme.getCrossLayer();
		while (voiceguideIter.hasNext()) {
			// Stopping returns false before the commit, so errors buffered during this run are
			// never committed.
			if (this.wantStop()) {
				logger.error("检查任务" + taskName + "---" + ruleId + "检查规则被终止");
				return false;
			}
			RdVoiceguideElement voice = voiceguideIter.next();
			long voiceId = voice.getId();
			LinkedList<RdVoiceAttribute> voiceAttributes = voice.getRdVoiceAttributes();
			if (voiceAttributes == null || voiceAttributes.size() == 0)
				continue;

			for (RdVoiceAttribute attri : voiceAttributes) {

				// The node, its crosses and the inlink are the same for every attribute; only the
				// outlink changes.
				RdNodeElement node = voice.getNode();

				ObjectOpenHashSet<RdCrossElement> crosses = node.getRelateElements(RdCrossElement.class);

				RdLinkElement inlink = voice.getInLink();
				RdLinkElement outlink = attri.getOutLink();
				RdNodeElement jointNode = inlink.getJointPoint(outlink);
				// checkNodeVoice handles pairs whose node has no cross set. It also handles pairs
				// that meet at the guide's own node, even when a cross exists.
				if (crosses == null || jointNode == voice.getNode()) {
					checkNodeVoice(inlink, outlink, jointNode, attri, voiceId);
					continue;
				}
				// A non-null but empty cross set also ends up here when the pair meets away from
				// the guide's node, and such pairs are skipped without an error.
				if (crosses.size() != 1) {
					logger.info(node.getId());
					logger.error("路口数据错误，检查跳过");
					continue;
				}

				RdCrossElement cross = (RdCrossElement) crosses.toArray()[0];

				if(voice.getId()==40063084)
					logger.error("Test1");
				// Only crosses of type 1 are checked. An exception from the chain check is logged
				// with the guide id, and that attribute is skipped.
				if (cross.getType() == 1) {

					try {
						checkSingleVoice(inlink, outlink, attri, voiceId, cross);
					} catch (Exception e) {
						logger.info(voice.getId() + e.getMessage());
					}
				}
			}

		}

		if (!this.dbOutput.commit()) {
			logger.error(ruleId + "结果输出失败, " + this.dbOutput.getErrorMessage());
			return false;
		}
		logger.info("检查任务" + taskName + "---" + ruleId + "检查规则(语音引导-引导错误)结束");

		return true;
	}

	
	public void checkSingleVoice(RdLinkElement inlink, RdLinkElement outlink, RdVoiceAttribute voice, long voiceid,
			RdCrossElement cross) {

		// Attributes with relationship type 2 are exempt, here and in checkNodeVoice.
		if (voice.getRelationShipType() == 2)
			return;

		ObjectArrayList<RoadChain> chains = cross.getGoThroughChain(null);

		ObjectListIterator<RoadChain> chainIter = chains.iterator();

		// Keeps only the chains whose first link is the inlink and whose last link is the outlink.
		// Removing through the iterator avoids a ConcurrentModificationException.
		while (chainIter.hasNext()) {
			RoadChain roadChain = chainIter.next();
			if (roadChain.get(0).equals(inlink) && roadChain.get(roadChain.size() - 1).equals(outlink)) {
			} else
				chainIter.remove();
		}

		// An error is raised when no chain through the cross leads from the inlink to the outlink.
		if (chains.size() == 0) {
			addError(voiceid, voice.getDetailPid(), "引导错误");
		}

	}

	/**
	 * 实现检测单条语音引导与相关路口信息
	 * 
	 */
	public void checkNodeVoice(RdLinkElement inlink, RdLinkElement outlink, RdNodeElement jointNode,
			RdVoiceAttribute voice, long voiceid) {

		if (voice.getRelationShipType() == 2)
			return;

		// A null jointNode means the inlink and outlink share no point.
		if (jointNode == null) {
			String ruleDesc="引导错误,语音引导为路口关系，无路口且进入和退出线没有挂接在一个点";
			addError(voiceid, voice.getDetailPid(),ruleDesc);
			return;
		}

		// An inlink with direct 0 or 1 accepts an outlink with direct 0 or 1. An outlink with
		// direct 2 must start at jointNode, and one with direct 3 must end there; any other
		// outlink is an error.
		if (inlink.getDirect() == 1 || inlink.getDirect() == 0) {
			if (outlink.getDirect() == 1 || outlink.getDirect() == 0)
				return;
			if (outlink.getDirect() == 2 && outlink.getStartNode() == jointNode
					|| outlink.getDirect() == 3 && outlink.getEndNode() == jointNode)
				return;

			addError(voiceid, voice.getDetailPid(), "引导错误");
		} else if (inlink.getDirect() == 2 && inlink.getStartNode() == jointNode
				|| inlink.getDirect() == 3 && inlink.getEndNode() == jointNode)
			addError(voiceid, voice.getDetailPid(), "引导错误");
		else {

			// An inlink with direct 2 that starts at jointNode, or direct 3 that ends there, is
			// reported above regardless of the outlink. Every other inlink reaches this branch and
			// gets the same outlink test. For example, an inlink with direct 3 that starts at
			// jointNode, paired with an outlink with direct 2 that starts there, passes.
			if (outlink.getDirect() == 1 || outlink.getDirect() == 0)
				return;
			if (outlink.getDirect() == 2 && outlink.getStartNode() == jointNode
					|| outlink.getDirect() == 3 && outlink.getEndNode() == jointNode)
				return;

			addError(voiceid, voice.getDetailPid(), "引导错误");
		}
	}

	/**
	 * Each error names the guide id and the attribute's detail pid; a failed add is only logged.
	 */
	public void addError(long voiceid, long detailid, String desc) {
		ErrorItem item = new ErrorItem(this.taskName, this.ruleId, desc);
		item.addPartObject("RD_VOICEGUIDE", voiceid);
		item.addPartObject("RD_VOICEGUIDE_DETAIL", detailid);
		if (!this.dbOutput.AddException(item)) {
			logger.error(ruleId + "结果输出失败, in VoiceViaLinksRule18014: " + this.dbOutput.getErrorMessage());
		}
	}

}
