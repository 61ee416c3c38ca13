/*
 * Builds a J2ClassLoader over two jars named relative to the working directory. It runs
 * Synchronizer.update first, then OfflineClient.main with no arguments. If update throws, main is
 * never reached.
 */
package com.melrinia.launcher;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

public class Launcher {
	public static void main(String[] args) {
		try {
			Vector files = new Vector();
			// List order is search order, so entries in firmware.jar win over entries with the
			// same name in sinker-swing.jar.
			files.addElement(new File("./firmware.jar"));
			files.addElement(new File("./sinker-swing.jar"));
	        JarLib lib = new JarLib(files);
	        ClassLoader cl = new J2ClassLoader(lib);
	        Class clazz = null;
	        Method method = null;
	        clazz = cl.loadClass("com.melrinia.sinker.Synchronizer");
			method = clazz.getMethod("update");
			method.invoke(null);
	        
			clazz = cl.loadClass("com.melrinia.harver.OfflineClient");
			
			method = clazz.getMethod("main",new String[]{}.getClass());
			// The Object[] wrapper makes invoke pass the String[] as the single argument.
			method.invoke(null,new Object[]{new String[]{}});
		} catch (InvocationTargetException e) {
			// Prints the exception thrown inside the invoked method before the reflective wrapper.
			e.getTargetException().printStackTrace();
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
