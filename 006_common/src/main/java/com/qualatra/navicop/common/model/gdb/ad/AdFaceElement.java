/*
 * An administrative-area face: a geometry element with region, admin and mesh ids, measured area
 * and perimeter, an edit flag, and the records of the links that bound it. Values are filled only
 * through setters. The topo list stays null until setFaceTopoList is called, and the getter
 * returns that same list, so changes made through it alter this face.
 */
package com.qualatra.navicop.common.model.gdb.ad;

import com.qualatra.navicop.common.mapcontext.GeomElement;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

/**
 * 行政区划面类
 */
public class AdFaceElement extends GeomElement {
	// 区划号
	private long regionId;
	// 面积
	private double area;
	// 周长
	private double perimeter;
	// 图幅号
	private int meshId;
	// 更新标识
	private byte editFlag;
	// 行政区划代码
	private long adminId;
	// 构成面的线
	private ObjectArrayList<AdFaceTopo> faceTopoList;

	public long getRegionId() {
		return regionId;
	}

	public void setRegionId(long regionId) {
		this.regionId = regionId;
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

	public byte getEditFlag() {
		return editFlag;
	}

	public void setEditFlag(byte editFlag) {
		this.editFlag = editFlag;
	}

	public long getAdminId() {
		return adminId;
	}

	public void setAdminId(long adminId) {
		this.adminId = adminId;
	}

	public ObjectArrayList<AdFaceTopo> getFaceTopoList() {
		return faceTopoList;
	}

	public void setFaceTopoList(ObjectArrayList<AdFaceTopo> faceTopoList) {
		this.faceTopoList = faceTopoList;
	}
}
