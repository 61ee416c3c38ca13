/*
 * Reads resources from an element stream. Raw entries become AWT images, string and file entries
 * are cached as byte pairs keyed by prefix plus name, and localized entries are loaded as script
 * modules. String and file entries are kept only when ProviderLoader.hasLegacyProvider is set.
 * Localized entries are loaded only with the new provider and outside an active RequestContext.
 * All other entries are skipped.
 */
package com.melrinia.ui;

import com.melrinia.entity.ElementInputStream;

import java.awt.Toolkit;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

class CachingImageHandler extends ResourceReader {
    /**
     * Maps prefix+name to a two-slot byte array: slot 0 holds string data, slot 1 holds file data.
     */
    Map cache = new LinkedHashMap();
    String prefix;

    CachingImageHandler(String prefix) {
        this.prefix = prefix;
    }

    Object readRawObject(ElementInputStream rin, int length) throws IOException {
        return Toolkit.getDefaultToolkit().createImage(readBytes(rin, length));
    }

    void readStringResource(ElementInputStream rin, int length, String name) throws IOException {
        if(!ProviderLoader.hasLegacyProvider) {
            // Skipping by the length leaves the stream at the start of the next entry.
            rin.skip(length);
            return;
        }
        byte[] data = readBytes(rin, length);
        // Whichever of the string or file entry comes first creates the pair with the other slot
        // null, and the second fills its own slot.
        byte[][] pair = (byte[][])cache.get(prefix + name);
        if(pair != null) {
            pair[0] = data;
        } else
            cache.put(prefix + name, new byte[][] { data, null });
    }

    void readFileResource(ElementInputStream rin, int length, String name) throws IOException {
        if(!ProviderLoader.hasLegacyProvider) {
            rin.skip(length);
            return;
        }
        byte[] data = readBytes(rin, length);
        byte[][] pair = (byte[][])cache.get(prefix + name);
        if(pair != null) {
            pair[1] = data;
        } else
            cache.put(prefix + name, new byte[][] { null, data });
    }

    void readLocalizedResource(ElementInputStream rin, int length, String path, String lang) throws Exception {
        if(ProviderLoader.hasNewProvider && !RequestContext.isActive()) {
            // Only the last path segment names the module, so "ui/forms/main.js" becomes
            // "main.js".
            int pos = path.lastIndexOf('/');
            if(pos > -1){
                path = path.substring(pos+1);
            }
            ScriptModules.loadModule(path, rin, lang);
        } else {
            rin.skip(length);
        }
    }
}
