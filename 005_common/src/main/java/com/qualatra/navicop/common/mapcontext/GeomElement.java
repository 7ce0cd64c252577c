/*
 * An id-bearing element that also carries an optional geometry, which may stay null. toString and
 * clear both check for null before touching it, and clear runs the inherited clear before clearing
 * the geometry.
 */
package com.qualatra.navicop.common.mapcontext;

import com.qualatra.navicop.common.geometry.Shape;

/**
 * 带几何形态的元素
 * 
 */
public class GeomElement extends ElementWithID
{
    protected Shape geometry = null;

    public GeomElement()
    {
    }

    public GeomElement(long id, Shape geometry)
    {
        setId(id);
        this.geometry = geometry;
    }

    public void setGeometry(Shape geometry)
    {
        this.geometry = geometry;
    }

    public Shape geometry()
    {
        return this.geometry;
    }

    @Override
    public String toString()
    {
        if (geometry != null)
        {
            return "GeomElement [id=" + getId() + ", geometry=" + geometry.toString() + "]";
        } else
        {
            return "GeomElement [id=" + getId() + "]";
        }
    }

    @Override
    public void clear()
    {
        // Parent state is reset even when geometry is null.
        super.clear();
        if (geometry != null)
        {
            geometry.clear();
        }
    }
}
