/*
 * Holds one land-use face as a geometry element: its feature ID, kind, area, perimeter, mesh ID
 * and edit flag, plus a list of names and a list of topology records that tie the face to its
 * links. Both lists start as null and stay null until a setter assigns them, so readers must check
 * for null before iterating.
 */
package com.qualatra.navicop.common.model.gdb.lu;

import com.qualatra.navicop.common.mapcontext.GeomElement;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

/**
 * @ClassName: LuFaceElement
 * @Description: 土地利用面类
 */
public class LuFaceElement extends GeomElement {
	// 要素ID
	private long featureId;
	// 种别
	private byte kind;
	// 面积
	private double area;
	// 周长
	private double perimeter;
	// 图幅号
	private int meshId;
	// 更新标识
	private byte editFlag;
	// 面名称数组
	private ObjectArrayList<LuFaceName> faceNameList = null;
	// 构成面的LINK
	private ObjectArrayList<LuFaceTopo> faceTopoList = null;

	public long getFeatureId() {
		return featureId;
	}

	public void setFeatureId(long featureId) {
		this.featureId = featureId;
	}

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

	public ObjectArrayList<LuFaceName> getFaceNameList() {
		// Returns the stored list itself, so changes made through it change this face; it is null
		// if never set.
		return faceNameList;
	}

	public void setFaceNameList(ObjectArrayList<LuFaceName> faceNameList) {
		this.faceNameList = faceNameList;
	}

	public ObjectArrayList<LuFaceTopo> getFaceTopoList() {
		return faceTopoList;
	}

	public void setFaceTopoList(ObjectArrayList<LuFaceTopo> faceTopoList) {
		this.faceTopoList = faceTopoList;
	}

	public byte getEditFlag() {
		return editFlag;
	}

	public void setEditFlag(byte editFlag) {
		this.editFlag = editFlag;
	}
	
	
	
}
