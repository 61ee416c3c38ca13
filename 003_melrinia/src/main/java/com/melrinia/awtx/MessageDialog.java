/*
 * Builds a panel holding an HTML message label, an optional type icon, a row of buttons and an
 * optional detail section, and shows it in a modal JDialog. The constructor loads localized
 * resources through setLocale, wraps the text with breakLongString, splits it at a "<dm>" marker,
 * then builds icon and buttons with setMessageType and setOptionType. showDialog blocks until a
 * button, Escape or the window close button records a choice in option and disposes the dialog,
 * and getValue then reads that choice. The static helpers chain these steps and can reload
 * resources for another locale.
 */
package com.melrinia.awtx;

import com.melrinia.util.ResourceManager;

import java.awt.AWTError;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.plaf.BorderUIResource;

/**
 * Class MessageDialog is a simple class used to invoke a modal dialog
 * with an information or error message in it.
 *
 */
public class MessageDialog extends JPanel {

    // types of message
    public static final int ERROR_MESSAGE       = 0; // Icon
    public static final int WARNING_MESSAGE     = 1; // Icon
    public static final int INFORMATION_MESSAGE = 2;   // Icon
    public static final int QUESTION_MESSAGE    = 3; // Icon
    public static final int PLAIN_MESSAGE       = 4; // No Icon

    // kinds of buttons
    public static final int EMPTY_OPTION        = 0; // no buttons
    public static final int YES_NO_OPTION       = 1;
    public static final int CLOSE_OPTION        = 2;

    // options pressed
    public static final int YES_PRESSED         = 0;
    public static final int NO_PRESSED          = 1;
    public static final int CLOSE_PRESSED       = 2;

    /**
     * Stored when the window is closed, Escape is pressed, or a clicked button's command matches
     * none of the known labels.
     */
    public static final int DIALOG_CLOSED       = -1;

    /** Type of message */
    protected int messageType;

    /** Type of options */
    protected int optionType;

    /**
     * Loaded by setLocale; every button label and every text compared in the click listener comes
     * from here, so it must be set before any button is built.
     */
    protected ResourceManager resources;

    /**
     * Indexed by the message type, so the order must follow ERROR, WARNING, INFORMATION, QUESTION
     * (0 to 3); PLAIN has no entry.
     */
    private String[] imageNames = {"/rc/error.gif",
                                   "/rc/caution.gif",
                                   "/rc/information.gif",
                                   "/rc/question.gif"};

    private JLabel imagePanel;
    private JPanel controlPanel;

    /**
     * Shared by every instance and returned by getInsets, giving a 10 pixel margin on each side.
     */
    private static Insets insets = new Insets(10, 10, 10, 10);

    /**
     * Choice written by the button, key and window listeners and returned by getValue.
     */
    int option;

    JDialog dialog;

    /**
     * Detail panel, built only when the message has a "<dm>" marker; the Show/Hide button adds it
     * to and removes it from this panel, and its presence makes setOptionType add that button.
     */
    JPanel sharedMessage = null;

    private JComponent upConteiner = null;
    private JComponent generalConteiner = null;

    /**
     * Preferred size of the detail panel, measured before its border is set; its height is added
     * to or taken from the dialog size on Show and Hide.
     */
    Dimension sizeSharedMessage = new Dimension();

    /**
     * Holds "language_COUNTRY" strings that setLocale matches against the requested locale.
     */
    private static final HashSet SUPPORTED_LOCALES = new HashSet(3);

    /**
     * Component names that getButtonName gives the buttons: Yes and Close are both named CLOSE, No
     * is EXIT, and Show and Hide are SHOW.
     */
    public static final String CLOSE = "CLOSE";
    public static final String EXIT = "EXIT";
    public static final String SHOW = "SHOW";

