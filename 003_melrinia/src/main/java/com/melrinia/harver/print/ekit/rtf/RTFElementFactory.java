/*
 * Supplies the markup parser with RTF elements. Text becomes an RTFParagraph, a table becomes an
 * RTFTable, and a list of cell elements becomes an RTFTableCell, each bound to this engine so all
 * of them write into its output.
 */
package com.melrinia.harver.print.ekit.rtf;

import com.melrinia.util.ListSelectionListener2;
import com.melrinia.util.LayoutCell2;
import com.melrinia.util.MarkupHandler;

import java.util.List;

public class RTFElementFactory implements MarkupHandler {
    private RTFPrintEngine engine;

    public RTFElementFactory(RTFPrintEngine engine) {
        this.engine = engine;
    }

    public RTFElement createText(String text, int[] styleCounts) {
        return new RTFParagraph(engine, text, styleCounts);
    }

    public ListSelectionListener2 createTable() {
        return new RTFTable(engine);
    }

    public LayoutCell2 createCell(List tableCellElements) {
        return new RTFTableCell(engine, tableCellElements);
    }
}
