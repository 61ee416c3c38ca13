/*
 * Modal four-card wizard that registers a signing key and returns the resulting login. showDialog
 * shows the info card, opens a signer session for the key card and blocks until the dialog is
 * disposed. goNext and goBack move between the info, key, password and confirm cards. login
 * creates the SignerRegistration that verifyPassword later uses, so the password step only works
 * after a login call. A successful verify stores the login and shows the confirm card, and dispose
 * closes the session.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import com.melrinia.signer.MelriniaSigner;
import com.melrinia.signer.MelriniaSignerSession;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.UnknownHostException;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.EtchedBorder;

/**
 * Key registration dialog.
 */
public class RegisterDialog extends JDialog {
    private static ResourceBundle messages = BundleLoader.loadBundle(RegisterDialog.class, "rc/RegisterDialog");

    /**
     * Set only when the password step succeeds, so showDialog returns null when the user leaves
     * earlier.
     */
    private String loginResult; //final dlg result.
    String configKey;   //value for storing result in configuration file

    private MelriniaSignerSession signerSession; //session with the signer
    /**
     * Replaced on every login call; verifyPassword dereferences it, so it must already be set when
     * the password card verifies.
     */
    private SignerRegistration loginRequest; //micro-workflow for registering key

    /* control elements */
    CardLayout cards = new CardLayout();
    //constants for cards
    private static final String INFO_PANE = "InfoPane";
    private static final String KEY_PANE = "KeyPane";
    private static final String PASS_PANES = "PassPanes";
    private static final String CONFIRM_PANE = "ConfirmPane";
    //navigation buttons
    IconButton backButton;
    private IconButton nextButton;
    private IconButton exitButton;
    //cards of registration dialog
    private InfoCard infoPanel; //info card
    private FocusOwner keyPanel; //key choice card
    SetPasswordPanel passPanel; //card for choosing password for key
    private ConfirmCard confirmPanel;   //confirmation card
    JPanel cardPanel; //container of cards
    private GridBagLayout layout = new GridBagLayout();

    public RegisterDialog(JFrame parentFrame) {
        super(parentFrame);
        // Closing the window calls dispose, so the override below also closes the signer session.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        buildUi();
    }

