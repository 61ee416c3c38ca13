package com.melrinia.ui;

import com.melrinia.util.LispInterpreter;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static helpers of the print engine: the engine the page scripts draw through, the pages built
 * by the print function, and the text and image measures the engines share.
 */
public class GraphicsHints {

    private static String version;
    private static boolean nonWindowsPlatform;
    private static final Canvas observer = new Canvas();

    /**
     * Client version the printed pages are made under.
     */
    public static void setVersion(String clientVersion) {
        version = clientVersion;
    }

    public static void setNonWindowsPlatform(boolean nonWindows) {
        nonWindowsPlatform = nonWindows;
    }

    /**
     * Makes the page scripts draw through the given engine: PRINT_ENGINE of the "print" module is
     * redefined to include the engine's class.
     */
    public static void setOutput(Object engine) {
        try {
            LispInterpreter interpreter = LispInterpreter.getInstance();
            interpreter.evalString("(defstruct PRINT_ENGINE (includej \"" + engine.getClass().getName() + "\"))",
                                   interpreter.getModule("print"));
        } catch (Exception e) {
            throw new RuntimeException("Can't initialize print engine:" + engine.getClass());
        }
    }

    /**
     * Runs the print function once for each printed object (a Vector holds several); each one
     * starts a new document of the target. A Hashtable goes as it is, any other object under
     * "user-data". A failure goes to the error function.
     */
    public static void build(ReportBuilder target, Object data, String printFunction, String errorFunction)
            throws PrintException {
        try {
            Vector items = new Vector();
            if (data instanceof Vector) {
                items = (Vector) data;
            } else {
                items.addElement(data);
            }
            for (int i = 0; i < items.size(); i++) {
                Object item = items.elementAt(i);
                Hashtable table;
                if (item instanceof Hashtable) {
                    table = (Hashtable) item;
                } else {
                    table = new Hashtable();
                    table.put("user-data", item);
                }
                if (i > 0) {
                    target.startDocument();
                }
                MethodInvoker.invokeStatic(printFunction, new Object[] { table });
            }
        } catch (Throwable e) {
            e.printStackTrace();
            MethodInvoker.invokeStatic(errorFunction, new Object[] { e });
        }
    }

    /**
     * Loads the images the printed object holds (itself, or the elements and values of its
     * Vectors and Hashtables) before the pages are drawn.
     */
    public static void prepareObject(Object data) {
        if (data instanceof Image) {
            prepareImage((Image) data);
        } else if (data instanceof Vector) {
            for (Enumeration e = ((Vector) data).elements(); e.hasMoreElements();) {
                prepareObject(e.nextElement());
            }
        } else if (data instanceof Hashtable) {
            for (Enumeration e = ((Hashtable) data).elements(); e.hasMoreElements();) {
                prepareObject(e.nextElement());
            }
        }
    }

    /**
     * Waits until the image is fully loaded, so that its size is known.
     */
    public static void prepareImage(Image image) {
        if (image == null) {
            return;
        }
        MediaTracker tracker = new MediaTracker(observer);
        tracker.addImage(image, 0);
        try {
            tracker.waitForID(0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static int stringWidth(Font font, String text) {
        Graphics g = graphicsFor(font);
        try {
            return g.getFontMetrics().stringWidth(text);
        } finally {
            g.dispose();
        }
    }

    public static Vector wrapText(Font font, String text, int width) {
        Graphics g = graphicsFor(font);
        try {
            return GraphicsEngine.wrapLines(g, text, width);
        } finally {
            g.dispose();
        }
    }

    /**
     * Only the lines that fit into the height, one font size each, are kept.
     */
    public static Vector wrapText(Font font, String text, int width, int height) {
        Vector lines = wrapText(font, text, width);
        int fit = Math.max(0, height / font.getSize());
        if (lines.size() > fit) {
            lines.setSize(fit);
        }
        return lines;
    }

    public static Vector wrapText(Font font, String text, int width, String[] delimiters, boolean tokenize) {
        Graphics g = graphicsFor(font);
        try {
            return GraphicsEngine.splitLines(g, text, width, delimiters, tokenize);
        } finally {
            g.dispose();
        }
    }

    private static Graphics graphicsFor(Font font) {
        Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
        g.setFont(font);
        return g;
    }
}
