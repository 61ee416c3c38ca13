/*
 * Keeps up to 32 image entries keyed by graphics configuration, size and hints, held through soft
 * references so the garbage collector may reclaim them. Both getImage and setImage go through one
 * synchronized lookup that returns an existing key or creates one, so even a read adds an entry.
 */
package com.melrinia.util;

import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class ImageCache {
    private final int maxSize = 32;
    private ArrayList cache = new ArrayList();

    private ImageCacheKey findOrCreateEntry(GraphicsConfiguration gc,
                                            int width, int height,
                                            Object[] hints) {
        synchronized (this) {
            int size = cache.size();

            // Find entry in cache
            // Reverse loop because we're possibly removing stale
            // SoftReferences and this is simplest when traversing backwards
            for (int i = size - 1; i >= 0; i--) {
                // The scan runs from the newest entry backward, and a match is returned without
                // being moved, so eviction follows insertion order rather than recent use.
                SoftReference ref = (SoftReference)cache.get(i);
                ImageCacheKey key = (ImageCacheKey)ref.get();
                if (key == null) {
                    // SoftReference has been cleared
                    cache.remove(i);
                } else if (key.equals(gc, width, height, hints)) {
                    return key;
                }
            }

            // Entry not found in cache - create one
            ImageCacheKey key = new ImageCacheKey(gc, width, height, hints);

            // Cleared references were removed during the scan, so the list is full only when 32
            // uncleared entries remain; index 0 is the earliest one added.
            if (cache.size() == maxSize) {
                // Flush oldest entry
                cache.remove(0);
            }

            // Add SoftReference to cache
            cache.add(new SoftReference(key));

            return key;
        }
    }

    public Image getImage(GraphicsConfiguration gc,
                          int width, int height,
                          Object[] hints) {
        ImageCacheKey entry = findOrCreateEntry(gc, width, height, hints);
        return entry.getImage();
    }

    public void setImage(GraphicsConfiguration gc,
                         int width, int height,
                         Object[] hints,
                         Image image) {
        ImageCacheKey entry = findOrCreateEntry(gc, width, height, hints);
        entry.setImage(image);
    }
}
