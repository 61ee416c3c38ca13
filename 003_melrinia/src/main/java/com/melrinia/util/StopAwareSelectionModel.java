/*
 * Single-selection model that calls an interpreter function before every selection change and
 * drops the change when the function returns "stop".
 */
package com.melrinia.util;

import javax.swing.DefaultSingleSelectionModel;

public class StopAwareSelectionModel extends DefaultSingleSelectionModel {
    private AttributeStore2 module;
    private String methodName;

    public StopAwareSelectionModel(String path) {
        // The path is split at its first dot into module and function. Example: "editor.canSwitch"
        // gives module "editor" and function "canSwitch". A path with no dot throws
        // StringIndexOutOfBoundsException.
        module = LispInterpreter.getInstance().getModule(path.substring(0, path.indexOf(".")));
        methodName = path.substring(path.indexOf(".") + 1);
    }

    public void setSelectedIndex(int index) {
        try {
            Object obj = LispInterpreter.getInstance().callFunction(methodName, null, module);
            if ("stop".equals(((ExprValue) obj).resolveValue(null, null))) {
                return;
            }
        } catch (InterpreterException ignore) {
            ignore.printStackTrace();
        }
        super.setSelectedIndex(index);
    }
}
