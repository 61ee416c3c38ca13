package com.melrinia.support;

import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * Holds at most MAX_SIZE entries through soft references, so the collector may drop any of them
 * under memory pressure.
 */
class ImageCache {

    private final int MAX_SIZE = 32;

    private ArrayList entries = new ArrayList();

    /**
     * Returns the entry matching the given arguments, creating and caching a new one
     * when no cached entry matches.
     */
    private ImageCacheEntry lookup(GraphicsConfiguration gc, int w, int h, Object[] args) {
        // The scan, the pruning of cleared references and the insert share one lock so two threads
        // cannot add duplicate entries.
        synchronized (this) {
            // Find an existing entry, dropping cleared references
            for (int i = this.entries.size() - 1; i >= 0; i--) {
                ImageCacheEntry entry = (ImageCacheEntry) ((java.lang.ref.SoftReference)(this.entries.get(i))).get();
                if (entry == null) {
                    this.entries.remove(i);
                } else if (entry.equals(gc, w, h, args)) {
                    return entry;
                }                
            }
            
            // Create and return a new entry
            ImageCacheEntry entry = new ImageCacheEntry(gc, w, h, args);
            // Evicts the oldest reference when full; a hit does not move an entry, so order is by
            // creation, not by use.
            if (this.entries.size() == MAX_SIZE) {
                this.entries.remove(0);
            }
            this.entries.add(new java.lang.ref.SoftReference(entry));
            return entry;
        }
    }

    public Image getImage(GraphicsConfiguration gc, int w, int h, Object[] args) {
        return ((ImageCacheEntry) this.lookup(gc, w, h, args)).getImage();
    }

    public void putImage(GraphicsConfiguration gc, int w, int h, Object[] args, Image bimage) {
        ((ImageCacheEntry) this.lookup(gc, w, h, args)).setImage(bimage);
    }
}
