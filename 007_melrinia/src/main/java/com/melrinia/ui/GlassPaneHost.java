package com.melrinia.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The wait overlay: a small undecorated dialog with the loader and a message, shown over the
 * owner frame, which its glass pane dims while the overlay blocks it. When cancelable, the
 * dialog draws a close button that hides it.
 */
public class GlassPaneHost {
    private static final String MESSAGES_NAME = "com.melrinia.ui.rc.SplashScreen";
    static final Font TEXT_FONT = AppMetalTheme.getInstance().getUserTextFont();
    static ResourceBundle MESSAGES = ResourceBundle.getBundle(MESSAGES_NAME);
    private static GlassPaneHost instance;

    String message;
    JFrame frame;
    Component previousGlassPane;
    BufferedImage backgroundImage;
    boolean closable;
    private boolean blocking = true;
    private volatile boolean hidden = true;
    private BlockingDialog dialog;

    private GlassPaneHost() {
        message = MESSAGES.getString("sp.message");
    }

    public static GlassPaneHost getInstance() {
        if (instance == null) {
            instance = new GlassPaneHost();
        }
        return instance;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCancelable(boolean cancelable) {
        closable = cancelable;
    }

    /**
     * Whether the owner frame is dimmed and blocked by the glass pane while the overlay shows.
     */
    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public void setOwner(JFrame owner) {
        frame = owner;
    }

    /**
     * Loads the overlay's texts for a locale name such as "ru_RU".
     */
    public void setLocaleName(String localeName) {
        Locale locale = Locale.getDefault();
        if (localeName != null) {
            int sep = localeName.indexOf('_');
            locale = sep < 0 ? new Locale(localeName) : new Locale(localeName.substring(0, sep), localeName.substring(sep + 1));
        }
        MESSAGES = ResourceBundle.getBundle(MESSAGES_NAME, locale);
    }

    /**
     * Shows the overlay centred on the owner frame (on the screen without one); the dialog
     * paints the screen area it covers as its background.
     */
    public void show() {
        if (!hidden) {
            return;
        }
        hidden = false;
        if (dialog == null) {
            dialog = new BlockingDialog(this);
        }
        int x;
        int y;
        if (frame != null) {
            x = frame.getX() + (frame.getWidth() - dialog.getWidth()) / 2;
            y = frame.getY() + (frame.getHeight() - dialog.getHeight()) / 2;
        } else {
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            x = (screen.width - dialog.getWidth()) / 2;
            y = (screen.height - dialog.getHeight()) / 2;
        }
        dialog.setLocation(x, y);
        try {
            backgroundImage = new Robot().createScreenCapture(
                new Rectangle(new Point(x, y), new Dimension(dialog.getWidth(), dialog.getHeight())));
        } catch (Exception e) {
            backgroundImage = new BufferedImage(dialog.getWidth(), dialog.getHeight(), BufferedImage.TYPE_INT_ARGB);
        }
        if (blocking && frame != null) {
            SwingUtilities.invokeLater(new GlassPaneInstaller(this));
        }
        dialog.dismiss();
    }

    /**
     * Closes the overlay and gives the owner frame its own glass pane back.
     */
    public void hide() {
        if (hidden) {
            return;
        }
        hidden = true;
        Runnable dispose = new Runnable() {
            public void run() {
                dialog.dispose();
                if (previousGlassPane != null && frame != null) {
                    frame.getGlassPane().setVisible(false);
                    frame.setGlassPane(previousGlassPane);
                    previousGlassPane = null;
                }
            }
        };
        if (EventQueue.isDispatchThread()) {
            dispose.run();
        } else {
            SwingUtilities.invokeLater(dispose);
        }
    }

    /**
     * The close button's action.
     */
    void close() {
        hide();
    }
}
