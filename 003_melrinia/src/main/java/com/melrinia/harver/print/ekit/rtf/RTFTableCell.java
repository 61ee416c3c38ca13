/*
 * A table cell holding a list of parsed elements. write emits only its RTFParagraph children,
 * separated by \par and followed by \cell. measureWidth gives the table this cell's preferred
 * column width.
 */
package com.melrinia.harver.print.ekit.rtf;

import com.melrinia.util.LayoutCell2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RTFTableCell extends RTFElement implements LayoutCell2 {
    public static final int CELL_PADDING = 90;        // 90 twips or 1/16"
    private List paragraphs = new ArrayList();

    public RTFTableCell(RTFPrintEngine engine, List paragraphs) {
        super(engine);
        this.paragraphs = paragraphs;
    }

    public void write() {
        StringBuilder output = engine.getOutput();
        boolean first = true;

        // Output paragraphs of cell
        for (Iterator iter = paragraphs.iterator(); iter.hasNext();) {
            RTFElement element = (RTFElement)iter.next();
            // Elements other than paragraphs are skipped in the output but still count in
            // measureWidth.
            if (!(element instanceof RTFParagraph))
                continue;
            if (first)
                first = false;
            else
                output.append("\\par\n");

            RTFParagraph paragraph = (RTFParagraph)element;
            // Marking the paragraph as in-table makes it add \intbl and leave the \par to this
            // loop.
            paragraph.setInTable(true);
            paragraph.write();
        }

        // Close cell
        output.append("\\cell\n");
    }

    public int measureWidth() {
        int sumWidth = 0;

        // Search paragraph with maximum width
        for (Iterator iter = paragraphs.iterator(); iter.hasNext();) {
            RTFElement element = (RTFElement)iter.next();
            int width = element.measureWidth();
            if (width > sumWidth)
                sumWidth = width;
        }

        // Return column width with padding
        return sumWidth + CELL_PADDING * 2;
    }

    public int getPreferredWidth() {
        return measureWidth();
    }

    public void setWidth(int width) {
        // Not used, width is calculated by measureWidth()
    }

    public void setOffset(int offset) {
        // Not used, RTFTable writes the column offsets itself
    }

    /**
     * layout is not overridden here, so this runs RTFElement's empty layout.
     */
    public void applyBounds() {
        layout();
    }
}