    private static final String BUTTON_YES_KEY = "button.yes";
    private static final String BUTTON_NO_KEY = "button.no";
    private static final String BUTTON_SHOW_KEY = "button.show";
    private static final String BUTTON_HIDE_KEY = "button.hide";
    private static final String BUTTON_CLOSE_KEY = "button.close";

    /**
     * Supported locales list
     */
    static {
        SUPPORTED_LOCALES.add("ru_RU");
        SUPPORTED_LOCALES.add("uk_UA");
        SUPPORTED_LOCALES.add("en_US");
    }

    /**
     * Creates a message dialog with a specified message and
     * type.
     */
    public MessageDialog(String message, int messageType) {
        this(message, messageType, CLOSE_OPTION);
    }

    /**
     * Creates a message dialog with a specified message, type and
     * buttons.
     */
    public MessageDialog(String message, int messageType, int optionType) {

        super(new BorderLayout(10, 10));
        this.setBackground(Theme.getInstance().getBackgroundColor());
        upConteiner = new JPanel(new BorderLayout());

        JLabel messagePanel = null;

        // The locale must be set here because it loads resources; resources is still null before
        // this, so the null-message fallback after it depends on this order. It also builds icon
        // and buttons from fields still holding 0, which the end of the constructor rebuilds.
        setLocale(Locale.getDefault());

        // A null message falls back to a localized text, which needs the resources loaded by
        // setLocale above.
        if (message == null) message = resources.getString("unknown.exception");

        // Wrapping happens before the "<dm>" split, so both parts carry the inserted "<p>" breaks.
        message = breakLongString(message);

        // Text before the first "<dm>" is the main message; the rest, after skipping the four
        // marker characters, becomes the detail label. For "Failed <dm> stack" the wrapped text is
        // "Failed <dm> stack ", which gives "Failed " and " stack ".
        if (message.indexOf("<dm>") != -1) {

            generalConteiner = new JPanel(new BorderLayout(0, 5));

            messagePanel = new JLabel("<html>" + message.substring(0, message.indexOf("<dm>")) + "</html>");

            sharedMessage = new JPanel(new FlowLayout(FlowLayout.LEFT));

            JLabel tmpLabel = new JLabel("<html>" + message.substring(message.indexOf("<dm>")+4, message.length()) + "</html>");
            tmpLabel.setFont(tmpLabel.getFont().deriveFont(Font.PLAIN));

            sharedMessage.add(tmpLabel);

            sizeSharedMessage = sharedMessage.getPreferredSize();

            sharedMessage.setBorder(BorderUIResource.getLoweredBevelBorderUIResource());
        } else {
            generalConteiner = new JPanel(new BorderLayout());
            messagePanel = new JLabel("<html>" + message + "</html>");
        }

        messagePanel.setFont(messagePanel.getFont().deriveFont(Font.PLAIN));
        upConteiner.add(messagePanel, BorderLayout.CENTER);

        // upConteiner holds the icon on the west and the message in the center; generalConteiner
        // puts the button row below it on the south.
        generalConteiner.add(upConteiner, BorderLayout.CENTER);
        generalConteiner.setName("message");
        this.add(generalConteiner, BorderLayout.CENTER);

        // Rebuilding here is what adds the Show button, because sharedMessage exists only after
        // the split above.
        setMessageType(messageType);
        setOptionType(optionType);
    }

    /**
     * Defends the layout change.
     */
    public final void setLayout(LayoutManager lm) {
        // Children are added with BorderLayout constraints such as CENTER and SOUTH, so any other
        // layout is refused with an AWTError; the BorderLayout passed to the super constructor
        // passes this check.
        if(!(lm instanceof BorderLayout)) {
            throw new java.awt.AWTError("layout different from BorderLayout");
        }

        super.setLayout(lm);
    }


