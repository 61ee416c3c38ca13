/*
 * Matches a node when the element just before it satisfies the wrapped comparator against the
 * expected element.
 */
package com.melrinia.util;

class PrevNodeMatcher extends WrapperBase
{

    public PrevNodeMatcher(ItemComparator comparator)
    {
        delegate = comparator;
    }

    @Override
    public boolean compare(Element2 expected, Element2 nodeToCompare)
    {
        // A node that is the expected element itself gives false, as does a node with no previous
        // element.
        if(expected == nodeToCompare)
            return false;
        Element2 prev = nodeToCompare.getPrevious();
        return prev != null && delegate.compare(expected, prev);
    }

    @Override
    public String toString()
    {
        return String.format(":prev%s", new Object[] {
            delegate
        });
    }
}
