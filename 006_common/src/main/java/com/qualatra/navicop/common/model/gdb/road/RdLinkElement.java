/*
 * Models one road link as a GeomElement. Its inherited id doubles as the link pid, two
 * RdNodeElement references mark its ends, and many byte codes hold its attributes. Form codes live
 * in a ByteOpenHashSet that hasForm queries, and the classification predicates combine those form
 * tests with kind and multiDigitized. Names sit in a list of RdLinkName records, each owning a
 * list of RdName, and the name queries filter the records by nameClass 1 or 2. The form set, name
 * list and limit list start null; hasForm then answers false and the name queries answer null.
 */
package com.qualatra.navicop.common.model.gdb.road;

import com.qualatra.navicop.common.mapcontext.GeomElement;

import it.unimi.dsi.fastutil.bytes.ByteOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Iterator;
import java.util.LinkedList;

/** 
 * @ClassName: RdLinkElement 
 * @Description: A0001  Link
 *  
 */
public class RdLinkElement extends GeomElement {
	/**
	 * No separate pid is kept: the pid is the inherited id, so setLinkPid and setId write the same
	 * value.
	 */
	public long getLinkPid() {
		return this.getId();
	}
	public void setLinkPid(long linkPid) {
		this.setId(linkPid);
	}
	
	
    // Link的起点 
    private RdNodeElement sNode = null;
    
    /**
     * The end nodes are plain references that start null. getJointPoint calls equals on both, so
     * set both before calling it.
     */
    public RdNodeElement getStartNode() {
		return sNode;
	}
	public void setStartNode(RdNodeElement sNode) {
		this.sNode = sNode;
	}
	public RdNodeElement getEndNode() {
		return eNode;
	}
	public void setEndNode(RdNodeElement eNode) {
		this.eNode = eNode;
	}

	// Link的终点
    private RdNodeElement eNode = null;
    
    // Link种别 
    private byte kind; 

    // 道路通行Link方向 码表
    private byte direct;

    // 准用车种
    private byte appInfo;

    // 收费信息
    private byte tollInfo;

    // 扩充导航Link属性
    private byte routeAdopt;

    // 分离标志
    private byte multiDigitized;

    // 开发状态
    private byte developState;

    // 分道参考Link属性
    private byte imiCode;

    // 特殊交通区域
    private byte specialTraffic;

    // 功能等级 码表
    private byte functionClass;

    // 市区标识
    private byte urban;

    // 铺设状态
    private byte paveStatus;

    // 车道数
    private byte laneNum;

    // 左侧车道数
    private byte laneLeft;

    // 右侧车道数
    private byte laneRight;

    // 分车道数
    private byte laneClass;

    // 道路宽度
    private int width;

    // 桥属性
    private byte viaduct;

    // 道路左右侧地区码
    private long leftRegionId;

    /**
     * Set independently of leftRegionId; nothing ties the two together.
     */
    private long rightRegionId;

    // _LENGTH
    private double length;

    // 图幅号
    private int meshId;

    // 路灯区分
    private byte streetLight;

    // 停车场区分
    private byte parkingLot;

    // ADAS扩充
    private byte adasFlag;

    // 人行道区分
    private byte sideWalkFlag;

    // 人行梯道区分
    private byte walkStairFlag;
    
    // 编辑类型
    private byte editFlag;

    // 备注
    private String memo = null;

    /**
     * These five codes get their accessors near the end of the class, after the name and node
     * helpers.
     */
    private byte srcFlag;

    private byte diciType;

    private byte walkFlag;
    
    private byte digitalLevel;

    private byte oneWayMark;

    // 道路形态
    private ByteOpenHashSet linkFormSet = null;
    
    // Link名称
    private LinkedList<RdLinkName> linkNameList = null;
    
    /**
     * Static nested record for one link name, so it needs no enclosing link. The name queries
     * below read only its nameClass, seqNum and nameList.
     */
    static public class RdLinkName {
		// 号码
		private byte seqNum;

		// 名称分类
		private byte nameClass;

		// 名称类型
		private byte nameType;

		// 制作来源
		private byte srcFlag;

		// 名称用途
		private byte routeAtt;
		
		// 名称修饰
		private byte code;

