/*
 * Keeps, per element, a lazily built index of related elements grouped by the simple class name of
 * each related element's runtime class. registerRelationship creates the map and the group on
 * first use. The lookup methods treat a missing map or group as empty, returning 0 or null without
 * creating anything. clear empties the index but keeps the map allocated.
 */
package com.qualatra.navicop.common.mapcontext;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

/**
 * 地图元素基类
 * 
 */
public class ElementBase implements IElement
{
    /**
     * Stays null until the first registration, so an element with no relationships allocates
     * nothing.
     */
    private Object2ObjectOpenHashMap<String, ObjectOpenHashSet<IElement>> relatedElements = null;

    public ElementBase()
    {
    }

    public void registerRelationship(IElement e)
    {
        if (relatedElements == null)
        {
            relatedElements = new Object2ObjectOpenHashMap<String, ObjectOpenHashSet<IElement>>();
        }

        // Grouping uses the simple name only, so classes with the same simple name in different
        // packages share one group.
        String clsName = e.getClass().getSimpleName();
        ObjectOpenHashSet<IElement> elements = relatedElements.get(clsName);
        if (elements == null)
        {
            elements = new ObjectOpenHashSet<IElement>();
            relatedElements.put(clsName, elements);
        }
        elements.add(e);
    }

    public void unRegisterRelationship(IElement e)
    {
        if (relatedElements == null)
        {
            return;
        }

        String clsName = e.getClass().getSimpleName();
        ObjectOpenHashSet<IElement> elements = relatedElements.get(clsName);
        if (elements == null)
        {
            return;
        }

        // An emptied group stays in the map, so later counts give 0 and getRelateElements returns
        // an empty set instead of null.
        elements.remove(e);
    }

    public int getRelatedElementCount(Class<?> cls)
    {
        if (relatedElements == null)
        {
            return 0;
        }

        String clsName = cls.getSimpleName();
        ObjectOpenHashSet<IElement> elements = relatedElements.get(clsName);
        if (elements == null)
        {
            return 0;
        }

        return elements.size();
    }

    public <T extends IElement> ObjectIterator<T> getRelateElementIterator(Class<T> cls)
    {
        ObjectOpenHashSet<T> elements = getRelateElements(cls);
        if (elements == null)
        {
            return null;
        }

        return elements.iterator();
    }

    public <T extends IElement> ObjectOpenHashSet<T> getRelateElements(Class<T> cls)
    {
        if (relatedElements == null)
        {
            return null;
        }

        String clsName = cls.getSimpleName();
        return (ObjectOpenHashSet<T>) relatedElements.get(clsName);
    }

    @Override
    public void clear()
    {
        if(relatedElements != null)
        {
            relatedElements.clear();
        }
    }
}
