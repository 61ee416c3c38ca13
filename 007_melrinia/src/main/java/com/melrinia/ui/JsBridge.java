/*
 * Single shared gateway from Java to a page's JavaScript window object. setWindow must be called
 * first. Before that, every call, member lookup and constructor evaluation throws
 * RuntimeException.
 */
package com.melrinia.ui;

import netscape.javascript.JSObject;

public class JsBridge {
    private JSObject window = null;
    private static final JsBridge INSTANCE = new JsBridge();


    public static JsBridge getInstance() {
        return INSTANCE;
    }

    public void setWindow(JSObject window) {
        this.window = window;
    }

    public void callFunction(String functionName, Object[] args) {
        checkInitialized();
        window.call(functionName, args);
    }

    public JSObject newInstance(String constructor) {
        checkInitialized();
        // A constructor of "Date" evaluates the script "new Date();".
        return  (JSObject)window.eval("new " + constructor + "();");
    }

    public JSObject getMember(String s) {
        checkInitialized();
        return (JSObject)window.getMember(s);
    }

    private void checkInitialized() {
        if (window == null) {
             throw new RuntimeException("Bridge2js is not properly initialized"); 
        }
    }
}
