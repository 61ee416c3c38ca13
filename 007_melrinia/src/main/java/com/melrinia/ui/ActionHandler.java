/*
 * Asks for a key-store key's password in a modal dialog, shown only when keyInfo.containsKey
 * returns false. requestPassword shows the dialog and then throws unless passwordAccepted is true.
 * updateOkButton enables OK only for a non-empty password. startVerification shows a wait cursor,
 * locks both buttons and starts a PasswordCheckThread. closeDialog hides and disposes the window.
 */
package com.melrinia.ui;

import com.melrinia.util.AppConfig;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import com.melrinia.security.KeyStoreManager;

public class ActionHandler extends JDialog
{

	public static void requestPassword(final Component parent, final KeyStoreManager keyInfo) throws Exception
	{
		if (keyInfo.containsKey(keyInfo.getKeyStoreUrl(), keyInfo.getKeyAlias()))
			return;
			
		// The owner is the parent itself when it is a window, else its window ancestor; a null
		// parent keeps it null, which takes the Dialog branch below since null is no Frame.
		Window window = null;
		if(parent instanceof Window)
			window = (Window) parent;
		else if(parent != null)
			window = SwingUtilities.getWindowAncestor(parent);
		// Runs before construction because initialize and buildPanel already read every text
		// through localize.
		ResourceManager.getInstance().addBundle(ActionHandler.class, "rc.KeyPasswordDialog");
		ActionHandler dlg;
		if(window instanceof Frame)
			dlg = new ActionHandler((Frame)window, keyInfo);
		else
			dlg = new ActionHandler((Dialog)window, keyInfo);
	    dlg.setLocationRelativeTo(window);
	    // The dialog was made modal in initialize, so control returns here only after closeDialog
	    // or another path hides it, and passwordAccepted is read only then.
	    dlg.setVisible(true);
	    if(!dlg.passwordAccepted)
	    	throw new Exception(localize("passwordRequired"));
	}
	
	private ActionHandler(final Dialog parent, final KeyStoreManager keyInfo)
	{
		super(parent);
		initialize(keyInfo);
	}
	
	private ActionHandler(final Frame parent, final KeyStoreManager keyInfo)
	{
		super(parent);
		initialize(keyInfo);
	}
	
	private void initialize(final KeyStoreManager keyInfo)
	{
		// Assigned before buildPanel runs, since the prompt reads the key alias from it.
		this.keyInfo = keyInfo;
	    setTitle(localize("title"));
	    setModal(true);
	    setResizable(false);
	    setBackground(AppConfig.getCurrent().getControl());
	    setContentPane(buildPanel());
	    pack();
	    
	    // WHEN_IN_FOCUSED_WINDOW lets Escape trigger the action whichever component in the dialog
	    // has focus.
	    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
	    	KeyStroke.getKeyStroke("ESCAPE"), "ESCAPE");
	    getRootPane().getActionMap().put("ESCAPE", new DelegatingAction(this));
	    addWindowListener(new WindowCloseAdapter2(this));
	}

	private JPanel buildPanel()
	{
		JPanel mainPanel = new JPanel(new GridBagLayout());

		JPanel dataPan = new JPanel(new GridBagLayout());
		LinerBorder border = new LinerBorder();
		border.setEdges(2);
		dataPan.setBorder(border);
		GridBagConstraints gbCons = new GridBagConstraints();
		gbCons.anchor = GridBagConstraints.WEST;
		gbCons.gridwidth = GridBagConstraints.REMAINDER;
		gbCons.insets = new Insets(8, 8, 0, 8);
		// The alias fills argument 0 of the enterPassword pattern; REMAINDER gives this label the
		// whole first row.
		dataPan.add(createLabel(MessageFormat.format(localize("enterPassword"), keyInfo.getKeyAlias())), gbCons);
		gbCons = new GridBagConstraints();
		gbCons.insets = new Insets(8, 8, 0, 0);
		dataPan.add(createLabel(localize("password")), gbCons);

		passwordField = new JPasswordField(25);
		ComponentAlignment.setBottomAlign(passwordField);
		passwordField.setEchoChar('*');
		passwordField.addActionListener(new PasswordEnterListener(this));
		passwordField.getDocument().addDocumentListener(new DocumentChangeListener(this));
		gbCons = new GridBagConstraints();
		gbCons.fill = GridBagConstraints.HORIZONTAL;
		gbCons.gridwidth = GridBagConstraints.REMAINDER;
		gbCons.insets = new Insets(8, 4, 0, 8);
		gbCons.weightx = 1;
		dataPan.add(passwordField, gbCons);

		// A single space keeps the label one text line tall, so the packed dialog already reserves
		// room for a later message.
		statusLabel = createLabel(" ");
		statusLabel.setForeground(Color.RED);
		gbCons = new GridBagConstraints();
		gbCons.anchor = GridBagConstraints.NORTHWEST;
		gbCons.insets = new Insets(8, 8, 8, 8);
		gbCons.weighty = 1;
		gbCons.gridwidth = GridBagConstraints.REMAINDER;
		dataPan.add(statusLabel, gbCons);
		
		gbCons= new GridBagConstraints();
		gbCons.fill = GridBagConstraints.BOTH;
		gbCons.weightx = 1;
		gbCons.weighty = 1;
		gbCons.gridwidth = GridBagConstraints.REMAINDER;
		mainPanel.add(dataPan, gbCons);
		
		// One row with zero columns gives each button an equal-width cell, 10 pixels apart.
		JPanel buttonPan = new JPanel(new GridLayout(1, 0, 10, 0));
		okButton = new JButton(localize("ok"));
		ComponentAlignment.setMiddleAlign(okButton);
		okButton.setEnabled(false);
		okButton.addActionListener(new OkButtonListener(this));
		buttonPan.add(okButton);
		cancelButton = new JButton(localize("cancel"));
		ComponentAlignment.setMiddleAlign(cancelButton);
		cancelButton.addActionListener(new ActionForwarder4(this));
		buttonPan.add(cancelButton);
		gbCons = new GridBagConstraints();
		gbCons.anchor = GridBagConstraints.EAST;
		gbCons.insets = new Insets(12, 10, 10, 10);
		gbCons.weightx = 1;
		mainPanel.add(buttonPan, gbCons);
		
		return mainPanel;
	}

	private JLabel createLabel(String text)
	{
		JLabel label = new JLabel(text);
		
		Font font = label.getFont();
		font = font.deriveFont(Font.PLAIN);
		label.setFont(font);
		
		return label;
	}

	final void startVerification()
	{
		// OK is disabled while the field is empty and after a check has started, so this guard
		// stops a second call from starting a second thread.
		if(!okButton.isEnabled())
			return;
	    
	    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    okButton.setEnabled(false);
	    cancelButton.setEnabled(false);
		new PasswordCheckThread(this).start();
	}

	final void updateOkButton()
	{
		okButton.setEnabled(passwordField.getPassword().length > 0);
	}

	final void closeDialog()
	{
		// Hiding ends the modal wait in requestPassword; dispose then releases the window.
		setVisible(false);
		dispose();
	}
	
	private static String localize(String name)
	{
		// For example, localize("title") looks up KeyPasswordDialog.title.
		return ResourceManager.getInstance().getString("KeyPasswordDialog." + name);
	}

	KeyStoreManager keyInfo;
	JPasswordField passwordField;
	JLabel statusLabel;
	JButton okButton;
	JButton cancelButton;
	Exception verifyError;
	boolean passwordAccepted;

}
