/*
 * Plain data holder for one zone face: its region, area, perimeter, mesh and edit flag, plus the
 * list of ZnFaceTopo records for the lines that form the face; the accessors do no checks or
 * derivation.
 */
package com.qualatra.navicop.common.model.gdb.zone;

import com.qualatra.navicop.common.mapcontext.GeomElement;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

/**
 * 区域面类
 */
public class ZnFaceElement extends GeomElement {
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
	// 构成面的线
	private ObjectArrayList<ZnFaceTopo> faceTopoList;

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

	/**
	 * Returns the stored list itself, so changes made through it alter this face; it is null until
	 * setFaceTopoList is called.
	 */
	public ObjectArrayList<ZnFaceTopo> getFaceTopoList() {
		return faceTopoList;
	}

	public void setFaceTopoList(ObjectArrayList<ZnFaceTopo> faceTopoList) {
		this.faceTopoList = faceTopoList;
	}
}
