/*
 * Holds one grade-separation crossing: its id and geometry from the parent element, a process
 * flag, and RdGscLink relations, each giving a road link that passes through it with its level,
 * shape point number and direction.
 */
package com.qualatra.navicop.common.model.gdb.combined;

import com.qualatra.navicop.common.mapcontext.GeomElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;

import java.util.LinkedList;

public class RdGscElement extends GeomElement {

	/**
	 * 处理标示 0 初始化 1 已订正 2 已处理,无需订正 3 不可订正
	 **/
	private byte processFlag;

	/**
	 * 立交link关系列表
	 */
	private LinkedList<RdGscLink> rdGscLinks;

	public RdGscElement() {
		super();
	}

	public void setProcessFlag(byte processFlag) {
		this.processFlag = processFlag;
	}

	public byte getProcessFlag(byte processFlag) {
		return this.processFlag;
	}

	/**
	 * Stores the given list itself, not a copy, and the list is null until this is called;
	 * CombinedThemeMapping hands over a list it no longer adds to.
	 */
	public void setRdGscLinks(LinkedList<RdGscLink> rdGscLinks) {
		this.rdGscLinks = rdGscLinks;
	}

	public LinkedList<RdGscLink> getRdGscLinks() {
		return rdGscLinks;
	}

	/**
	 * 立交信息
	 */
	public static class RdGscLink {
		/** 立交层，用于区分上下线的高架桥 **/
		private byte zlevel;

		/** 经过点号，立交link关系中的经过点号依次增大 **/
		private int shpSeqNum;

		/** 方向 0:link方向，1:逆link方向 **/
		private byte startEnd;

		/** 所连的道路link **/
		private RdLinkElement rdLink;

		public RdGscLink() {
			super();
		}
		
		public void setZlevel(byte zlevel){
			this.zlevel = zlevel;
		}
		
		public byte getZlevel(){
			return zlevel;
		}
		
		public void setShpSeqNum(int shpSeqNum){
			this.shpSeqNum = shpSeqNum;
		}
		
		public int getShpSeqNum(){
			return shpSeqNum;
		}
		
		public void setStartEnd(byte startEnd){
			this.startEnd = startEnd;
		}
		
		public byte getStartEnd(){
			return startEnd;
		}

		/**
		 * Receives null when the relation's LINK_PID was not found in the road link layer, so
		 * readers must check it.
		 */
		public void setRdLinkElement(RdLinkElement rdLink){
			this.rdLink = rdLink;
		}
		
		public RdLinkElement getRdLinkElement(){
			return rdLink;
		}

	}
}