		// 当前Link名称Name集合
		private ObjectArrayList<RdName> nameList;
		
		public byte getSeqNum(){
			return seqNum;
		}
		public void setSeqNum(byte seqNum){
			this.seqNum = seqNum;
		}
		
		public ObjectArrayList<RdName> getNameList(){
			return nameList;
		}
		/**
		 * Stores the caller's list as is. getOfficalNames and getAliasNames read it at call time,
		 * so later edits to it show up in their results.
		 */
		public void setNameList(ObjectArrayList<RdName> nameList){
			this.nameList = nameList;
		}
		
		public byte getNameClass() {
	        return nameClass;
	    }
	
	    public void setNameClass(byte nameClass) {
	        this.nameClass = nameClass;
	    }
	
	    public byte getNameType() {
	        return nameType;
	    }
	
	    public void setNameType(byte nameType) {
	        this.nameType = nameType;
	    }
	
	    public byte getSrcFlag() {
	        return srcFlag;
	    }
	
	    public void setSrcFlag(byte srcFlag) {
	        this.srcFlag = srcFlag;
	    }
	
	    public byte getRouteAtt() {
	        return routeAtt;
	    }
	
	    public void setRouteAtt(byte routeAtt) {
	        this.routeAtt = routeAtt;
	    }
	
	    public byte getCode() {
	        return code;
	    }
	
	    public void setCode(byte code) {
	        this.code = code;
	    }
    }
    
    // Link限制
    private LinkedList<RdLinkLimit> linkLimits = null;
    
    public byte getKind() {
        return kind;
    }

    public void setKind(byte kind) {
        this.kind = kind;
    }

    public byte getDirect() {
        return direct;
    }

    public void setDirect(byte direct) {
        this.direct = direct;
    }

    public byte getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(byte appInfo) {
        this.appInfo = appInfo;
    }

    public byte getTollInfo() {
        return tollInfo;
    }

    public void setTollInfo(byte tollInfo) {
        this.tollInfo = tollInfo;
    }

    public byte getRouteAdopt() {
        return routeAdopt;
    }

    public void setRouteAdopt(byte routeAdopt) {
        this.routeAdopt = routeAdopt;
    }

    public byte getMultiDigitized() {
        return multiDigitized;
    }

    public void setMultiDigitized(byte multiDigitized) {
        this.multiDigitized = multiDigitized;
    }

    public byte getDevelopState() {
        return developState;
    }

    public void setDevelopState(byte developState) {
        this.developState = developState;
    }

    public byte getImiCode() {
        return imiCode;
    }

    public void setImiCode(byte imiCode) {
        this.imiCode = imiCode;
    }

    public byte getSpecialTraffic() {
        return specialTraffic;
    }

    public void setSpecialTraffic(byte specialTraffic) {
        this.specialTraffic = specialTraffic;
    }

    public byte getFunctionClass() {
        return functionClass;
    }

    public void setFunctionClass(byte functionClass) {
        this.functionClass = functionClass;
    }

    public byte getUrban() {
        return urban;
    }

    public void setUrban(byte urban) {
        this.urban = urban;
    }

    public byte getPaveStatus() {
        return paveStatus;
    }

    public void setPaveStatus(byte paveStatus) {
        this.paveStatus = paveStatus;
    }

    /**
     * laneNum, laneLeft and laneRight are stored separately; no accessor checks that the side
     * counts add up to the total.
     */
    public byte getLaneNum() {
        return laneNum;
    }

    public void setLaneNum(byte laneNum) {
        this.laneNum = laneNum;
    }

    public byte getLaneLeft() {
        return laneLeft;
    }

    public void setLaneLeft(byte laneLeft) {
        this.laneLeft = laneLeft;
    }

    public byte getLaneRight() {
        return laneRight;
    }

    public void setLaneRight(byte laneRight) {
        this.laneRight = laneRight;
    }

    public byte getLaneClass() {
        return laneClass;
    }

