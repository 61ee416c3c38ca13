/*
 * Base for ItemComparator subclasses carrying a tag number fixed at construction.
 */
package com.melrinia.util;

public abstract class TaggedObject extends ItemComparator
{
    int tagNumber;

    public TaggedObject( int tagNumber )
    {
        this.tagNumber = tagNumber;
    }
}