    /**
     * Show dialog, centered over specified component
     */
    public void showDialog(Component c, String title) {

        Component parent = c;
        // Walks up the parent chain to the enclosing Frame, which owns the modal dialog; when
        // there is no frame, a temporary JFrame is used instead.
        while (parent != null && !(parent instanceof Frame)) {
            parent = parent.getParent();
        }
        Frame frame = parent == null? new javax.swing.JFrame(): (Frame)parent;

        dialog = new javax.swing.JDialog(frame, title, true);

        // Closing the window from its title bar records DIALOG_CLOSED instead of leaving the
        // previous option in place.
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                MessageDialog.this.option = DIALOG_CLOSED;
                closeDialog();
            }
        });

        // Packing before centerWindow gives the dialog its real size, which the centering math
        // needs.
        dialog.getContentPane().add(this, BorderLayout.CENTER);
        dialog.pack();
        dialog.setResizable(false);

        WindowUtils.centerWindow(dialog);
        // The dialog is modal, so this call returns only after it is hidden; the temporary frame
        // is disposed only at that point.
        dialog.show();
        if (parent == null) {
            frame.dispose();
        }
    }

    final void closeDialog() {
        // Returns without effect when no dialog has been shown yet.
        if (dialog == null) {
            return;
        }
        dialog.setVisible(false);
        dialog.dispose();
    }

    /**
     * Sets image icon of the dialog considering specified message type.
     */
    public void setMessageType(int messageType) {

        // Any value other than the four icon types is stored as PLAIN_MESSAGE.
        switch (messageType) {
        case ERROR_MESSAGE:
        case WARNING_MESSAGE:
        case INFORMATION_MESSAGE:
        case QUESTION_MESSAGE:
            this.messageType = messageType;
            break;
        default:
            this.messageType = PLAIN_MESSAGE;
        }

        // remove current image panel (if any)
        if (imagePanel != null)
            upConteiner.remove(imagePanel);

        // The old icon is removed first, so repeated calls such as those from setLocale do not
        // stack icons.
        imagePanel = null;

        // There is no icon for plain messages.
        if (messageType != PLAIN_MESSAGE) {
            // The icon path comes from the package of the runtime class: for
            // com.melrinia.awtx.MessageDialog and ERROR_MESSAGE it is "/com/melrinia/awtx"
            // followed by "/rc/error.gif".
            String name = getClass().getName();
            String iconName = "/" + name.substring(0, name.lastIndexOf(".")).replace(".", "/") + imageNames[messageType];
            imagePanel = new JLabel(new ImageIcon(new ImageLoader(MessageDialog.class, iconName).getImage()));
            upConteiner.add(imagePanel, BorderLayout.WEST);
        }

        revalidate();
    }

    /**
     * Sets buttons of the dialog considering specified option type.
     */
    public void setOptionType(int optionType) {

        // remove current control panel (if any)
        if (controlPanel != null)
            generalConteiner.remove(controlPanel);

        controlPanel = null;

        // EMPTY_OPTION leaves no button row and returns before optionType is stored, so the field
        // keeps its previous value.
        if (optionType == EMPTY_OPTION) return;

        controlPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        generalConteiner.add(controlPanel, BorderLayout.SOUTH);

        this.optionType = optionType;

        switch (optionType) {
        case YES_NO_OPTION:
            addOption(resources.getString(BUTTON_YES_KEY), getButtonName(BUTTON_YES_KEY));
            addOption(resources.getString(BUTTON_NO_KEY), getButtonName(BUTTON_NO_KEY));
            break;
        // Any unknown option type gets the Close button, with a Show button placed before it when
        // a detail panel exists.
        case CLOSE_OPTION:
        default:
            if (sharedMessage != null) {
                addOption(resources.getString(BUTTON_SHOW_KEY), getButtonName(BUTTON_SHOW_KEY));
            }
            addOption(resources.getString(BUTTON_CLOSE_KEY), getButtonName(BUTTON_CLOSE_KEY));
            break;
        }

        revalidate();
    }

    /**
     * Maps a resource key to the component name set on its button; an unknown key is used as its
     * own name.
     */
    private String getButtonName(String key) {
        if (key.equals(BUTTON_YES_KEY) || key.equals(BUTTON_CLOSE_KEY)) {
            return CLOSE;
        } else if (key.equals(BUTTON_NO_KEY)) {
            return EXIT;
        } else if (key.equals(BUTTON_SHOW_KEY) || key.equals(BUTTON_HIDE_KEY)) {
            return SHOW;
        } else {
            return key;
        }
    }

    private void addOption(String text, String name) {
        JButton b = new JButton(text);
        b.setFont(b.getFont().deriveFont(Font.PLAIN));
        // The action command is the localized text, set once here. The click listener identifies
        // each button by comparing this command with the resource strings, and the command keeps
        // the Show text even after the label changes to Hide.
        b.setActionCommand(text);
        b.setName(name);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {

                String buttonPressed = ae.getActionCommand();

                try {
                    // Both Show and Hide clicks land here because the action command keeps the
                    // Show text; the button's current text decides which way to go.
                    if (buttonPressed.equals(resources.getString(BUTTON_SHOW_KEY))) {

                        JButton but = (JButton) ae.getSource();
                        Dimension size = dialog.getSize();

                        if (but.getText().equals(resources.getString(BUTTON_SHOW_KEY))) {
                            // Grows the size by the measured detail height: a 300 by 150 dialog
                            // with a 40 pixel detail panel becomes 300 by 190.
                            size.height += sizeSharedMessage.height;
                            add(sharedMessage, BorderLayout.SOUTH);
                            but.setText(resources.getString(BUTTON_HIDE_KEY));
                        } else {
                            size.height -= sizeSharedMessage.height;
                            remove(sharedMessage);
                            but.setText(resources.getString(BUTTON_SHOW_KEY));
                        }

                        // pack then refits the dialog to the new preferred sizes after the detail
                        // panel has been added or removed.
                        setSize(size);
                        dialog.pack();
                    } else {
                        if (buttonPressed.equals(resources.getString(BUTTON_YES_KEY))) {
                            option = YES_PRESSED;
                        } else if (buttonPressed.equals(resources.getString(BUTTON_NO_KEY))) {
                                option = NO_PRESSED;
                        } else if (buttonPressed.equals(resources.getString(BUTTON_CLOSE_KEY))) {
                            option = CLOSE_PRESSED;
                        } else {
                            // A command that matches none of the labels counts as a plain close.
                            option = MessageDialog.DIALOG_CLOSED;
                        }

                        closeDialog();
                    }
                } catch(NoSuchFieldError e) {
                    e.printStackTrace();
                    closeDialog();
                }
            }
        });

        b.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent ke) {
                // Key code 27 is Escape, which closes the dialog like the window button does, but
                // only while a button has focus, since the listener sits on the buttons.
                if (ke.getKeyCode() == 27) {
                    option = DIALOG_CLOSED;
                    closeDialog();
                }
            }
        });

        controlPanel.add(b);
    }

    /**
     * Returns the user's choice: one of the *_PRESSED values
     * or DIALOG_CLOSED.
     */
    public int getValue() {
        return this.option;
    }

    /**
     * Revalidates the component by validating it.
     */
    public void revalidate() {
        // validate lays out the children again at once after the icon or the buttons change.
        validate();
    }

    /**
     * Gets insets to be used for margins between different controls
     * of the dialog.
     */
    public Insets getInsets() {
        return insets;
    }

    /**
     * Initializes the user interface component with a specified
     * locale.
     */
    public void setLocale(Locale l) {
        // The locale is matched as "language_COUNTRY", so anything else falls back to ru_RU.
        // Examples are fr_FR, or a locale with no country, which yields "en_".
        if (!SUPPORTED_LOCALES.contains (l.getLanguage()+"_"+l.getCountry())) {
            l = new Locale("ru", "RU");
        }
        super.setLocale(l);

        resources = ResourceManager.getInstance();
        // Loads the properties file named after the chosen locale, for example
        // "rc/MessageDialog_en_US.properties" for en_US, under the name "md".
        resources.loadResource(MessageDialog.class, "md", "rc/MessageDialog_" + l.toString() + ".properties");

        // Rebuilds the icon and the buttons so their labels come from the newly loaded resources.
        setMessageType(messageType);
        setOptionType(optionType);
    }

    // Static methods
    // ------------------------------------------------------------------------------------
    /**
     * Display a modal dialog with specified attributes.
     */
    public static void showMessageDialog(Component parentComponent, String title, String message, int messageType) {
        showMessageDialog(parentComponent, title, message, messageType, Locale.getDefault());
    }

    /**
     * Display a modal dialog with specified attributes and locale.
     */
    public static void showMessageDialog(Component parentComponent, String title, String message, int messageType, Locale dialogLocale) {
        // The constructor has already used the default locale; setLocale then reloads the
        // resources and rebuilds the buttons for dialogLocale.
        MessageDialog md = new MessageDialog(message, messageType);
        md.setLocale(dialogLocale);
        md.showDialog(parentComponent, title);
    }

    /**
     * Display a modal dialog with specified attributes.
     */
    public static int showConfirmDialog(Component parentComponent, String title, String message, int messageType, int optionType) {
        return showConfirmDialog(parentComponent, title, message, messageType, optionType, Locale.getDefault());
    }

    /**
     * Display a modal dialog with specified attributes and
     * locale.
     */
    public static int showConfirmDialog(Component parentComponent, String title, String message, int messageType, int optionType, Locale dialogLocale) {
        MessageDialog md = new MessageDialog(message, messageType, optionType);
        md.setLocale(dialogLocale);
        // Returns only after the modal dialog closes, so getValue holds the user's choice.
        md.showDialog(parentComponent, title);
        return md.getValue();
    }

    // Private methods
    // -----------------------------------------------------------------------------------------------
    private static String breakLongString(String str) {

        // Splits the text on spaces and rejoins the words with "<p>" breaks, so lines stay around
        // 30 to 60 characters long. length counts the current line, including each trailing space,
        // and empty input gives an empty string.
        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(str, " ");
        String token;
        int length = 0;

        while (st.hasMoreElements()) {

            token = st.nextToken();

            // A token holding "<p>" or "<dm>" starts a new line. A bare "<p>" at the start of a
            // line is dropped, and an extra "<p>" is written first when the current line has
            // passed 50 characters.
            if (token.indexOf("<p>") != -1 || token.indexOf("<dm>") != -1) {
                if (length != 0 || !"<p>".equals(token)) {
                    if (length > 50) {
                        sb.append("<p>");
                    }
                    sb.append(token + " ");
                    length = 0;
                    if (!st.hasMoreElements()) {
                        break;
                    }
                    // The token after the marker is read here and goes through the length rules
                    // below, not through the marker test.
                    token = st.nextToken();
                }
                else {
                    continue;
                }
            }

            // Below 30 characters any word is added. From 30 on, a word is added if the line stays
            // under 50, added with a break after it if the line stays under 60, and otherwise put
            // on a new line. At length 45, a 10-letter word gives 56, so it is added and the line
            // ends; a 20-letter word gives 66, so " <p> " comes first and length becomes 21.
            if (length < 30) {
                sb.append(token + " ");
                length += token.length() + 1;
            } else {
                if ((length + token.length() + 1) < 50) {
                    sb.append(token + " ");
                    length += token.length() + 1;
                } else if ((length + token.length() + 1) < 60) {
                    sb.append(token).append(" <p> ");
                    length = 0;
                } else {
                    sb.append(" <p> ").append(token + " ");
                    length = token.length() + 1;
                }
            }
        }

        return sb.toString();
    }

}
