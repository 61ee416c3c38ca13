package com.melrinia.awtx;

import com.melrinia.support.LocalizedStrings;

import java.awt.AWTError;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.plaf.BorderUIResource;

/**
 * Dialog for various messages.
 * 
 * It similiar to <code>javax.swing.JOptionPane</code>
 * except small differencies.
 */
public class MessageDialog extends JPanel
{
    public static final int ERROR_MESSAGE = 0;
    public static final int WARNING_MESSAGE = 1;
    public static final int INFORMATION_MESSAGE = 2;
    public static final int QUESTION_MESSAGE = 3;
    public static final int PLAIN_MESSAGE = 4;

    public static final int EMPTY_OPTION = 0;
    public static final int YES_NO_OPTION = 1;
    public static final int CLOSE_OPTION = 2;

    public static final int YES_PRESSED = 0;
    public static final int NO_PRESSED = 1;
    public static final int CLOSE_PRESSED = 2;

    /** it's value means 'dialog was closed with window decorator close button'*/
    public static final int DIALOG_CLOSED = -1;

    protected int messageType;
    protected int optionType;
    protected LocalizedStrings rc;

    private String[] imageNames = {
            "/rc/error.gif", "/rc/caution.gif", "/rc/information.gif", "/rc/question.gif" 
        };

    private JLabel imagePanel;
    private JPanel controlPanel;

    private static Insets insets = new Insets(10, 10, 10, 10);
    int option;
    JDialog dialog;
    JPanel sharedMessage = null;
    private JComponent upConteiner = null, generalConteiner = null;
    Dimension sizeSharedMessage = new Dimension();
    
    private final static HashSet SUPPORTED_LOCALES = new HashSet(3);
    
    static{
    	SUPPORTED_LOCALES.add("ru_RU");
    	SUPPORTED_LOCALES.add("uk_UA");
    	SUPPORTED_LOCALES.add("en_US");
    }

    public static final String CLOSE = "CLOSE";
    public static final String EXIT = "EXIT";
    public static final String SHOW = "SHOW";
    
    private static final String BUTTON_YES_KEY = "button.yes";
    private static final String BUTTON_NO_KEY = "button.no";
    private static final String BUTTON_SHOW_KEY = "button.show";
    private static final String BUTTON_HIDE_KEY = "button.hide";
    private static final String BUTTON_CLOSE_KEY = "button.close";
    
    /**
     * Creates a dialog with <code>CLOSE_OPTION</code> by default.
     * @param whatString text of the message
     * @param messageType type of the message
     */
    public MessageDialog(String whatString, int messageType)
    {
        this(whatString, messageType, CLOSE_OPTION);
    }

