/*
 * Modal dialog that asks for the PIN of a keystore entry. requestPin returns at once when the
 * keystore reports no user PIN for the url. Otherwise it finds the owner window, registers the
 * dialog's resource bundle, builds the dialog and blocks while it is shown. Afterwards it throws
 * unless the confirmed flag was set. OK stays disabled while the PIN field is empty. Pressing it
 * disables both buttons, shows a wait cursor and hands off to a verification thread.
 */
package com.melrinia.ui;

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
import java.net.URL;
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

public class PinCodeDialog extends JDialog{

	KeyStoreManager keystore;
	URL keyUrl;
	
	boolean confirmed;
	Exception error;
	
	JPasswordField pinField;
	JLabel messageLabel;
	private JButton okButton;
	JButton cancelButton;

	/**
	 * There are two constructors because JDialog needs either a Dialog or a Frame as its owner.
	 */
	private PinCodeDialog( Dialog owner, KeyStoreManager keystore, URL url ) {
		super( owner );

		initialize( keystore, url );
	}

	private PinCodeDialog( Frame owner, KeyStoreManager keystore, URL url ) {
		super( owner );
		
		initialize( keystore, url );
	}

	/**
	 * keyUrl must be stored before buildPanel runs, because the prompt label reads it. pack comes
	 * after the content pane is set so the size fits the built panel.
	 */
	private void initialize( KeyStoreManager keystore, URL url ) {

		this.keystore = keystore;
		this.keyUrl = url;
		
		this.setTitle( localize("title") );
		this.setModal( true );
		this.setResizable( false );

		this.setBackground( ThemeManager.getCurrentTheme().getControl() );
		this.setContentPane(buildPanel());
		this.pack();
		
        // Binds Escape for the whole focused window to EscapeAction, so it works whichever field
        // has focus.
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESCAPE");
        this.getRootPane().getActionMap().put("ESCAPE", new EscapeAction(this));

		this.addWindowListener( new DialogWindowListener(this) );
	}

	private JPanel buildPanel() {
		JPanel contentPanel = new JPanel(new GridBagLayout());
		
		JPanel panel = new JPanel(new GridBagLayout());

		LinerBorder lb = new LinerBorder();
		lb.setEtchStyle(2);
		panel.setBorder(lb);

		GridBagConstraints g = new GridBagConstraints();
		g.anchor = GridBagConstraints.WEST;
		g.gridwidth = GridBagConstraints.REMAINDER;
		g.insets = new Insets(8, 8, 0, 8);
		// Drops the first character of the url's file path, so "/keys/a.p12" is shown as
		// "keys/a.p12". An empty path makes substring throw.
		panel.add(createLabel( MessageFormat.format( localize("enterPinCode"), keyUrl.getFile().substring(1) )), g);

		g = new GridBagConstraints();
		g.insets = new Insets(8, 8, 0, 0);
		panel.add(createLabel( localize("password") ), g);

		pinField = new JPasswordField(25);

		ComponentStyler.styleTextField(pinField );
		pinField.setEchoChar('*');
		pinField.addActionListener(new PinEnterAction(this));
		pinField.getDocument().addDocumentListener(new PinDocumentListener(this));
		g = new GridBagConstraints();
		g.fill = GridBagConstraints.HORIZONTAL;
		g.gridwidth = GridBagConstraints.REMAINDER;
		g.insets = new Insets(8, 4, 0, 8);
		g.weightx = 1.0d;
		panel.add(pinField, g);

		// A single space rather than empty text keeps a line of height reserved for later messages
		// when the dialog is packed.
		messageLabel = createLabel(" ");
		messageLabel.setForeground(Color.RED);
		g = new GridBagConstraints();
		g.anchor = GridBagConstraints.NORTHWEST;
		g.insets = new Insets(8, 8, 8, 8);
		g.weighty = 1.0d;
		g.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(messageLabel, g);

		g = new GridBagConstraints();
		g.fill = GridBagConstraints.BOTH;
		g.weightx = 1.0d;
		g.weighty = 1.0d;
		g.gridwidth = GridBagConstraints.REMAINDER;

		contentPanel.add(panel, g);

		JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 10, 0));
		okButton = new JButton(localize("ok"));
		ComponentStyler.styleButton(okButton);
		// OK starts disabled because the field is empty until the user types.
		okButton.setEnabled(false);
        okButton.addActionListener(new ForwardingActionListener(this));
		buttonPanel.add(okButton);

		cancelButton = new JButton(localize("cancel"));
		ComponentStyler.styleButton(cancelButton);
		cancelButton.addActionListener(new RelayActionListener(this));
		buttonPanel.add(cancelButton);

		g = new GridBagConstraints();
		g.anchor = GridBagConstraints.EAST;
		g.insets = new Insets(12, 10, 10, 10);
		g.weightx = 1.0d;
		contentPanel.add(buttonPanel, g);
		return contentPanel;
	}

	private JLabel createLabel(String text) {
		JLabel label = new JLabel(text);

		int fontStyle = Font.PLAIN;
		Font font = label.getFont().deriveFont(fontStyle);
		label.setFont(font);

		return label;
	}

	final void startVerification() {
		// Returns without doing anything when OK is disabled, that is, while the field is empty or
		// once a verification has started and disabled it.
		if (!okButton.isEnabled()) {
			return;
		}
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		okButton.setEnabled(false);
		cancelButton.setEnabled(false);
		new VerifyThread2(this ).start();
	}

	final void updateOkButton() {
		// OK is enabled once the field holds at least one character.
		okButton.setEnabled((pinField.getPassword().length > 0));
	}

	final void close() {
		this.setVisible( false );
		this.dispose();
	}

	
	/**
	 * Prefixes the key with the bundle's namespace, so "ok" looks up "KeystorePinCodeDialog.ok".
	 */
	private static String localize(String key) {
		return ResourceManager.getInstance().getString( "KeystorePinCodeDialog." + key);
	}
	
	public static void requestPin( Component parent, KeyStoreManager keystore, URL url ) throws Exception {
		if ( ! keystore.isUserPinSet2( url ))
			return; // Пин-код не требуется 
		
		// The owner is the parent itself if it is a window, otherwise its window ancestor, or null
		// when there is no parent.
		Window window = null;
		if ( parent instanceof Window )
			window = (Window)parent;
		else if ( parent != null )
			window = SwingUtilities.getWindowAncestor( parent );

		// The bundle is registered before the dialog is constructed because initialize and
		// buildPanel already call localize.
		ResourceManager.getInstance().addClassBundle( PinCodeDialog.class, "rc.KeystorePinCodeDialog" );

		PinCodeDialog dialog;
		// A null window or a Dialog goes to the Dialog constructor. A window that is neither a
		// Frame nor a Dialog would fail the cast.
		if ( window instanceof Frame ) {
			dialog = new PinCodeDialog((Frame) window, keystore, url);
		}
		else {
			dialog = new PinCodeDialog((Dialog) window, keystore, url);
		}
		
		dialog.setLocationRelativeTo( window );
		// Because the dialog is modal, this call blocks until the dialog is hidden, for example by
		// close.
		dialog.setVisible( true );

		if ( !dialog.confirmed ){
			throw new Exception( localize("pinCodeRequired") );
		}


	}

}
