package com.melrinia.util;

import com.melrinia.harver.print.PreviewGraphicsEngine;

import java.util.List;

/**
 * Builds the print items of the preview for HtmlParser: text blocks, tables laid out by rows and
 * their cells, all drawn through one PreviewGraphicsEngine.
 */
public class PrintItemFactory implements MarkupHandler {
    private PreviewGraphicsEngine engine;

    public PrintItemFactory(PreviewGraphicsEngine engine) {
        this.engine = engine;
    }

    public PrintItem createText(String text, int[] depth) {
        return new StyledTextBlock(engine, text, depth);
    }

    public ListSelectionListener2 createTable() {
        return new PageLayoutEngine(engine);
    }

    public LayoutCell2 createCell(List list) {
        return new LayoutCell(engine, list);
    }
}
