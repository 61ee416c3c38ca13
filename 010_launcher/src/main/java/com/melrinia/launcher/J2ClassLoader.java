/*
 * Defines classes and serves resources from bytes a JarLib returns, mapping a name such as a.b.C
 * to entry a/b/C.class; resources it lacks fall back to the parent loader.
 */
package com.melrinia.launcher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class J2ClassLoader extends ClassLoader {
	
	private JarLib lib;

	public J2ClassLoader(JarLib lib) {
		this.lib = lib;
	}

	@Override
	protected Class findClass(String name) throws ClassNotFoundException {
		byte[] buf = lib.getFileBytes(name.replace('.', '/') + ".class");
		// Null means no jar held the entry or reading failed.
		if (buf == null) {
			throw new ClassNotFoundException(name);
		} else {
			return defineClass(name, buf, 0, buf.length);
		}
	}
	
	@Override
	public InputStream getResourceAsStream(String name) {
		byte[] buf = lib.getFileBytes(name);
		if (buf == null) {
			return super.getResourceAsStream(name);
		} else {
			return new ByteArrayInputStream(buf);
		}
	}
}
