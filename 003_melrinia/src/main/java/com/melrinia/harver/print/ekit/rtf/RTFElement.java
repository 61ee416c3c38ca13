/*
 * Base for RTF output pieces that share one engine's output buffer. The engine calls
 * setAvailableWidth, layout and write on each element, in that order.
 */
package com.melrinia.harver.print.ekit.rtf;

public abstract class RTFElement {
    protected RTFPrintEngine engine;
    protected int availableWidth;

    protected RTFElement(RTFPrintEngine engine) {
        this.engine = engine;
    }

    public abstract void write();

    public void layout() {
    }

    public abstract int measureWidth();

    public void setAvailableWidth(int availableWidth) {
        this.availableWidth = availableWidth;
    }
}
