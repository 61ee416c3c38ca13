/*
 * Reads a resource archive through a caching handler, then copies each cached entry into the
 * shared context instance before returning the archive content. A static block tries to load two
 * classes by name and sets one flag for each that is found.
 */
package com.melrinia.ui;

import com.melrinia.service.ObjectContent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Loads resource archives and registers their cached entries in the shared
 * context. Detects at class load time which provider classes are present.
 */
public class ProviderLoader {

	static boolean hasLegacyProvider;

    static boolean hasNewProvider;

	static {
		// If a class is not found, its flag stays false and the exception is swallowed.
		try {
			Class.forName("com.melrinia._.lIlII11l");
            hasLegacyProvider = true;
		} catch (ClassNotFoundException x) {
		}

		try {
			Class.forName("com.melrinia._.lI1IlI1I");
            hasNewProvider = true;
		} catch (ClassNotFoundException x) {
		}
	}

	/**
	 * Delegates straight to the two-argument form.
	 */
	public static ObjectContent loadArchive(String arcName, InputStream in,
            boolean forceNewProvider, boolean forceNodeSecure) throws Exception {
        return loadArchive(arcName, in);
    }

    public static ObjectContent loadArchive(String arcName, InputStream in,
            boolean forceNewProvider) throws Exception {
        return loadArchive(arcName, in);
    }

    public static ObjectContent loadArchive(String arcName, InputStream in)
            throws Exception {
        CachingImageHandler caching = new CachingImageHandler(arcName);
        ObjectContent rm = caching.readResources(in);
        ContextHandle ws = ContextHandle.getInstance();
        // The cache is read only after readResources has consumed the stream.
        Map cache = caching.cache;
        Set entries = cache.entrySet();
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();

            String key = (String) entry.getKey();
            // Each cache value is a pair of byte arrays. Index 0 and index 1 are wrapped as two
            // separate streams for addEntry.
            byte[][] value = (byte[][]) entry.getValue();
            byte[] ed = value[0];
            byte[] dd = value[1];
            ws.addEntry(key, new ByteArrayInputStream(ed), new ByteArrayInputStream(dd));
        }
        return rm;
    }

}
