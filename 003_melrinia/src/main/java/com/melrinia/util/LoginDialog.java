/*
 * Builds a modal AWT dialog with a login field, a masked password field and a connect button,
 * using texts from a shared resource manager that must be loaded first. Pressing Enter in the
 * password field and clicking the button both go to a CredentialsSubmitListener, and closing the
 * window goes to a WindowCloseHandler; getResult returns the result field, null until something
 * assigns it.
 */
package com.melrinia.util;

import com.melrinia.awtx.Theme;
import com.melrinia.ui.AppContext2;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

class LoginDialog extends Dialog {

    /**
     * Shared by every dialog; loadMessages fills it and the constructor reads the title and labels
     * from it.
     */
    static ResourceManager messages = ResourceManager.getInstance();

    AliasTextField loginField = null;
    JPasswordField passwordField = null;
    JButton connectButton = null;
    Credentials result;

    public LoginDialog(Frame frame, String login, String password) {
        super(frame, true);
        // Must run before setTitle and the panel builders, which all read strings from messages.
        loadMessages();
        setTitle(messages.getString("title"));
        setLayout(new BorderLayout());
        add(buildCredentialsPanel(login, password), BorderLayout.CENTER);
        add(buildButtonPanel(), BorderLayout.SOUTH);
        Theme theme = Theme.getInstance();
        setBackground(theme.getBackgroundColor());
        // Sizes the dialog to its panels, so it has to come after both add calls.
        pack();
        addWindowListener(new WindowCloseHandler(this));
        // Placed after buildButtonPanel, which is what assigns connectButton; any earlier and it
        // would still be null.
        connectButton.addActionListener(new CredentialsSubmitListener(this));
    }

    static void loadMessages() {
        String locale = AppContext2.getInstance().getLocaleCode();
        // The locale code from AppContext2 picks the properties file, so each supported
        // locale needs its own ProxyDialog file.
        String file = "rc/ProxyDialog_" + locale + ".properties";
        messages.loadResource(LoginDialog.class, "pd", file);
    }
    
    public Credentials getResult(){
        return result;
    }
    
    /**
     * Hides the window and then releases its native resources.
     */
    protected void closeDialog() {
        setVisible(false);
        dispose();
    }

    private JPanel buildCredentialsPanel(String login, String password) {
        JPanel panel = new JPanel();
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        // One constraints object is reused for every cell, so each component below resets
        // gridwidth, weightx and anchor before its setConstraints call.
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.setLayout(gb);

        gbc.insets = new Insets(2, 2, 2, 2);
        
        JLabel loginLabel = new JLabel(messages.getString("login"));
        loginLabel.setFont(loginLabel.getFont().deriveFont(Font.PLAIN));
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        loginLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        gbc.anchor = GridBagConstraints.WEST;
        gb.setConstraints(loginLabel, gbc);
        panel.add(loginLabel);

        loginField = new AliasTextField();
        loginField.setColumns(15);
        loginField.setText(login);
        // REMAINDER ends the row, and weight 1 lets the field take the extra width while the
        // label, at weight 0, keeps its size.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.EAST;
        gb.setConstraints(loginField, gbc);
        panel.add(loginField);

        JLabel passwordLabel = new JLabel(messages.getString("password"));
        passwordLabel.setFont(passwordLabel.getFont().deriveFont(Font.PLAIN));
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        passwordLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        gbc.anchor = GridBagConstraints.WEST;
        gb.setConstraints(passwordLabel, gbc);
        panel.add(passwordLabel);

        passwordField = new JPasswordField();
        passwordField.setColumns(15);
        passwordField.setEchoChar('*');
        passwordField.setText(password);
        
        // Enter in the password field submits just like the connect button.
        passwordField.addActionListener(new CredentialsSubmitListener(this));
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.weightx = 1;
        gb.setConstraints(passwordField, gbc);
        panel.add(passwordField);
        return panel;
    }
    
    private JPanel buildButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout());
        connectButton = new JButton(messages.getString("connect"));
        connectButton.setFont(connectButton.getFont().deriveFont(Font.PLAIN));
        panel.add(connectButton);
        return panel;
    }
    
}
