package com.melrinia.harver.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class PreviewPagesTest {

    /** A print form drawn through the preview engine is kept as one replayable script per page. */
    @Test
    void printFormIsRecordedAsPageScripts() {
        PreviewGraphicsEngine engine = PreviewGraphicsEngine.getPreviewInstance("preview-print-module");
        engine.font("Monospaced", 0, 10);
        engine.label("Платёж \"№1\"", 10, 20);
        BigDecimal height = engine.textbox(10, 40, 60, 0, "one two three four five six");
        engine.newPage();
        engine.line(0, 0, 100, 0);

        Vector pages = engine.getPages();
        assertEquals(2, pages.size());
        String first = pages.get(0).toString();
        assertTrue(first.startsWith("(module \"preview-print-module\"\n(import-module \"print\")"));
        assertTrue(first.contains("(font \"Monospaced\" 0 10)"));
        assertTrue(first.contains("(label 10 20 \"Платёж \\\"№1\\\"\")"));
        assertTrue(first.contains("(textbox 10 40 60 0 \"one two three four five six\")"));
        assertTrue(first.endsWith("\n);END-DOCUMENT"));
        assertTrue(pages.get(1).toString().contains("(line 0 0 100 0)"));
        int lines = PreviewGraphicsEngine.formatString(metrics(), "one two three four five six", 60).size();
        assertEquals(new BigDecimal(lines * 10), height);
    }

    @Test
    void textWrapsAtSpacesWithinTheWidthAndCutsLongWords() {
        FontMetrics fm = metrics();
        int width = fm.stringWidth("0123456789");
        Vector lines = PreviewGraphicsEngine.formatString(fm, "alpha beta\tgamma\ndelta epsilonzetaeta", width);
        assertEquals(java.util.List.of("alpha beta", "gamma", "delta", "epsilonzet", "aeta"), lines);

        // With delimiters, the text is split once at the first listed delimiter found; the
        // delimiter starts the second part.
        Vector parts = PreviewGraphicsEngine.formatString(fm, "a/b;c", width, new String[] {";", "/"}, false);
        assertEquals(java.util.List.of("a/b", ";c"), parts);
    }

    /** A field narrower than a character, and a delimiter replaced by one that holds it, both end. */
    @Test
    void narrowFieldsAndChainedDelimitersAreSplit() {
        FontMetrics fm = metrics();
        Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        g.setFont(fm.getFont());
        String[] dels = {";", ";;"};
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            assertEquals(List.of("a", "b", "c"), GraphicsEngine.formatString(g, "abc", 1));
            assertEquals(List.of("a", "b", "c"), PreviewGraphicsEngine.formatString(fm, "abc", 1));
            assertEquals(List.of("a", "b"), GraphicsEngine.formatString(g, "a;b", 100, dels, true));
            assertEquals(List.of("a", "b"), PreviewGraphicsEngine.formatString(fm, "a;b", 100, dels, true));
        });
    }

    /** A delimiter of several characters splits only where it stands whole. */
    @Test
    void textIsSplitAtWholeDelimiters() {
        FontMetrics fm = metrics();
        Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        g.setFont(fm.getFont());
        String[] dels = {"//"};
        assertEquals(List.of("1/2", "3"), GraphicsEngine.formatString(g, "1/2//3", 100, dels, true));
        assertEquals(List.of("1/2", "3"), PreviewGraphicsEngine.formatString(fm, "1/2//3", 100, dels, true));
        assertEquals(List.of("1/2", "3"), com.melrinia.ui.GraphicsEngine.splitLines(g, "1/2//3", 100, dels, true));
    }

    /** Markup without visible text takes no height in the preview. */
    @Test
    void markupWithoutTextTakesNoHeight() {
        com.melrinia.ui.ReportBuilder report = com.melrinia.ui.ReportBuilder.create("preview-print-module");
        report.setFont("Monospaced", 10, 0);
        assertEquals(BigDecimal.ZERO, report.drawHtmlBox(10, 20, 100, "<b></b>", 0));
    }

    private static FontMetrics metrics() {
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics()
                .getFontMetrics(GraphicsEngine.getFontByLogicName("Monospaced", 0, 10));
    }
}
