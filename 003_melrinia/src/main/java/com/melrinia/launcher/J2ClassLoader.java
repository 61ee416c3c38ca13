package com.melrinia.launcher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Loads classes and resources from the jars held by the given JarLib, after the usual parent
 * delegation in loadClass; a resource no jar holds is asked of the parent.
 */
public class J2ClassLoader extends ClassLoader {
    private JarLib lib;

    public J2ClassLoader(JarLib lib) {
        this.lib = lib;
    }

    @Override
    protected Class findClass(String name) throws ClassNotFoundException {
        // A class name maps to its entry path, e.g. "a.b.C" becomes "a/b/C.class".
        byte[] d = this.lib.getFileBytes(name.replace('.', '/') + ".class");
        if (d == null) {
            throw new ClassNotFoundException(name);
        } else {
            return this.defineClass(name, d, 0, d.length);
        }
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        byte[] d = this.lib.getFileBytes(name);
        return d == null ? super.getResourceAsStream(name) : new ByteArrayInputStream(d);
    }
}
