package com.melrinia.ui;

import com.melrinia.util.AbstractFunction;
import com.melrinia.util.AttributeStore2;
import com.melrinia.util.ExprValue;
import com.melrinia.util.InterpreterException;
import com.melrinia.util.LispInterpreter;

import java.util.Vector;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A module of the Lisp interpreter as scripts see it: each of its functions is a script function
 * (under its script-safe name or its own) that calls the Lisp function with the script's
 * arguments.
 */
class JavaModule extends ScriptableObject {

    private final AttributeStore2 module;

    JavaModule(AttributeStore2 module, Scriptable scope) {
        this.module = module;
        setParentScope(scope);
    }

    @Override
    public String getClassName() {
        return "JavaModule";
    }

    @Override
    public Object get(String name, Scriptable start) {
        Object own = super.get(name, start);
        if (own != NOT_FOUND)
            return own;
        String lispName = JsNames.fromSafeName(name);
        if (!(module.getValue(lispName) instanceof AbstractFunction)) {
            lispName = name;
            if (!(module.getValue(lispName) instanceof AbstractFunction))
                return NOT_FOUND;
        }
        return new LispCall(lispName, getParentScope());
    }

    private final class LispCall extends BaseFunction {
        private final String lispName;

        LispCall(String lispName, Scriptable scope) {
            super(scope, getFunctionPrototype(scope));
            this.lispName = lispName;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Vector values = new Vector(args.length);
            for (int i = 0; i < args.length; i++)
                values.addElement(JsNames.toPlainValue(args[i]));
            try {
                Object result = LispInterpreter.getInstance().callFunction(lispName, values, module);
                if (result instanceof ExprValue)
                    result = ((ExprValue) result).resolveValue(null, null);
                return Context.javaToJS(result, scope);
            }
            catch (InterpreterException e) {
                throw Context.throwAsScriptRuntimeEx(e);
            }
        }
    }
}
