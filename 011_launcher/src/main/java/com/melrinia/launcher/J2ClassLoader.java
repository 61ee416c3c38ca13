/*
 * Loads classes and resources from the jars held by a JarLib, using the inherited URLClassLoader
 * lookup only when no jar has the entry. findClass turns the class bytes into a class, and the
 * resource methods return streams or jar URLs built from the same lookups.
 */
package com.melrinia.launcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

public class J2ClassLoader extends URLClassLoader {
	private JarLib lib = null;
    public J2ClassLoader(JarLib lib) {
    	// No URLs are given, so the inherited search has nothing of its own to scan. loadClass
    	// still asks the parent loader before calling findClass.
    	super(new URL[]{});
    	this.lib = lib;
        // Code that loads through the thread's context loader will also see the jar classes.
        Thread.currentThread().setContextClassLoader(this);
    }
    
    protected  Class findClass(String name) throws ClassNotFoundException{
    	// Maps a binary name to an entry path, e.g. "a.b.C$D" becomes "a/b/C$D.class".
    	byte[] buf = lib.getFileBytes(name.replace('.','/')+".class");
    	if(buf != null)
    		return defineClass(name,buf,0,buf.length);
		return super.findClass(name);
   }
    
    public InputStream getResourceAsStream(String name) {
    	byte[] buf = lib.getFileBytes(name);
    	if(buf != null)
    		return new ByteArrayInputStream(buf);
    	return super.getResourceAsStream(name);
    }
    
    public Enumeration getResources(String name) throws IOException {
    	Collection res = lib.getResources(name);
    	if(!res.isEmpty())
    		return Collections.enumeration(res);
    	return super.getResources(name);
    }
    
    public URL getResource(String name) {
    	try {
			// Only the first match is returned, so jar order decides which one wins. An
			// IOException is rethrown unchecked because getResource declares none.
			Collection res = lib.getResources(name);
			if(!res.isEmpty())
				return (URL)res.iterator().next();
		} catch (IOException e) {
			throw new IllegalArgumentException("Error loading resource: "+name);
		}
    	return super.getResource(name);
    }
    
    
}
