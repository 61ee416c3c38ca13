package com.melrinia.util;

import java.util.Map;

/**
 * Enumerates the available entity sets.
 * 
 */
public enum EntitySet {
    
    xhtml(EntityTables.XHTML),
    
    base(EntityTables.BASE),

    extended(EntityTables.EXTENDED);

    /**
     * Returns all entity sets.
     * 
     * @return entity sets
     */
    public static EntitySet[] allValues() {
        // values() already returns a fresh array; the clone keeps callers from altering any shared
        // copy.
        return (EntitySet[])values().clone();
    }

    /**
     * Entities of this set.
     */
     private Map entities;
     
    /**
     * Initializes new entity set.
     * 
     * @param entities descriptor for the set
     */
    EntitySet(Map entities) {
        this.entities = entities;
    }
    
    /**
     * Returns the entities defined in this entity set.
     * 
     * @return entity map
     */
    public Map getEntities() {
        return entities;
    }

    public static EntitySet fromName(String p) {
        // The name must match a constant exactly, case included; an unknown name throws
        // IllegalArgumentException.
        return Enum.valueOf(EntitySet.class, p);
    }

}
