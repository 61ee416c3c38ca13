package com.melrinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melrinia.support.ValueChain;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** A script module loaded into the LISP interpreter and its functions called from Java. */
class LispScriptTest {
    private static ByteArrayInputStream script(String text) throws Exception {
        return new ByteArrayInputStream(text.getBytes("Cp1251"));
    }

    private static Object value(Object expr) throws InterpreterException {
        return ((ExprValue) expr).resolveValue(null, null);
    }

    @Test
    void moduleFunctionsRunThroughTheInterpreter() throws Exception {
        LispInterpreter lisp = LispInterpreter.getInstance();
        lisp.loadModule("core", script("(module \"core\")"));
        ScopedContext calc = lisp.loadModule("calc", script(
                "; arithmetic helpers\n"
                + "(module \"calc\"\n"
                + "  (defun square (x) (mul x x))\n"
                + "  (defun total (a b) (add (square a) b))\n"
                + "  (defun sign (n) (cond ((lt n 0) \"minus\") ((gt n 0) \"plus\") (#t \"zero\"))))"));

        Vector args = new Vector();
        args.add(new BigDecimal(3));
        args.add(new BigDecimal(4));
        assertEquals(0, new BigDecimal(13).compareTo((BigDecimal) value(lisp.callFunction("total", args, calc))));

        Vector one = new Vector();
        one.add(new BigDecimal(-2));
        assertEquals("minus", value(lisp.callFunction("sign", one, calc)));
        assertEquals(0, new BigDecimal(7).compareTo((BigDecimal) value(lisp.evalString("(add 1 (sub 10 4))", calc))));

        InterpreterException e = assertThrows(InterpreterException.class,
                () -> lisp.callFunction("missing", new Vector(), calc));
        assertEquals("Reference to undefined function: missing@0", e.getMessage());
    }

    @Test
    void aFunctionBoundToAVariableKeepsTheCallersArgument() throws Exception {
        LispInterpreter lisp = LispInterpreter.getInstance();
        lisp.loadModule("core", script("(module \"core\")"));
        ScopedContext calls = lisp.loadModule("calls", script(
                "(module \"calls\"\n"
                + "  (defun outer (x) (setf next (defun inc (x) (add x 1))) (next 10) x))"));

        Vector one = new Vector();
        one.add(new BigDecimal(1));
        // inc's x is its own: outer's x is still 1 after (next 10).
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) value(lisp.callFunction("outer", one, calls))));
    }

    @Test
    void aJavaDoubleKeepsItsDecimalValue() throws Exception {
        assertEquals(new BigDecimal("0.1"), value(LispInterpreter.toSexp(Double.valueOf(0.1))));
    }

    @Test
    void aValueWithoutAliasIsCloned() {
        assertNull(((ValueChain) new ValueChain().clone()).getAlias());
    }
}