    private void buildUi() {
        setResizable(false);
        setTitle(messages.getString("mainTitle"));

        Container cp = getContentPane();
        cp.setLayout(layout);
        GridBagConstraints gbc2 = new GridBagConstraints();

        //add key image
        JLabel keyLabel = new JLabel(BundleLoader.loadIcon(RegisterDialog.class, "rc/key.gif"));
        // gbc2 is reused for every content-pane add and never reset, so the left inset of 7 also
        // applies to the card panel, the separator and the buttons panel.
        gbc2.anchor = GridBagConstraints.WEST;
        gbc2.insets = new Insets(0, 7, 0, 0);
        cp.add(keyLabel, gbc2);

        /* create card layout for wizard GUI */
        infoPanel = new InfoCard();
        keyPanel = new FocusOwner();
        passPanel = new SetPasswordPanel();
        confirmPanel = new ConfirmCard();

        //add all the cards to card panel
        cardPanel = new JPanel();
        cardPanel.setLayout(cards);
        cardPanel.add(infoPanel, INFO_PANE);
        cardPanel.add(keyPanel, KEY_PANE);
        cardPanel.add(passPanel, PASS_PANES);
        cardPanel.add(confirmPanel, CONFIRM_PANE);

        gbc2.anchor = GridBagConstraints.EAST;
        // REMAINDER ends the row after the card panel, so the separator and the buttons panel each
        // get a full row of their own.
        gbc2.gridwidth = GridBagConstraints.REMAINDER;
        cp.add(cardPanel, gbc2);

        /* create buttons panel */
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(layout);

        //back button
        backButton = new IconButton(BundleLoader.loadIcon(RegisterDialog.class, "rc/left.gif"));
        backButton.setBorder(new EtchedBorder());
        backButton.setText("Назад");
        Font systemFont = backButton.getFont();
        backButton.setFont(systemFont.deriveFont(Font.PLAIN));
        backButton.setFocusPainted(false);
        ActionForwarder backListener = new ActionForwarder(this);
        backButton.addActionListener(backListener);
        backButton.setEnabled(false);  //disabled initially

        //next button
        nextButton = new IconButton(BundleLoader.loadIcon(RegisterDialog.class, "rc/right.gif"));
        nextButton.setBorder(new EtchedBorder());
        nextButton.setText(messages.getString("next"));
        systemFont = nextButton.getFont();
        nextButton.setFont(systemFont.deriveFont(Font.PLAIN));
        nextButton.setFocusPainted(false);
        // One listener instance serves the Next button and the hooks of both the key and password
        // cards, so all three reach the same next-step handling.
        NextActionListener nextBtnListener = new NextActionListener(this);
        keyPanel.addNextListener(nextBtnListener);
        passPanel.addConfirmListener(nextBtnListener);
        nextButton.addActionListener(nextBtnListener);

        //exit button
        exitButton = new IconButton(BundleLoader.loadIcon(RegisterDialog.class, "rc/exit.gif"));
        exitButton.setBorder(new EtchedBorder());
        exitButton.setText(messages.getString("exit"));
        exitButton.setFocusPainted(false);
        // systemFont still holds the Next button's font at this point, and it is reused for the
        // Exit button.
        exitButton.setFont(systemFont.deriveFont(Font.PLAIN));
        ExitActionListener exitBtnListener = new ExitActionListener(this);
        exitButton.addActionListener(exitBtnListener);

        //add buttons to button panel
        GridBagConstraints gbc3 = new GridBagConstraints();
        gbc3.anchor = GridBagConstraints.EAST;
        // The empty label with weight 1 takes up the spare width, pushing the three buttons to the
        // right edge; the right insets of 15, 35 and 7 then space them.
        gbc3.weightx = 1;
        buttonsPanel.add(new JLabel(), gbc3);
        gbc3.weightx = 0;
        gbc3.insets = new Insets(0, 0, 0, 15);
        buttonsPanel.add(backButton, gbc3);

        gbc3.insets = new Insets(0, 0, 0, 35);
        buttonsPanel.add(nextButton, gbc3);

        gbc3.insets = new Insets(0, 0, 0, 7);
        buttonsPanel.add(exitButton, gbc3);

        gbc2.anchor = GridBagConstraints.SOUTHEAST;
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        cp.add(new JPopupMenu.Separator(), gbc2);
        cp.add(buttonsPanel, gbc2);

        //lock parent frame
        setModal(true);
    }

    public String showDialog() {
        //show the first card at startup
        cards.first(cardPanel);
        //open signer session and pass it to the key card
        signerSession = MelriniaSigner.getInstance().openSession();
        // A new session is opened on every showDialog call and is closed only in dispose.
        keyPanel.setSession(signerSession);
        pack();
        BundleLoader.centerWindow(this);
        // Because the dialog is modal, this call blocks until dispose, and only then is
        // loginResult read.
        setVisible(true);
        return loginResult;
    }

    public void dispose() {
        // The session exists only once showDialog has run; it is closed before the window's own
        // resources are released.
        if (signerSession != null) {
            signerSession.close();
        }
        super.dispose();
    }

    /**
     * CardLayout keeps only the shown card visible, so the first visible child is the current
     * card; if no child is visible, the result is null.
     */
    private JPanel currentCard() {
        int cnt = cardPanel.getComponentCount();
        for (int i = 0; i < cnt; i++) {
            Component card = cardPanel.getComponent(i);
            if (card.isVisible()) {
                return (JPanel) card;
            }
        }
        return null;
    }

    /**
     * Back from the key card goes to info. Back from the password card goes to the key card and
     * disables Back. Any other card, the info card included, falls through to the password card.
     * Key fields are reset on both of the first two paths.
     */
    final void goBack() {
        JPanel card = currentCard();
        if (card == keyPanel) {
            keyPanel.resetFields();
            cards.show(cardPanel, INFO_PANE);
        } else if (card == passPanel) {
            keyPanel.resetFields();
            cards.show(cardPanel, KEY_PANE);
            backButton.setEnabled(false);
        } else {
            cards.show(cardPanel, PASS_PANES);
        }
    }

