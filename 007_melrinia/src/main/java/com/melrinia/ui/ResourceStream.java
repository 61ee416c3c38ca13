package com.melrinia.ui;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Stream over the content of a client resource (jscl.res read by ScriptModules, the entity bytes
 * AppContext2 reads), passed on as read.
 */
class ResourceStream extends FilterInputStream {

    ResourceStream(InputStream in) {
        super(in);
    }

    ResourceStream(byte[] content) {
        super(new ByteArrayInputStream(content));
    }
}
