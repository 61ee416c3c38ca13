package com.melrinia.ui;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.EventObject;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * Splash screen singleton that captures the screen area beneath its window
 * and notifies listeners when it is hidden.
 */
public class SplashScreen {
    //~ Static fields/initializers ---------------------------------------------

    public static String customMessage = null;
    private static final String BACKGROUND_PATH = "rc/background.gif";
    private static final String LOADER_PATH = "rc/loader.gif";
    private static final String CLOSE_OUT_PATH = "rc/close_out.png";
    private static final String CLOSE_OVER_PATH = "rc/close_over.png";
    private static final int WIDTH = 300;
    private static final int HEIGHT = 120;
    static final Font USER_FONT = AppMetalTheme.getInstance().getUserTextFont();
    private static SplashScreen instance;

    //~ Instance fields --------------------------------------------------------

    String message;
    private ModalOverlayDialog splashWindow;
    JFrame owner;
    Component originalGlassPane;
    BufferedImage screenshot;

    private volatile boolean visible;
    boolean enabled;
    private EventListenerList listenerList = new EventListenerList();
    static ResourceRegistry rr = ResourceRegistry.getInstance();
    private boolean centered;

    //~ Constructors -----------------------------------------------------------

    /**
     * Constructs splash screen.
     */
    private SplashScreen() {
        enabled = true;
        visible = true;
        loadResources(Locale.getDefault().toString());
        message = rr.getString("sp.message");
        splashWindow = new ModalOverlayDialog(this);
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Returns instance of a SplashScreen.
     *
     * @return  shared SplashScreen instance.
     */
    public static SplashScreen getInstance() {
        // Lazy creation is not synchronized, so the first call should happen on a single thread.
        if (instance == null) {
            instance = new SplashScreen();
        }

        return instance;
    }

    /**
     * Shows splash screen instance.
     */
    public void showSplash() {
        if (visible) {
            Toolkit tk = Toolkit.getDefaultToolkit();
            int x;
            int y;

            // When not centered, the window shrinks to a 1x1 pixel at the origin, so only a single
            // pixel is captured.
            if (centered) {
                splashWindow.setSize(WIDTH, HEIGHT);

                if (owner != null) {
                    x = (owner.getX() + (owner.getWidth() / 2)) -
                            (splashWindow.getWidth() / 2);
                    y = (owner.getY() + (owner.getHeight() / 2)) -
                            (splashWindow.getHeight() / 2);
                } else {
                    Dimension dim = tk.getScreenSize();
                    x = (dim.width - splashWindow.getWidth()) / 2;
                    y = (dim.height - splashWindow.getHeight()) / 2;
                }
            } else {
                splashWindow.setSize(1, 1);
                x = 0;
                y = 0;
            }

            splashWindow.setLocation(x, y);

            // capture the screen area under the splash window
            try {
                screenshot = new Robot().createScreenCapture(new Rectangle(new Point(
                            x, y),
                            new Dimension(splashWindow.getWidth(),
                                splashWindow.getHeight())));
            } catch (AWTException ex) {
                screenshot = new BufferedImage(splashWindow.getWidth(),
                        splashWindow.getHeight(), BufferedImage.TYPE_INT_ARGB);
                ex.printStackTrace();
            }

            if (owner != null) {
                // The glass pane is installed later on the event thread, only when an owner frame
                // exists.
                SwingUtilities.invokeLater(new GlassPaneInstaller(this));
            }

            splashWindow.setVisible(true);
            visible = false;
        }
    }

    /**
     * Hides the splash screen and fires disposal event.
     */
    public void hideSplash() {
        if (!visible) {
            visible = true;

            // Disposal must run on the event dispatch thread. Listeners are notified immediately,
            // so off the event thread they may run before the window is actually disposed.
            if (EventQueue.isDispatchThread()) {
                disposeSplash();
            } else {
                SwingUtilities.invokeLater(new RunnableDelegate(this));
            }

            fireEvent(new EventObject(this));
        }
    }

    /**
     * Disposes the splash window and restores the owner's glass pane.
     */
    final void disposeSplash() {
        splashWindow.dispose();

        if (owner != null) {
            owner.getGlassPane().setVisible(false);
            owner.setGlassPane(originalGlassPane);
        }
    }

    /**
     * Sets the splash message text.
     *
     * @param  message  message text.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Resets owner for this splash screen.
     *
     * @param  owner  owner window.
     */
    public void setOwner(JFrame owner) {
        this.owner = owner;
    }

    /**
     * Returns the visibility flag, which is true while no splash is
     * displayed.
     *
     * @return  boolean visibility flag.
     */
    public boolean isShowing() {
        return visible;
    }

    /**
     * Tests whether splashscreen is enabled.
     *
     * @return  boolean true if enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the enabled flag.
     *
     * @param  b  true to enable splashscreen (which is default value).
     */
    public void setEnabled(boolean b) {
        enabled = b;
    }

    /**
     * Sets whether splashscreen should be centered.
     *
     * @param  b  true for centered.
     */
    public void setCentered(boolean b) {
        centered = b;
    }

    /**
     * Adds splashscreen event listener.
     *
     * @param  l  listener instance.
     */
    public void addSplashListener(SplashListener l) {
        listenerList.add(SplashListener.class, l);
    }

    /**
     * Removes splashscreen event listener.
     *
     * @param  l  listener instance.
     */
    public void removeSplashListener(SplashListener l) {
        listenerList.remove(SplashListener.class, l);
    }

    /**
     * Forwards event to listeners.
     *
     * @param  event  source event.
     */
    private void fireEvent(EventObject event) {
        Object[] l = listenerList.getListenerList();

        // The listener list holds class and listener pairs, so the loop steps by 2 and the
        // listener follows its class.
        for (int i = 0; i < l.length; i += 2) {
            if (l[i] == SplashListener.class) {
                ((SplashListener) l[i + 1]).splashHidden(event);
            }
        }
    }


    /**
     * Loads localized splash screen resources.
     *
     * @param  locale  full locale name.
     */
    public void loadResources(String locale) {
        // The resource name uses the full locale string, for example "ru_RU", with no fallback to
        // language only. A missing file passes a null stream to the registry.
        InputStream cfg =  SplashScreen.class.getResourceAsStream("rc/SplashScreen_" +
                                                                 locale + ".properties");
        rr.load("sp", cfg);
    }

    /**
     * Saves the frame's current glass pane before replacing it with an overlay, so it can be put back
     * later; the order of the first two steps matters.
     */
    static class GlassPaneInstaller implements Runnable {
        final SplashScreen owner;

        GlassPaneInstaller(SplashScreen owner1) {
            owner = owner1;
        }

        @Override
        public void run() {
            owner.originalGlassPane = owner.owner.getGlassPane();
            owner.owner.setGlassPane(new OverlayComponent(owner));
            owner.owner.getGlassPane().setVisible(true);
        }

    }
}