    /**
     * Creates a dialog
     * @param whatString text of the message
     * @param messageType type of the message
     * @param optionType type of the dialog, it can be
     * 		<code>EMPTY_OPTION</code>,
     * 		<code>YES_NO_OPTION</code>,
     * 		<code>CLOSE_OPTION</code>.
     */
    public MessageDialog(String whatString, int messageType, int optionType)
    {
        super(new BorderLayout(10, 10));
        setBackground(Theme.getInstance().getBackground());
        
        upConteiner = new JPanel(new BorderLayout());
        JLabel sMessage = null;
        JLabel linkPanel = null;
        // Sets rc, which the null check below needs, and must run after upConteiner exists,
        // because setLocale refreshes the icon and buttons. Fields still hold their defaults here,
        // so the type and option arguments are applied only at the end of the constructor.
        setLocale(Locale.getDefault());
        if (whatString == null)
            whatString = rc.getString("unknown.exception");

        // Line breaks are inserted before the link and <dm> parsing, so the <p> markers added here
        // can end up inside the link text. The <p> removal below strips them again.
        whatString = breakLongString(whatString);
        // Only the first link is taken: from the first "<a" up to the first "</a>", plus the four
        // characters of "</a>". It is cut out of the message and shown in its own label under the
        // text.
        if(whatString.contains("<a") && whatString.contains("</a>") ) {
            String linkStr = whatString.substring(whatString.indexOf("<a"), whatString.indexOf("</a>") + 4);
            whatString = whatString.replaceFirst(Pattern.quote(linkStr), "");
            linkStr = linkStr.replaceAll("<p>", "");
            linkPanel = createLink(linkStr);
        }
        // Text after the first <dm> becomes a hidden detail panel that the show button toggles.
        // Its height is measured before the border is added, and the show handler grows or shrinks
        // the dialog by that height.
        if (whatString.contains("<dm>")) {
            generalConteiner = new JPanel(new BorderLayout(0,5));
            sMessage = new JLabel("<html>" + whatString.substring(0, whatString.indexOf("<dm>")) + "</html>");
            sharedMessage = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JLabel sm = new JLabel("<html>" + whatString.substring(whatString.indexOf("<dm>") + 4, whatString.length()) + "</html>");
            sm.setFont(sm.getFont().deriveFont(Font.PLAIN));
            sharedMessage.add(sm);
            // Measured before the panel is ever added, so this is the label's preferred size
            // without the bevel border.
            sizeSharedMessage = sharedMessage.getPreferredSize();
            sharedMessage.setBorder(BorderUIResource.getLoweredBevelBorderUIResource());
        }
        else {
            generalConteiner = new JPanel(new BorderLayout());
            sMessage = new JLabel("<html>" + whatString + "</html>");
        }
        sMessage.setFont(sMessage.getFont().deriveFont(Font.PLAIN));
        upConteiner.add(sMessage, BorderLayout.CENTER);
        if(linkPanel != null)
            upConteiner.add(linkPanel, BorderLayout.SOUTH);
        generalConteiner.add(upConteiner, BorderLayout.CENTER);

        generalConteiner.setName("message");
        add(generalConteiner, BorderLayout.CENTER);
        setMessageType(messageType);
        setOptionType(optionType);
    }
    
