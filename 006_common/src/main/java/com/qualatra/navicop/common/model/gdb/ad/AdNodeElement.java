/*
 * Holds one administrative-division node: a byte-coded kind, form and edit flag read from AD_NODE,
 * plus the list of mesh ids filled in later from AD_NODE_MESH in ascending mesh order.
 */
package com.qualatra.navicop.common.model.gdb.ad;

import com.qualatra.navicop.common.mapcontext.GeomElement;

import java.util.List;

/**
 * 行政区划点类
 * 
 */
public class AdNodeElement extends GeomElement
{
	private byte			kind;
	private byte			form;
	private List<Integer>	meshArray;
	private byte			editFlag;

	public byte getKind()
	{
		return this.kind;
	}

	public void setKind( final byte kind )
	{
		this.kind = kind;
	}

	public byte getForm()
	{
		return this.form;
	}

	public void setForm( final byte form )
	{
		this.form = form;
	}

	public List<Integer> getMeshArray()
	{
		return this.meshArray;
	}

	public void setMeshArray( final List<Integer> meshArray )
	{
		this.meshArray = meshArray;
	}

	public byte getEditFlag()
	{
		return this.editFlag;
	}

	public void setEditFlag( final byte editFlag )
	{
		this.editFlag = editFlag;
	}
}
