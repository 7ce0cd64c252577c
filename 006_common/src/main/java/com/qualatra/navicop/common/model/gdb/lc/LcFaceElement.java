/*
 * Data holder for one land-cover face: identity and kind codes, area and perimeter, its mesh, edit
 * and display attributes, and lists of its names and topology records. Each member is a plain
 * field with a getter and setter, and no method checks or derives a value.
 */
package com.qualatra.navicop.common.model.gdb.lc;

import com.qualatra.navicop.common.mapcontext.GeomElement;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

/**
 * 土地覆盖面对象
 */
public class LcFaceElement extends GeomElement {
	/** 唯一号码，用来在数据库中做永久标示用 **/
	private long featureId;

	/**
	 * 种别码 0 空 1 水系 12 海洋 2 绿地 3 时令河湖泊 8 植生栽培地 17 冰雪地 4 城市建设区
	 */
	private byte kind;

	/** 面积 **/
	private double area;

	/** 周长 **/
	private double perimeter;
	
	/**图幅号*/
	private int meshId;
	
	/**
	 * 0,初始化
	 * 
	 * 1,删除
	 * 
	 * 2,更新
	 * 
	 * 3,新增
	 */
	private byte editFlag;
	
	/**
	 * 指眺望数据类型，数据制作时使用，与代码表相关联
		空
		1 顶点眺望数据
		2 顶点和区域眺望数据
		等等
		比如"1"
	 */
	private byte form;
	
	private byte displayClass;
	
	/**
	 * 规模
		1 未定义
		3 小
		4 中（默认值）
		5 大
	 */
	private byte scale;
	
	/**
	 * 详细度区分
		0 普通（默认）
		1 高详细度
	 */
	private byte detailFlag;

	/** 面名称 **/
	private ObjectArrayList<LcFaceName> faceNameList = null;

	/** 面拓扑关系 **/
	private ObjectArrayList<LcFaceTopo> faceTopoList = null;

	public long getFeatureId() {
		return featureId;
	}

	public void setFeatureId(long featureId) {
		this.featureId = featureId;
	}

	/**
	 * kind is stored as a byte, so codes must lie in -128 to 127; the codes listed on the field
	 * fit.
	 */
	public byte getKind() {
		return kind;
	}

	public void setKind(byte kind) {
		this.kind = kind;
	}

	public double getArea() {
		return area;
	}

	public void setArea(double area) {
		this.area = area;
	}

	public double getPerimeter() {
		return perimeter;
	}

	public void setPerimeter(double perimeter) {
		this.perimeter = perimeter;
	}

	public int getMeshId() {
		return meshId;
	}

	public void setMeshId(int meshId) {
		this.meshId = meshId;
	}

	/**
	 * Both lists are null until a setter runs, so callers must handle null rather than an empty
	 * list; the getter returns the stored list itself, so changes made through it reach this face.
	 */
	public ObjectArrayList<LcFaceName> getFaceNameList() {
		return faceNameList;
	}

	public void setFaceNameList(ObjectArrayList<LcFaceName> faceNameList) {
		this.faceNameList = faceNameList;
	}

	public ObjectArrayList<LcFaceTopo> getFaceTopoList() {
		return faceTopoList;
	}

	public void setFaceTopoList(ObjectArrayList<LcFaceTopo> faceTopoList) {
		this.faceTopoList = faceTopoList;
	}

	public byte getEditFlag() {
		return editFlag;
	}

	/**
	 * Accepts any byte; nothing here limits it to the 0 to 3 codes described on the field.
	 */
	public void setEditFlag(byte editFlag) {
		this.editFlag = editFlag;
	}

	public byte getForm() {
		return form;
	}

	public void setForm(byte form) {
		this.form = form;
	}

	public byte getDisplayClass() {
		return displayClass;
	}

	public void setDisplayClass(byte displayClass) {
		this.displayClass = displayClass;
	}

	public byte getScale() {
		return scale;
	}

	public void setScale(byte scale) {
		this.scale = scale;
	}

	public byte getDetailFlag() {
		return detailFlag;
	}

	public void setDetailFlag(byte detailFlag) {
		this.detailFlag = detailFlag;
	}
}