    public void setLaneClass(byte laneClass) {
        this.laneClass = laneClass;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public byte getViaduct() {
        return viaduct;
    }

    public void setViaduct(byte viaduct) {
        this.viaduct = viaduct;
    }

    public long getLeftRegionId() {
        return leftRegionId;
    }

    public void setLeftRegionId(long leftRegionId) {
        this.leftRegionId = leftRegionId;
    }

    public long getRightRegionId() {
        return rightRegionId;
    }

    public void setRightRegionId(long rightRegionId) {
        this.rightRegionId = rightRegionId;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public int getMeshId() {
        return meshId;
    }

    public void setMeshId(int meshId) {
        this.meshId = meshId;
    }

    public byte getStreetLight() {
        return streetLight;
    }

    public void setStreetLight(byte streetLight) {
        this.streetLight = streetLight;
    }

    public byte getParkingLot() {
        return parkingLot;
    }

    public void setParkingLot(byte parkingLot) {
        this.parkingLot = parkingLot;
    }

    public byte getAdasFlag() {
        return adasFlag;
    }

    public void setAdasFlag(byte adasFlag) {
        this.adasFlag = adasFlag;
    }

    public byte getSideWalkFlag() {
        return sideWalkFlag;
    }

    public void setSideWalkFlag(byte sideWalkFlag) {
        this.sideWalkFlag = sideWalkFlag;
    }

    public byte getWalkStairFlag() {
        return walkStairFlag;
    }

    public void setWalkStairFlag(byte walkStairFlag) {
        this.walkStairFlag = walkStairFlag;
    }

    public byte getEditFlag() {
        return editFlag;
    }

    public void setEditFlag(byte editFlag) {
        this.editFlag = editFlag;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * Keeps the caller's set as is, so later edits to it change what hasForm and every predicate
     * built on it report. A null set makes hasForm return false for every code.
     */
    public void setLinkFormSet(ByteOpenHashSet formSet) {
        this.linkFormSet = formSet;
    }
    
    public ByteOpenHashSet getLinkFormSet() {
        return this.linkFormSet;
    }

    /**
     * Stored and returned as given. getLinkLimits returns null, not an empty list, until this has
     * been called.
     */
    public void setLinkLimits(LinkedList<RdLinkLimit> linkLimits) {
        this.linkLimits = linkLimits;
    }
    
    public LinkedList<RdLinkLimit> getLinkLimits() {
        return this.linkLimits;
    }

	/**
	 * An int literal such as hasForm(10) resolves to this overload, which is the one every
	 * predicate below uses.
	 */
	public boolean hasForm(int formType){
		
		if(linkFormSet == null){
			return false;
		}else{
			// The cast keeps only the low 8 bits, so an int outside -128 to 127 wraps. For
			// example, hasForm(266) tests code 10, since 266 - 256 = 10.
			byte formValue = (byte)formType;
			return linkFormSet.contains(formValue);
		}
	}
	
	/**
	 * Used when the argument is already a byte. The same null rule applies, with no conversion.
	 */
	public boolean hasForm(byte formValue){
		if(linkFormSet == null){
			return false;
		}else{
			return linkFormSet.contains(formValue);
		}
	}
	
	/**
     * 获取第一官方汉字名称
     */
    public RdName getFirstOfficalChineseName() {
    	// Works in two passes: it first picks one name record, then searches only that record's
    	// names. A Chinese name on any other class-1 record is never returned.
    	if (linkNameList == null)
            return null;
    	
        Iterator<RdLinkName> iter = linkNameList.iterator();
        RdLinkName  linkName = null;
        RdLinkName aimLinkName = null;
        // The start value 1000 is above any byte seqNum, which is at most 127, so the first
        // class-1 record always replaces it.
        int aimSeq = 1000;
        int nameSeq =0;
        while (iter.hasNext()) {
        	linkName = iter.next();
        	if(linkName.getNameClass() == 1){
        		nameSeq = linkName.getSeqNum();
        		// Strict less-than keeps the earliest of equal seqNums. For example, class-1
        		// records with seqNum 3, 2, 2 in that order end with aimSeq 2 and the first of the
        		// two records numbered 2.
        		if(nameSeq < aimSeq){
        			aimSeq = nameSeq;
        			aimLinkName = linkName;
        		}	
        	}   	
        }
        // Reached when the list holds no record of nameClass 1, including when the list is empty.
        if (aimLinkName == null)
            return null;
        ObjectArrayList<RdName> names = aimLinkName.getNameList();
        for(RdName name : names){
        	// Returns the first name whose language code matches CHI or CHT, ignoring case. If the
        	// chosen record has neither, the method returns null.
        	if(name.getLangCode().equalsIgnoreCase("CHI") || name.getLangCode().equalsIgnoreCase("CHT")){
        		return name;
        	}
        }
        return null;
    }
    
    /**
     * 获取官方名称set
     */
    public ObjectOpenHashSet<RdName> getOfficalNames(){
    	// Returns null when names were never set, but an empty set when names exist and none has
    	// nameClass 1, so callers can tell the two cases apart.
    	if (linkNameList == null)
            return null;
    	
        Iterator<RdLinkName> iter = linkNameList.iterator();
        ObjectOpenHashSet<RdName> officalNameSet = new ObjectOpenHashSet<RdName>();
        RdLinkName  linkName = null;
        while (iter.hasNext()) {
        	linkName = iter.next();
        	if(linkName.getNameClass() == 1){
        		ObjectArrayList<RdName> names = linkName.getNameList();
        		if(names != null){
        			// Merging through a hash set drops repeats across records, as decided by
        			// RdName's equals and hashCode. Records whose nameList is null are skipped.
        			officalNameSet.addAll(names);
        		}
        	}   	
        }
        return officalNameSet;
    }
    
    /**
     * 获取别名名称set
     */
    public ObjectOpenHashSet<RdName> getAliasNames(){
    	// Same shape as getOfficalNames but gathers records of nameClass 2. It returns null when
    	// names are unset and an empty set when none match.
    	if (linkNameList == null)
            return null;
    	
        Iterator<RdLinkName> iter = linkNameList.iterator();
        ObjectOpenHashSet<RdName> aliasNameSet = new ObjectOpenHashSet<RdName>();
        RdLinkName  linkName = null;
        while (iter.hasNext()) {
        	linkName = iter.next();
        	if(linkName.getNameClass() == 2){
        		ObjectArrayList<RdName> names = linkName.getNameList();
        		if(names != null){
        			aliasNameSet.addAll(linkName.getNameList());
        		}
        	}   	
        }
        return aliasNameSet;
    }

    /**
     * 获取与输入link的联通点
     * 
     * @param link
     */
    public RdNodeElement getJointPoint(RdLinkElement link) {
    	// Compares nodes by equals, this link's start node first. If that node touches either end
    	// of the other link it wins, so two links sharing both ends get this link's start node.
    	// Returns null for a null link or when no node is shared.
    	if(link == null){
    		return null;
    	}
    	if(sNode.equals(link.getStartNode()) || sNode.equals(link.getEndNode())){
    		return sNode;
    	}else if(eNode.equals(link.getStartNode()) || eNode.equals(link.getEndNode())){
    		return eNode;
    	}else{
    		return null;
    	}
    }
    
    /**
     * 设置名称
     * 
     * @param nameList
     */
    public void setLinkNames(LinkedList<RdLinkName> nameList) {
        // Replaces the whole list by reference; passing null clears the names, so the name queries
        // return null.
        linkNameList = nameList;
    }
    
    /**
     * 名称迭代器
     */
    public Iterator<RdLinkName> linkNameIterator() {
        // Returns null rather than an empty iterator when names are unset, so callers must check
        // before looping.
        if (linkNameList == null)
            return null;
        return linkNameList.iterator();
    }
    
    /**
     * 获取制作来源
     * 
     * @return 制作来源
     */
    public byte getSrcFlag() {
        return srcFlag;
    }

    /**
     * 设置制作来源
     * 
     * @param srcFlag
     *            制作来源
     */
    public void setSrcFlag(byte srcFlag) {
        this.srcFlag = srcFlag;
    }

    /**
     * 获取字典代码类型
     * 
     * @return 字典代码类型
     */
    public byte getDiciType() {
        return diciType;
    }

    /**
     * 设置代码类型
     * 
     * @param diciType
     *            代码类型
     */
    public void setDiciType(byte diciType) {
        this.diciType = diciType;
    }

    /**
     * 获取徒步区分
     * 
     * @return 徒步区分
     */
    public byte getWalkFlag() {
        return walkFlag;
    }

    /**
     * 设置徒步区分
     * 
     * @param walkFlag
     *            徒步区分
     */
    public void setWalkFlag(byte walkFlag) {
        this.walkFlag = walkFlag;
    }
    
    public byte getDigitalLevel() {
        return digitalLevel;
    }

    public void setDigitalLevel(byte digitalLevel) {
        this.digitalLevel = digitalLevel;
    }
    
    public byte getOneWayMark() {
        return oneWayMark;
    }

    public void setOneWayMark(byte oneWayMark) {
        this.oneWayMark = oneWayMark;
    }

    /**
     * 判断是否是空属性的道路
     * 
     * @return true 空属性道路
     */
    public boolean isNullAtrr() {
    	// A null form set makes each hasForm call false, so such a link counts as null-attribute
    	// unless multiDigitized is 1. Each || chain stops at its first match.
    	boolean isNullAtri1 = hasForm(10)//桥 
    			               || hasForm(11) //高架路
    			               || hasForm(31) //IC/JCT
    			               || hasForm(12) //隧道
    			               || hasForm(13) //道路出入口
    			               || multiDigitized == 1 //线 分离
    			               || hasForm(50) //停车场出入口
    			               || hasForm(34) //辅路
    			               || hasForm(23) //匝道
    			               || hasForm(33) //环岛
    			               || hasForm(20) //电渡
    			               || hasForm(22) //出入口跨线桥
    			               || hasForm(21) //出入口跨线隧道
    			               || hasForm(2); //步行街
    	// A second group of form codes; splitting the test into two booleans does not change the
    	// result, since both are ORed below.
    	boolean isNullAtri2 = hasForm(16) //人渡
    			              || hasForm(17) //步行者天桥
    			              || hasForm(15) //高速内step
    			              || hasForm(14) //高速连接路
    			              || hasForm(51) //人行梯道
    			              || hasForm(36) //人行道
    			              || hasForm(52) //社区内道路
    			              || hasForm(57) //园区内能通车道路
    			              || hasForm(60) //园区内汽车不能通行道路
    			              || hasForm(53) //建筑物内道路
    			              || hasForm(32);//ferry
    	// A hit in either group gives false. Only a link with none of the listed codes and
    	// multiDigitized other than 1 returns true.
    	if(isNullAtri1 || isNullAtri2){
    		return false;
    	}else{
    		return true;
    	}
    }

    /**
     * 判断是否为本线
     * 
     * @return true 本线
     */
    public boolean isBenxian() {
        // kind must be 1 or 2 before any form is checked.
        if (kind != 1 && kind != 2) {
            return false;
        }
        // Needs form 14 and none of 10, 11, 12 or 13; other codes are allowed. For example, kind 1
        // with forms {14, 31} gives true, and with {14, 12} gives false.
        if (hasForm(14) && !hasForm(10) && !hasForm(11) && !hasForm(12) && !hasForm(13)) {
            return true;
        }
        return false;
    }
	 /** 
     * 判断是否为紫联ic
     * @return boolean    
     */
    public boolean isZhilianIC(){
    	// Any nonzero multiDigitized passes this first test.
    	if(multiDigitized==0) return false;
    	if(!hasForm(10)) return false;
    	if(!hasForm(14)) return false;
    	// Reached only after hasForm found codes, so linkFormSet is not null here. Together with
    	// the two checks above, the set must be exactly {10, 14}.
    	if(linkFormSet.size()!=2) return false;
    	return true;
    }
    
    /** 
     * 判断是否为紫联jct
     * @return boolean    
     */
    public boolean isZhilianJCT(){
    	// The same test as isZhilianIC with code 11 in place of 10, so the form set must be
    	// exactly {11, 14} and multiDigitized must be nonzero.
    	if(multiDigitized==0) return false;
    	if(!hasForm(11)) return false;
    	if(!hasForm(14)) return false;
    	if(linkFormSet.size()!=2) return false;
    	return true;
    }
    /** 
     * 判断kind是否相同
     * @param link2
     * @return boolean    
     */
    public boolean isSameKind(RdLinkElement link2){
    	// Compares the kind byte only; link2 must not be null.
    	if(this.kind == link2.getKind()) return true;
    	return false;
    }
    
    /** 
     * 判断路形是否相同
     * @param link2
     * @return boolean    
     */
    public boolean isSameAttr(RdLinkElement link2){
    	// Calls equals on this link's set, so that set must be non-null. Set equality ignores
    	// order, a null set on link2 gives false, and multiDigitized must also match.
    	if(linkFormSet.equals(link2.getLinkFormSet())&&multiDigitized==link2.getMultiDigitized()){
    		return true;
    	}
    	return false;
    }
    
    public boolean isFuLu(){
    	// True only for kind 9 carrying form 34; other forms may also be present.
    	if(kind==9&&hasForm(34)){
    		return true;
    	}
    	return false;
    }
    
    /**
     * @ClassName: RdLinkLimit
     * @Description: Link限制
     * 
     */
    static public class RdLinkLimit {

        // 限制种别
        private byte type;

        // 通行方向
        private byte limitDir;

        // 有效时间
        private String timeDomin;

        // 对象车辆
        private double vehicle;

        // 收费种别
        private byte tollType;

        // 气象条件
        private byte weather;

        // 制作日期
        private String inputTime;

        // 处理动向
        private byte processFlag;

        /**
         * 设置限制种别
         * 
         * @param type 限制种别
         */
        public void setType(byte type) {
            // RdLinkLimit is a plain record: each setter stores its argument and each getter
            // returns it unchanged.
            this.type = type;
        }

        /**
         * 获取限制种别
         * 
         * @return 限制种别
         */
        public byte getType() {
            return type;
        }

        /**
         * 设置通行方向
         * 
         * @param limitDir 通行方向
         */
        public void setLimitDir(byte limitDir) {
            this.limitDir = limitDir;
        }

        /**
         * 获取通行方向
         * 
         * @return 通行方向
         */
        public byte getLimitDir() {
            return limitDir;
        }

        /**
         * 设置有效时间
         * 
         * @param timeDomin 有效时间
         */
        public void setTimeDomin(String timeDomin) {
            // The time domain is kept as raw text; nothing here parses it.
            this.timeDomin = timeDomin;
        }

        /**
         * 获取有效时间
         * 
         * @return 有效时间
         */
        public String getTimeDomin() {
            return timeDomin;
        }
        
        /**
         * 设置对象车辆
         * 
         * @param vehicle 对象车辆
         */
        public void setVehicle(double vehicle) {
            // The vehicle value is a double here, unlike the long used by the lane classes.
            this.vehicle = vehicle;
        }

        /**
         * 获取对象车辆
         * 
         * @return 对象车辆
         */
        public double getVehicle() {
            return vehicle;
        }

        /**
         * Description setTollType():设置收费种别
         * 
         * @param tollType 收费种别
         */
        public void setTollType(byte tollType) {
            this.tollType = tollType;
        }

        /**
         * Description getTollType():获取收费种别
         * 
         * @return tollType 收费种别
         */
        public byte getTollType() {
            return tollType;
        }

        /**
         * Description setWeather():设置气象条件
         *
         * @param weather 气象条件
         */
        public void setWeather(byte weather) {
            this.weather = weather;
        }

        /**
         * Description getWeather():获取气象条件
         * 
         * @return weather 气象条件
         */
        public byte getWeather() {
            return weather;
        }
        
        /**
         * Description setInputTime():制作日期
         * 
         * @param inputTime 制作日期
         */
        public void setInputTime(String inputTime) {
            // Stored as a String exactly as given; nothing here parses or checks its format.
            this.inputTime = inputTime;
        }
        
        /**
         * Description getInputTime():制作日期
         * 
         * @return inputTime 制作日期
         */
        public String getInputTime() {
            return inputTime;
        }

        /**
         * Description setProcessFlag():设置处理动向
         *
         * @param processFlag 处理动向
         */
        public void setProcessFlag(byte processFlag) {
            this.processFlag = processFlag;
        }

        /**
         * Description getProcessFlag():获取处理动向
         * 
         * @return processFlag 处理动向
         */
        public byte getProcessFlag() {
            return processFlag;
        }
    }
    
    
} // end RdLinkElement
