package com.melrinia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.util.ExprValue;
import com.melrinia.util.LispInterpreter;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** A script module loaded by ScriptModules and its functions called from Java and from the LISP interpreter. */
class ScriptModulesTest {

    @Test
    void moduleFunctionsAreCalledFromJavaAndFromLisp() throws Exception {
        ScriptModules.loadModule("calc-js", new ByteArrayInputStream(
                "function total(a, b) { return a * a + b; }\nvar label = 'calc';".getBytes("Cp1251")));
        assertTrue(ScriptModules.hasModule("calc_js"));
        assertEquals(0, new BigDecimal(13).compareTo(
                (BigDecimal) ScriptModules.callModuleFunction("calc-js", "total", new Object[] {3, 4})));

        LispInterpreter lisp = LispInterpreter.getInstance();
        Vector args = new Vector();
        args.add(new BigDecimal(2));
        args.add(new BigDecimal(5));
        Object result = lisp.callFunction("total", args, lisp.getModule("calc-js"));
        assertEquals(0, new BigDecimal(9).compareTo((BigDecimal) ((ExprValue) result).resolveValue(null, null)));

        Exception e = assertThrows(Exception.class,
                () -> ScriptModules.callModuleFunction("calc-js", "label", new Object[0]));
        assertEquals("Function not found: calc-js.label", e.getMessage());
    }
}
