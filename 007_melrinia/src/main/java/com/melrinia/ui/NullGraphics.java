package com.melrinia.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.text.AttributedCharacterIterator;

/**
 * The graphics of a print job page that gives none: nothing is drawn, while colour, font, clip
 * and translation are kept (on a one-pixel image), so that text is still measured.
 */
public class NullGraphics extends Graphics {
    private final Graphics state;

    public NullGraphics() {
        this(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics());
    }

    private NullGraphics(Graphics state) {
        this.state = state;
    }

    public Graphics create() {
        return new NullGraphics(state.create());
    }

    public void translate(int x, int y) {
        state.translate(x, y);
    }

    public Color getColor() {
        return state.getColor();
    }

    public void setColor(Color c) {
        state.setColor(c);
    }

    public void setPaintMode() {
        state.setPaintMode();
    }

    public void setXORMode(Color c) {
        state.setXORMode(c);
    }

    public Font getFont() {
        return state.getFont();
    }

    public void setFont(Font font) {
        state.setFont(font);
    }

    public FontMetrics getFontMetrics(Font f) {
        return state.getFontMetrics(f);
    }

    public Rectangle getClipBounds() {
        return state.getClipBounds();
    }

    public void clipRect(int x, int y, int width, int height) {
        state.clipRect(x, y, width, height);
    }

    public void setClip(int x, int y, int width, int height) {
        state.setClip(x, y, width, height);
    }

    public Shape getClip() {
        return state.getClip();
    }

    public void setClip(Shape clip) {
        state.setClip(clip);
    }

    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
    }

    public void fillRect(int x, int y, int width, int height) {
    }

    public void clearRect(int x, int y, int width, int height) {
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    }

    public void drawOval(int x, int y, int width, int height) {
    }

    public void fillOval(int x, int y, int width, int height) {
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    }

    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
    }

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    }

    public void drawString(String str, int x, int y) {
    }

    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
    }

    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        return true;
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        return true;
    }

    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        return true;
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor,
            ImageObserver observer) {
        return true;
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2,
            int sy2, ImageObserver observer) {
        return true;
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2,
            int sy2, Color bgcolor, ImageObserver observer) {
        return true;
    }

    public void dispose() {
        state.dispose();
    }
}
