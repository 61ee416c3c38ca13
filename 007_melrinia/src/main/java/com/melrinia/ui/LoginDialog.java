/*
 * Modal login dialog that collects a user name, password and save-password flag into a NamedKey.
 * The constructor loads strings, builds the field and button panels and wires listeners. The
 * connect button and Enter in either field go to LoginSubmitListener, which stores the entered
 * values in credentials and calls close, while cancel and window closing have their own listeners.
 * setCredentials prefills the fields from an existing key, and getCredentials returns whatever key
 * was last set or submitted.
 */
package com.melrinia.ui;

import com.melrinia.util.AppConfig;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Диалог для ввода имени пользователя и пароля с возможностью запомнить пароль.
 * 
 */
class LoginDialog extends Dialog
{	
	/**
	 * Shared by every instance; each construction adds the locale bundle to it again through
	 * loadResources.
	 */
	static ResourceManager messages = ResourceManager.getInstance();
	FormattedTextField loginField;
	JPasswordField passwordField;
	JButton connectButton;
	JButton cancelButton;
	JCheckBox savePasswordBox;
	NamedKey credentials;

	public LoginDialog(Frame owner)
	{
		super(owner, true);
		
		// Strings must be loaded before the title and the panels read them.
		loadResources();
		setTitle(messages.getString("title"));
		setLayout(new BorderLayout());
		add(buildLoginPanel(), BorderLayout.CENTER);
		add(buildButtonPanel(), BorderLayout.SOUTH);
		setBackground(AppConfig.getCurrent().getControl());
		pack();
		addWindowListener(new WindowCloseListener(this));
		// The buttons exist only after buildButtonPanel has run, so their listeners are attached
		// after the panels are added.
		connectButton.addActionListener(new LoginSubmitListener(this));
		cancelButton.addActionListener(new ResetListener(this));
	}
	
	static void loadResources() {
		String locale = AppContext2.getInstance().getLocaleCode();
		// The bundle file is chosen by the locale code, e.g. rc/ProxyDialog_ru_RU.properties.
		messages.addBundle("pd", LoginDialog.class.getResourceAsStream("rc/ProxyDialog_" + locale + ".properties"));
	}

	/**
	 * Получить ключ, введённый пользователем.
	 * @return ключ пользователя.
	 */

	public NamedKey getCredentials() {
		// Null until setCredentials is called or the user submits.
		return credentials;
	}

	/**
	 * Загрузить ключ пользователя и заполнить им поля диалога. 
	 * 
	 * @param credentials ключ пользователя.
	 */

	public void setCredentials(NamedKey credentials) {
		this.credentials = credentials;
		fillFields();
	}

	/**
	 * Hides and disposes the dialog; for this modal dialog a pending setVisible(true) call returns
	 * once it is hidden.
	 */
	protected void close() {
		setVisible(false);
		this.dispose();
	}

	/**
	 * Lays out a two-column grid. Labels get weightx 0, while each field ends its row with
	 * gridwidth REMAINDER and weightx 1 and so absorbs extra width; the save-password box takes a
	 * final row. One constraints object is reused, so fill and insets carry over to every cell.
	 */
	private JPanel buildLoginPanel()
	{
		JPanel panel = new JPanel();
		GridBagLayout l = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.setLayout(l);
		c.insets = new Insets(2, 2, 2, 2);
		
		JLabel userLabel = new JLabel(messages.getString("login"));
		c.gridwidth = 1;
		c.weightx = 0.0;
		userLabel.setHorizontalAlignment(JLabel.RIGHT);
		userLabel.setFont(userLabel.getFont().deriveFont(Font.PLAIN));
		c.anchor = GridBagConstraints.WEST;
		l.setConstraints(userLabel, c);
		panel.add(userLabel);
		loginField = new FormattedTextField();
		ComponentAlignment.setBottomAlign(loginField);
		loginField.setColumns(15);
		loginField.addActionListener(new LoginSubmitListener(this));
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		l.setConstraints(loginField, c);
		panel.add(loginField);
		JLabel passwordLabel = new JLabel(messages.getString("password"));
		c.gridwidth = 1;
		c.weightx = 0.0;
		passwordLabel.setFont(passwordLabel.getFont().deriveFont(Font.PLAIN));
		passwordLabel.setHorizontalAlignment(JLabel.RIGHT);
		c.anchor = GridBagConstraints.WEST;
		l.setConstraints(passwordLabel, c);
		panel.add(passwordLabel);
		passwordField = new JPasswordField();
		ComponentAlignment.setBottomAlign(passwordField);
		passwordField.setColumns(15);
		passwordField.setEchoChar('*');
		passwordField.addActionListener(new LoginSubmitListener(this));
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1.0;
		l.setConstraints(passwordField, c);
		panel.add(passwordField);
		savePasswordBox = new JCheckBox(messages.getString("savePassword"));
		ComponentAlignment.setTopAlign(savePasswordBox);
		savePasswordBox.setFont(savePasswordBox.getFont().deriveFont(Font.PLAIN));
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.WEST;
		panel.add(savePasswordBox, c);
		return panel;
	}

	private JPanel buildButtonPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		connectButton = new JButton(messages.getString("connect"));
		ComponentAlignment.setMiddleAlign(connectButton);
		connectButton.setFont(connectButton.getFont().deriveFont(Font.PLAIN));
		cancelButton = new JButton(messages.getString("cancel"));
		ComponentAlignment.setMiddleAlign(cancelButton);
		cancelButton.setFont(cancelButton.getFont().deriveFont(Font.PLAIN));
		panel.add(connectButton);
		panel.add(cancelButton);
		return panel;
	}

	/**
	 * Does nothing for null credentials. The password is filled only when the key is flagged for
	 * saving; otherwise the password field keeps its current text.
	 */
	private void fillFields() {
		if (credentials != null) {
			loginField.setText(credentials.getName());
			savePasswordBox.setSelected(credentials.isFlagged());
			if (credentials.isFlagged()) {
				passwordField.setText(String.valueOf(credentials.getKey()));
			}
		}
	}
}
