/*
 * Matches when the second element's id equals the stored id; the first argument is ignored, and
 * toString shows only the id.
 */
package com.melrinia.util;

public final class IdMatchFilter extends ItemComparator
{
    private String id;

    public IdMatchFilter(String id)
    {
        this.id = id;
    }

    @Override
    public boolean compare(Element2 element1, Element2 element2)
    {
        return element2.getId().equals(id);
    }

    public String toString()
    {
        return String.format("%s", id);
    }
}
