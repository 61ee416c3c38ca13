package com.melrinia.util;

/**
 * Natural order of comparable objects (a null first); other objects by their text.
 */
class DefaultComparator implements ObjectComparator {
    @Override
    public int compare(Object obj1, Object obj2) {
        if (obj1 == null || obj2 == null)
            return obj1 == null ? (obj2 == null ? 0 : -1) : 1;
        if (obj1 instanceof java.lang.Comparable && obj1.getClass().isInstance(obj2))
            return ((java.lang.Comparable) obj1).compareTo(obj2);
        return obj1.toString().compareTo(obj2.toString());
    }
}
