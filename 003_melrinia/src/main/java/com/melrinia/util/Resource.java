/*
 * Describes a resource by path, label and input stream; each setter returns a Resource, allowing
 * chained calls.
 */
package com.melrinia.util;

import java.io.InputStream;

public interface Resource {
    Resource setPath(String path);
    String getPath();
    
    Resource setLabel(String label);
    String getLabel();
    
    Resource setStream(InputStream stream);
    InputStream getStream();

    boolean isLoaded();
}
