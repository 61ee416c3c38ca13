/*
 * Printable that draws each page by calling a named function in the Lisp interpreter. The
 * constructor splits a dotted name into a module handle and a function name. print passes the
 * shared parameters, the graphics, the page index and the wizard frame to that function.
 */
package com.melrinia.registrator;

import com.melrinia.util.LispInterpreter;
import com.melrinia.util.AttributeStore2;
import com.melrinia.util.InterpreterException;
import com.melrinia.harver.print.GraphicsEngine;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.Hashtable;
import java.util.Vector;

public class FunctionPrinter implements Printable {
    private Hashtable parameters;
    private String functionName;
    private AttributeStore2 functionHandle = null;
    private int pageCount;

    /**
     * The name must be non-empty. "a.b.draw" uses module "a.b" and function "draw"; a name with no
     * dot leaves functionHandle null.
     */
    public FunctionPrinter(Hashtable parameters, String functionName, int pageCount) {
        this.parameters = parameters;

        if (functionName == null)
            throw new IllegalArgumentException("Function name can't be null");

        if (functionName.length() == 0)
            throw new IllegalArgumentException("Function name can't be empty");

        int lastDot = functionName.lastIndexOf(".");

        if (lastDot != -1) {
            functionHandle =
                    LispInterpreter.getInstance().getModule(functionName.substring(
                            0, lastDot));
            functionName = functionName.substring(lastDot + 1);
        }

        this.functionName = functionName;
        this.pageCount = pageCount;
    }

    @Override
    public int print(Graphics graphics, PageFormat format, int index) {
        GraphicsEngine.getInstance(graphics);

        // Indexes 0 through pageCount are accepted; pageCount 2 prints pages 0, 1 and 2.
        if (index > pageCount)
            return NO_SUCH_PAGE;

        ((Graphics2D) graphics).translate(
                format.getImageableX(), format.getImageableY());

        // The script function receives its arguments in this order: parameters, graphics, page
        // index, frame.
        Vector args = new Vector();

        args.add(parameters);
        args.add(graphics);
        args.add(new Integer(index));
        args.add(WizardFrame.getFrame());

        // A script error is only logged, and the page is still reported as existing.
        try {
            LispInterpreter.getInstance().callFunction(functionName, args, functionHandle);
        } catch (InterpreterException e) {
            e.printStackTrace();
        }

        return PAGE_EXISTS;
    }
}
