/*
 * Holds a scripted function call split into module and function names, and runs it through
 * ScriptModules with the stored arguments.
 */
package com.melrinia.ui;

class FunctionCall {
     
     String module;
     String function;
     Object[] args;
     final FrameController host;
     
     public FunctionCall(FrameController host, String functionPath, Object[] args) {
        this.host = host;
        if (functionPath.indexOf('.') == -1) {
           throw new IllegalArgumentException("Function name must contain a dot-separated module name: " + functionPath);
        }
        // The split is at the first dot: "a.b.c" gives module "a" and function "b.c".
        module = functionPath.substring(0, functionPath.indexOf("."));
        function = functionPath.substring(functionPath.indexOf(".") + 1);
        this.args = args;
     }
     
     Object invoke() throws Exception {
        return ScriptModules.callModuleFunction(module, function, args);
     }
  }
