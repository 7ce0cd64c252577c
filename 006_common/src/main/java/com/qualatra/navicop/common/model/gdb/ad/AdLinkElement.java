/*
 * Holds one administrative-division boundary link. It keeps its start and end node objects, a
 * byte-coded kind, form, scale and edit flag, its length, and the list of mesh ids it lies in. It
 * can also find the node it shares with another link.
 */
package com.qualatra.navicop.common.model.gdb.ad;

import com.qualatra.navicop.common.mapcontext.GeomElement;

import java.util.List;

/**
 * 行政区划线类
 * 
 */
public class AdLinkElement extends GeomElement
{
	private AdNodeElement	sNode;
	private AdNodeElement	eNode;
	private byte			kind;
	private byte			form;
	private double			length;
	private byte			scale;
	private byte			editFlag;
	private List<Integer>	meshArray;

	public AdNodeElement getSNode()
	{
		return this.sNode;
	}

	public void setSNode( final AdNodeElement node )
	{
		this.sNode = node;
	}

	public AdNodeElement getENode()
	{
		return this.eNode;
	}

	public void setENode( final AdNodeElement node )
	{
		this.eNode = node;
	}

	public double getLength()
	{
		return this.length;
	}

	public void setLength( final double length )
	{
		this.length = length;
	}

	public byte getEditFlag()
	{
		return this.editFlag;
	}

	public void setEditFlag( final byte editFlag )
	{
		this.editFlag = editFlag;
	}

	public List<Integer> getMeshArray()
	{
		return this.meshArray;
	}

	public void setMeshArray( final List<Integer> meshArray )
	{
		this.meshArray = meshArray;
	}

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

	public byte getScale()
	{
		return this.scale;
	}

	public void setScale( final byte scale )
	{
		this.scale = scale;
	}

	/**
	 * Returns the node this link shares with the given link, or null when the argument is null or
	 * no end is shared. The start node is tested before the end node, so when two links share both
	 * ends the start node is returned. Nodes are compared with equals. sNode must be set, and
	 * eNode must also be set whenever sNode matches neither end of the other link.
	 */
	public AdNodeElement getJointPoint( final AdLinkElement link )
	{
		if ( link == null )
		{
			return null;
		}

		if ( this.sNode.equals( link.getSNode() ) || this.sNode.equals( link.getENode() ) )
		{
			return this.sNode;
		}
		else if ( this.eNode.equals( link.getSNode() ) || this.eNode.equals( link.getENode() ) )
		{
			return this.eNode;
		}
		else
		{
			return null;
		}
	}
}