    /**
     * Each branch tests its card's own check first. An incomplete key card or invalid passwords
     * fall out of the chain, and nothing happens.
     */
    final void goNext() {
        JPanel card = currentCard();
        if (card == infoPanel) {
            //on the information card -> move to the key card
            cards.show(cardPanel, KEY_PANE);

        } else if (card == keyPanel && keyPanel.isComplete()) {
            String login = keyPanel.getLogin();
            String keyPath = keyPanel.getCertPath();
            String pin = keyPanel.getPin();
            String password = keyPanel.getPassword();
            passPanel.clearPasswords(); //to prevent from preserving password after returning from another card
            // Registration runs on a separate thread, and goNext does not switch cards in this
            // branch.
            new LoginThread(this, login, keyPath, pin, password).start();
        } else if (card == passPanel && passPanel.validatePasswords()) {
            //on the password card
            XmlElement res = verifyPassword(passPanel.getPassword());
            if (res == null) { //verification failed, error already shown
                return;
            }
            String login = res.getChildValue("login");
            String endDate = res.getChildValue("end_date");
            if (login == null) { //error occured, login is unsuccessful
                return;
            }
            //if verification was successful then move to confirm card
            loginResult = login;
            // Argument order is (value, property): the user's id (configKey) is stored under the
            // login, as users.txt keeps login=id.
            storeProperty(configKey, login);
            confirmPanel.setLogin(login);
            confirmPanel.setBestBefore(endDate);

            cards.show(cardPanel, CONFIRM_PANE);
            //turn off back button
            backButton.setEnabled(false);

        } else if (card == confirmPanel) {
            // Next on the confirm card closes the dialog, which unblocks showDialog with the
            // stored loginResult.
            dispose();
        }
    }

    /**
     * Registers the key using given credentials and returns the registration result,
     * or null when registration fails.
     */
    final String login(String login, String certPath, String pin, String password) {
        // Every return path, success or error, passes through finally, which clears the busy state
        // and restores the default cursor.
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        try {
            loginRequest = new SignerRegistration(signerSession);
            try {
                // Any exception from register is reported as a wrong password here. The outer
                // handlers therefore see only failures from creating the registration or from
                // getResult.
                loginRequest.register(login, certPath, pin, password);
            } catch (Exception ex) {
                TickerLog.error(ex);
                JOptionPane.showMessageDialog(null,
                        messages.getString("wrongPassword"),
                        messages.getString("errorTitle"),
                        JOptionPane.ERROR_MESSAGE);
                return null;
            }
            return loginRequest.getResult();
        } catch (UnknownHostException ex) {
            // An unknown host is reported to the user as a refused connection.
            TickerLog.error(ex);
            JOptionPane.showMessageDialog(null,
                    messages.getString("connectionRefused"),
                    messages.getString("errorTitle"),
                    JOptionPane.ERROR_MESSAGE);
            return null;
        } catch (Exception ex) {
            // Other failures show the exception message wrapped in html tags, so the option pane
            // renders it as HTML.
            TickerLog.error(ex);
            JOptionPane.showMessageDialog(null,
                    "<html>" + ex.getMessage() + "</html>",
                    messages.getString("errorTitle"),
                    JOptionPane.ERROR_MESSAGE);
            return null;
        } finally {
            BundleLoader.setBusy(getContentPane(), false);
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Needs loginRequest from an earlier login call. Any exception is logged and shown, and the
     * null result keeps goNext on the password card.
     */
    private XmlElement verifyPassword(char[] pass) {
        try {
            return loginRequest.verify(pass);
        } catch (Exception e) {
            TickerLog.error(e);
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    private void storeProperty(String value, String property) {
        SettingsStorage storage = SettingsStorage.getInstance();
        // Writes the pair into the shared configuration as property=value, then calls reset on the
        // storage.
        storage.getConfig().getProperties().setProperty(property, value);
        storage.reset();
    }
}