    /**
     * Returns null when the tag has no href="...", and the caller then adds no link label. Only
     * the first href is used. Clicking opens it in the system browser, and any failure, such as a
     * bad URI or no desktop support, is silently ignored.
     */
    private JLabel createLink(String linkStr) {
        final Pattern pat = Pattern.compile("href=\"(.*?)\"");
        Matcher h = pat.matcher(linkStr);
        if (!h.find()) return null;
        final String link = h.group(1);
        final JLabel res = new JLabel();
        res.setText("<html>"+linkStr+"</html>");
        res.setCursor(new Cursor(Cursor.HAND_CURSOR));
        res.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(link));
                }
                catch (Exception exc) {
                    //ignore
                }
            }
        });
        return res;
    }

    /** Checks layout and avoid to set different from BorderLayout.*/
    public final void setLayout(LayoutManager lm)
    {
        // Every add call in this class passes BorderLayout constraints, so any other layout is
        // refused at once with an AWTError.
        if(lm instanceof BorderLayout)
            super.setLayout(lm);
        else
            throw new AWTError("layout different from BorderLayout");
    }

    /**
     * Shows the dialog as a modal one over the frame where component belongs.
     * If there is no such frame, a new one is used as the owner.
     * @param parent component about where dialog will appear.
     * @param title title for dialog's frame.
     */
    public void showDialog(Component parent, String title)
    {
        // Walks up the containment tree to the nearest Frame, so the modal dialog gets a real
        // owner. Without one, a new hidden JFrame owns the dialog.
        while(!(parent == null || parent instanceof Frame))
            parent = parent.getParent();

        Frame frame = (parent == null) ? new JFrame() : (Frame) parent;
        // The dialog is modal, so show() blocks until closeDialog runs. This is why
        // showConfirmDialog can read getValue right after it.
        dialog = new JDialog(frame, title, true);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(final WindowEvent e) {
                // The title bar close button is reported as DIALOG_CLOSED, which differs from
                // pressing the close button (CLOSE_PRESSED).
                option = DIALOG_CLOSED;
                closeDialog();
            }
        });
        dialog.getContentPane().add(this, BorderLayout.CENTER);
        dialog.pack();
        dialog.setResizable(false);
        WindowPlacer.place(dialog);
        dialog.show();
        if (parent == null) {
            frame.dispose();
        }
    }

    /** Closes the dialog frame.*/
    final void closeDialog()
    {
        if(dialog == null) return;
        dialog.setVisible(false);
        dialog.dispose();
    }

    /**
     * Sets the type of the dialog's message.
     * @param messageType message type, it can be
     * 		<code>ERROR_MESSAGE</code>,
     * 		<code>INFORMATION_MESSAGE</code>,
     * 		<code>WARNING_MESSAGE</code>,
     * 		<code>QUESTION_MESSAGE</code>, and
     *		<code>PLAIN_MESSAGE</code>
     *         (the last one is default behaviour).
     */
    public void setMessageType(int messageType)
    {
        // Any value outside 0 to 3 falls back to PLAIN_MESSAGE. This also keeps
        // imageNames[messageType] within its four entries.
        switch (messageType) {
            case ERROR_MESSAGE:
            case WARNING_MESSAGE:
            case INFORMATION_MESSAGE:
            case QUESTION_MESSAGE:
                this.messageType = messageType;
                break;
            default:
                this.messageType = PLAIN_MESSAGE;
                messageType = PLAIN_MESSAGE;
        }

        if(imagePanel != null)
            upConteiner.remove(imagePanel);
        imagePanel = null;

        if(messageType != PLAIN_MESSAGE){
            String packageName = getClass().getName();
            // Builds the resource path from this object's package. For example,
            // com.melrinia.awtx.MessageDialog gives "/com/melrinia/awtx", and the image path becomes
            // "/com/melrinia/awtx/rc/error.gif".
            packageName = "/" + packageName.substring(0, packageName.lastIndexOf(".")).replace(".", "/");

            imagePanel = new JLabel(new ImageIcon(
                        new ResourceLocator(MessageDialog.class, packageName + imageNames[messageType]).getUrl()
                        ));
            upConteiner.add(imagePanel, BorderLayout.WEST);
        }
        
        revalidate();
    }

    /**
     * Sets the type of the dialog button's options.
     * 		<code>EMPTY_OPTION</code> - don't create any button,
     * 		<code>YES_NO_OPTION</code> - create two buttons 'YES' and 'NO',
     * 		<code>CLOSE_OPTION</code> - create the single 'CLOSE' button.
     */
    public void setOptionType(int optionType)
    {
        if(controlPanel != null)
            generalConteiner.remove(controlPanel);
        controlPanel = null;

        // EMPTY_OPTION returns before optionType is stored, so the field keeps its previous value.
        if(optionType == EMPTY_OPTION)
            return;

        controlPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // generalConteiner is still null while setLocale runs inside the constructor. That call
        // reaches this line only if the optionType field is already non-zero, and it is zero at
        // that point.
        generalConteiner.add(controlPanel, BorderLayout.SOUTH);

        this.optionType = optionType;

        switch (optionType) {
            case YES_NO_OPTION:
                addOption(rc.getString(BUTTON_YES_KEY), 
                        getButtonName(BUTTON_YES_KEY));
                addOption(rc.getString(BUTTON_NO_KEY),
                        getButtonName(BUTTON_NO_KEY));
                break;
            // Every option type other than YES_NO gets a close button. A show button comes first
            // when the message contains a <dm> detail part.
            default:
            	if(sharedMessage!=null)
                    addOption(rc.getString(BUTTON_SHOW_KEY), 
                            getButtonName(BUTTON_SHOW_KEY));
                addOption(rc.getString(BUTTON_CLOSE_KEY), 
                        getButtonName(BUTTON_CLOSE_KEY));
        }
        
        revalidate();
    }

	/**
	 * The component name depends on the role, not the language: yes and close both map to CLOSE,
	 * no maps to EXIT, and show or hide maps to SHOW. Other keys are returned unchanged.
	 */
	private String getButtonName(String buttonKey) {
		if(buttonKey.equals(BUTTON_YES_KEY) || 
				buttonKey.equals(BUTTON_CLOSE_KEY))
			return CLOSE;
		else
			if(buttonKey.equals(BUTTON_NO_KEY))
				return EXIT;
			else
				if(buttonKey.equals(BUTTON_SHOW_KEY) || 
						buttonKey.equals(BUTTON_HIDE_KEY))
					return SHOW;
				else
					return buttonKey;
	}

    /** Adds a button representing option.*/
    private void addOption(String optionName, String name)
    {
        JButton button = new JButton(optionName);
        button.setFont(button.getFont().deriveFont(Font.PLAIN));
        // The action command is the localized label, so the handler below compares it against rc
        // strings. If two keys share the same text, they cannot be told apart.
        button.setActionCommand(optionName);
        button.setName(name);
        
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String s = e.getActionCommand();
        		try{
        			// The show button keeps its original command even after its text becomes
        			// "hide", so this branch handles both states. The current text decides which
        			// way to toggle.
        			if (s.equals(rc.getString(BUTTON_SHOW_KEY)))
                    {
                        JButton button = (JButton) e.getSource();
                        Dimension dim = dialog.getSize();
                        if (button.getText().equals(rc.getString(BUTTON_SHOW_KEY))) {
                            // The dialog is resized by the detail panel's measured height.
                            // dialog.pack() then recomputes the final size anyway.
                            dim.height += sizeSharedMessage.height;
                            add(sharedMessage, BorderLayout.SOUTH);
                            button.setText(rc.getString(BUTTON_HIDE_KEY));
                        } else {
                            dim.height -= sizeSharedMessage.height;
                            remove(sharedMessage);
                            button.setText(rc.getString(BUTTON_SHOW_KEY));
                        }
                        setSize(dim);
                        dialog.pack();
                    }
        			else{
        				if (s.equals(rc.getString(BUTTON_YES_KEY)))
        					option = YES_PRESSED;
        				else if (s.equals(rc.getString(BUTTON_NO_KEY)))
        					option = NO_PRESSED;
        				else if (s.equals(rc.getString(BUTTON_CLOSE_KEY)))
        					option = CLOSE_PRESSED;
        				else 
        					option = DIALOG_CLOSED;
                        
        				closeDialog();
        			}
        		}catch(NoSuchFieldError ex){
        			ex.printStackTrace();
                    closeDialog();
        		}
            }
        });
        
        button.addKeyListener(new KeyAdapter(){
            public void keyPressed(KeyEvent e) {
                // Escape is caught only while a button has keyboard focus, and is reported the
                // same way as the window close button.
                if(e.getKeyCode() == KeyEvent.VK_ESCAPE){
                    option = DIALOG_CLOSED;
                    closeDialog();
                }
            }
        });
        controlPanel.add(button);
    }

    /**
     * Returns selected option.
     * @return the value which defines selected button,
     * 		<code>YES_PRESSED</code>,
     * 		<code>NO_PRESSED</code>,
     * 		<code>CLOSE_PRESSED</code>,
     * 		<code>DIALOG_CLOSED</code>.
     */
    public int getValue()
    {
        // Meaningful only after the modal dialog has closed. Before that it holds the int default
        // of 0, which equals YES_PRESSED.
        return option;
    }

    public void revalidate()
    {
        // Overridden to lay out this panel immediately, instead of scheduling revalidation as
        // JComponent normally does.
        validate();
    }

    public Insets getInsets()
    {
        // One shared Insets object is returned for all dialogs, so any caller that changes it
        // changes the padding of every dialog.
        return insets;
    }

    public void setLocale(Locale value){
    	// fix locale
    	if (!MessageDialog.SUPPORTED_LOCALES.contains(value.getLanguage()+"_"+value.getCountry())){
    		value = new Locale("uk","UA");
    	}
    	
        super.setLocale(value);
        rc = LocalizedStrings.getInstance();
        // Loads MessageDialog_<locale>.properties into the shared LocalizedStrings instance, then
        // rebuilds the icon and buttons so their labels use the new language.
        rc.load(MessageDialog.class, "md", "rc/MessageDialog_"+value.toString()+".properties");
        setMessageType(messageType);//to refresh view
        setOptionType(optionType);
    }

    /**
     * Shows modal dialog with specified information.
	 * @param parent parent component
	 * @param title dialog's title
	 * @param what dialogs body
	 * @param messageType message type
     */
    public static void showMessageDialog(Component parent, String title, String what, int messageType)
    {
        showMessageDialog(parent, title, what, messageType, Locale.getDefault());
    }

    /**
     * Shows modal dialog with specified information.
	 * @param parent parent component
	 * @param title dialog's title
	 * @param what dialogs body
	 * @param messageType message type
	 * @param locale locale
     */
    public static void showMessageDialog(Component parent, String title, String what, int messageType, Locale locale)
    {
        MessageDialog dialog = new MessageDialog(what, messageType);
        // The constructor has already localized with the default locale. This call rebuilds the
        // strings, icon and buttons for the requested locale.
        dialog.setLocale(locale);
        dialog.showDialog(parent, title);
    }

    /**
     * Shows modal dialog with specified information.
	 * @param parent parent component
	 * @param title dialog's title
	 * @param what dialogs message
	 * @param messageType message type
	 * @param optionType type of dialog
	 * @return selected value
     */
    public static int showConfirmDialog(Component parent, String title, String what, int messageType, int optionType)
    {
        return showConfirmDialog(parent, title, what, messageType, optionType, Locale.getDefault());
    }

    /**
     * Shows modal dialog with specified information.
	 * @param parent parent component
	 * @param title dialog's title
	 * @param what dialogs message
	 * @param messageType message type
	 * @param optionType type of dialog
	 * @param locale locale
	 * @return selected value
     */
    public static int showConfirmDialog(Component parent, String title, String what, int messageType, int optionType, Locale locale)
    {
        MessageDialog dialog = new MessageDialog(what, messageType, optionType);
        dialog.setLocale(locale);
        dialog.showDialog(parent, title);
        return dialog.getValue();
    }
    
    /**
     * Wraps text by inserting " <p> " breaks. It counts characters since the last break and splits
     * only on spaces. Words are appended freely below 30 characters. From 30 on, a word that keeps
     * the line under 50 is appended. One that keeps it under 60 is appended and then followed by a
     * break. Otherwise the break goes before the word. For example, at count 45, a 10-character
     * word gives 56, so it is appended and then followed by a break.
     */
    private static String breakLongString(String str){
    	StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(str, " ");
        int count = 0;
        while(st.hasMoreElements()){
            String tmp_s=st.nextToken();
            // A token holding an existing <p> or <dm> resets the count. A lone <p> at the start of
            // a line is dropped. If more than 50 characters came before, an extra <p> is added
            // first. The following token is then handled by the rules below.
            if(tmp_s.indexOf("<p>")!=-1 || tmp_s.indexOf("<dm>") != -1){
				if(count == 0 && "<p>".equals(tmp_s))
					continue;
               	if(count>50) sb.append("<p>");
               	sb.append(tmp_s+" ");
                count = 0;
                if(st.hasMoreElements())
                    tmp_s = st.nextToken();
                else 
                    break;
            }
            if(count < 30){
                sb.append(tmp_s + " ");
                count += tmp_s.length() + 1;
            }
            else{//30 < count < 50
                if(count + tmp_s.length() + 1 < 50){
                    sb.append(tmp_s + " ");
                    count += tmp_s.length() + 1;
                }
                else{
                    if(count + tmp_s.length() + 1 < 60){
                        sb.append(tmp_s).append(" <p> ");
                        count = 0;
                    }
                    else{
                        sb.append(" <p> ").append(tmp_s + " ");
                        count = tmp_s.length() + 1;
                    }
                }
            }
        }
        return sb.toString();
    }
}
