/*
 * Runs a modal wizard dialog with three cards: key selection, new password and confirmation.
 * showDialog opens a fresh signer session, hands it to the key panel and blocks until the dialog
 * is disposed. onNext and onBack move between the cards and switch the Back button on or off.
 * registerSigner creates the SignerRegistration that changePassword later uses, so it has to run
 * before the password card's step. Closing the dialog in any way goes through dispose, which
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
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.EtchedBorder;

public class ActionTarget extends JDialog {
    /**
     * Assigned in registerSigner before configure runs; changePassword calls it, so that step
     * depends on a registration made earlier.
     */
    private SignerRegistration registration;
    /**
     * Returned by showDialog once the modal dialog has closed.
     */
    private String result;
    String userName;
    CardLayout cards;
    private static final String KEY_PANE = "KeyPane";
    private static final String PASS_PANES = "PassPanes";
    private static final String CONFIRM_PANE = "ConfirmPane";
    IconButton backButton;
    private IconButton nextButton;
    private IconButton exitButton;
    private KeySelectionPanel keyPanel;
    SetPasswordPanel passwordPanel;
    private ConfirmCard confirmCard;
    JPanel cardPanel;
    private GridBagLayout layout;
    /**
     * Supplies the starting login text for the key panel and the uid for the password change.
     */
    private UserInfo user;
    /**
     * Loaded once for the class; it supplies the title and the localized labels and messages.
     */
    private static ResourceBundle bundle = BundleLoader.loadBundle(
            ActionTarget.class, "rc/RegisterDialog");
    /**
     * Opened again on each showDialog call and closed in dispose.
     */
    private MelriniaSignerSession session;

    public ActionTarget(JFrame parent) {
        super(parent);
        this.cards = new CardLayout();
        this.layout = new GridBagLayout();
        // Closing the window runs dispose() and closes the signer session.
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.user = TickerApplication.getInstance().getStatusHandler();
        // Has to run after user is set, because buildLayout reads its key for the key panel.
        this.buildLayout();
    }

    private void buildLayout() {
        this.setResizable(false);
        this.setTitle(bundle.getString("changeMainTitle"));
        Container topLevel = this.getContentPane();
        topLevel.setLayout(this.layout);
        GridBagConstraints c = new GridBagConstraints();
        ImageIcon icon = BundleLoader.loadIcon(ActionTarget.class,
                "rc/key.gif");
        JLabel iconLabel = new JLabel(icon);
        // 17 is GridBagConstraints.WEST, so the key icon sits at the left.
        c.anchor = 17;
        c.insets = new Insets(0, 7, 0, 0);
        topLevel.add(iconLabel, c);
        this.keyPanel = new KeySelectionPanel();
        this.keyPanel.setLoginText(this.user.getKey());
        this.passwordPanel = new SetPasswordPanel();
        this.confirmCard = new ConfirmCard();
        String succesMessage = bundle.getString("successMessage");
        this.confirmCard.setAccountCreated(succesMessage);
        this.confirmCard.setAdviseText(bundle.getString("passChanged"));
        this.cardPanel = new JPanel();
        this.cardPanel.setLayout(this.cards);
        this.cardPanel.add(this.keyPanel, KEY_PANE);
        this.cardPanel.add(this.passwordPanel, PASS_PANES);
        this.cardPanel.add(this.confirmCard, CONFIRM_PANE);
        // 13 is EAST, and gridwidth 0 is REMAINDER, so the card panel ends the row and each later
        // component added with c gets a row of its own.
        c.anchor = 13;
        c.gridwidth = 0;
        topLevel.add(this.cardPanel, c);
        JPanel buttonPanel = new JPanel();
        // Uses the same GridBagLayout instance as the content pane; GridBagLayout stores
        // constraints per component.
        buttonPanel.setLayout(this.layout);
        icon = BundleLoader.loadIcon(ActionTarget.class, "rc/left.gif");
        this.backButton = new IconButton(icon);
        this.backButton.setBorder(new EtchedBorder());
        this.backButton.setText("Назад");
        Font font = this.backButton.getFont();
        // deriveFont(0) gives the plain style of the button's current font.
        this.backButton.setFont(font.deriveFont(0));
        this.backButton.setFocusPainted(false);
        OwnerActionListener listener = new OwnerActionListener(this);
        this.backButton.addActionListener(listener);
        // Back starts off on the first card; onNext and onBack switch it on and off as the cards
        // change.
        this.backButton.setEnabled(false);
        icon = BundleLoader.loadIcon(ActionTarget.class, "rc/right.gif");
        this.nextButton = new IconButton(icon);
        this.nextButton.setBorder(new EtchedBorder());
        this.nextButton.setText(bundle.getString("next"));
        font = this.nextButton.getFont();
        this.nextButton.setFont(font.deriveFont(0));
        this.nextButton.setFocusPainted(false);
        ActionTargetListener nextListener = new ActionTargetListener(this);
        // One listener object serves the key panel, the password panel and the Next button.
        this.keyPanel.addPasswordListener(nextListener);
        this.passwordPanel.addConfirmListener(nextListener);
        this.nextButton.addActionListener(nextListener);
        this.exitButton = new IconButton(BundleLoader.loadIcon(
                ActionTarget.class, "rc/exit.gif"));
        this.exitButton.setBorder(new EtchedBorder());
        this.exitButton.setText(bundle.getString("exit"));
        this.exitButton.setFocusPainted(false);
        // Reuses the font last read from the Next button, in plain style.
        this.exitButton.setFont(font.deriveFont(0));
        this.exitButton.addActionListener(new DialogCloseListener(this));
        GridBagConstraints buttonConstraints = new GridBagConstraints();
        buttonConstraints.anchor = 13;
        buttonConstraints.weightx = 1.0D;
        // An empty label with weight 1 takes the spare width and pushes the buttons to the right.
        buttonPanel.add(new JLabel(), buttonConstraints);
        buttonConstraints.weightx = 0.0D;
        buttonConstraints.insets = new Insets(0, 0, 0, 15);
        buttonPanel.add(this.backButton, buttonConstraints);
        buttonConstraints.insets = new Insets(0, 0, 0, 35);
        buttonPanel.add(this.nextButton, buttonConstraints);
        buttonConstraints.insets = new Insets(0, 0, 0, 7);
        buttonPanel.add(this.exitButton, buttonConstraints);
        // 14 is SOUTHEAST and fill 2 is HORIZONTAL, so the separator and the button panel each
        // stretch across a full row.
        c.anchor = 14;
        c.fill = 2;
        topLevel.add(new JPopupMenu.Separator(), c);
        topLevel.add(buttonPanel, c);
        // Modal, so setVisible in showDialog blocks until the dialog is disposed.
        this.setModal(true);
    }

    public String showDialog() {
        // Goes back to the key card and clears it, so a dialog shown again starts from the
        // beginning.
        this.cards.first(this.cardPanel);
        this.keyPanel.reset();
        this.keyPanel.clearPassword();
        // Opens a new session on every call; dispose releases it.
        this.session = MelriniaSigner.getInstance().openSession();
        this.keyPanel.setSession(this.session);
        this.pack();
        BundleLoader.centerWindow(this);
        this.setVisible(true);
        // Read only after the modal dialog has closed.
        return this.result;
    }

    @Override
    public void dispose() {
        // The session is still null if dispose runs before showDialog has opened one.
        if (this.session != null) {
            this.session.close();
        }

        super.dispose();
    }

    // Returns the card currently shown, or null if none is visible.
    private JPanel visibleCard() {
        // CardLayout shows one card at a time, so the first visible child is the current card.
        int count = this.cardPanel.getComponentCount();

        for (int i = 0; i < count; ++i) {
            Component panel = this.cardPanel.getComponent(i);
            if (panel.isVisible()) {
                return (JPanel) panel;
            }
        }

        return null;
    }

    /**
     * Acts on the visible card. On the key card with a valid password, it starts a LoginLoadTask
     * with the chosen keystore, alias, password and storage mode; the card doesn't change here. On
     * the password card with passwords that pass validation, it changes the password and shows the
     * confirmation. On the confirmation card, it closes the dialog. With invalid input on either
     * of the first two cards, it does nothing.
     */
    final void onNext() {
        JPanel currentPanel = this.visibleCard();
        if (currentPanel == this.keyPanel && this.keyPanel.isPasswordValid()) {
            this.backButton.setEnabled(true);
            // Clears old entries on the password card before that card is reached.
            this.passwordPanel.clearPasswords();
            String keyStorePath = this.keyPanel.getKeystorePath();
            String alias = this.keyPanel.getSelectedKey();
            String password = this.keyPanel.getPassword();
            String storageType = this.keyPanel.getStorageMode();
            LoginLoadTask loginLoad = new LoginLoadTask(this, keyStorePath,
                    alias, password, storageType);
            loginLoad.start();
        } else {
            XmlElement info;
            String oda;
            if (currentPanel == this.passwordPanel
                    && this.passwordPanel.validatePasswords()) {
                char[] passChange = this.passwordPanel.getPassword();
                info = this.changePassword(passChange);
                // A null result means the error has already been shown, so the user stays on the
                // password card.
                if (info == null) {
                    return;
                }

                oda = info.getAttribute("login");
                String endDate = info.getAttribute("end_date");
                // Logs the application in with the login attribute from the reply and the new
                // password.
                TickerApplication.getInstance().login(oda, passChange);
                this.confirmCard.setLogin(oda);
                this.confirmCard.setBestBefore(endDate);
                this.cards.show(this.cardPanel, CONFIRM_PANE);
                this.backButton.setEnabled(false);
            } else if (currentPanel == this.confirmCard) {
                this.dispose();
            }
        }
    }

    /**
     * From the password card it returns to the key card, clears the password there and disables
     * Back. From any other card it shows the password card.
     */
    final void onBack() {
        if (this.visibleCard() == this.passwordPanel) {
            this.keyPanel.clearPassword();
            this.cards.show(this.cardPanel, KEY_PANE);
            this.backButton.setEnabled(false);
        } else {
            this.cards.show(this.cardPanel, PASS_PANES);
        }

    }

    /**
     * Builds a SignerRegistration on the current session, configures it and returns its result,
     * with a wait cursor shown meanwhile. On any exception it logs the error, shows its message in
     * an error dialog (type 0) and returns null.
     */
    final String registerSigner(String keyStore, String alias,
            String password, String storageMode) {
        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

        try {
            this.registration = new SignerRegistration(this.session);
            this.registration.configure(keyStore, alias, password, storageMode);
            return this.registration.getResult();
        } catch (Exception e) {
            TickerLog.error(e);
            // Wrapping the message in html tags makes the option pane render it as HTML.
            JOptionPane.showMessageDialog(
                    null,
                    "<html>" + e.getMessage() + "</html>",
                    bundle.getString("errorTitle"), 0);
            return null;
        } finally {
            // Runs on success and failure alike, enabling again the components LoginLoadTask locked.
            BundleLoader.setLockedRecursively(this.getContentPane(), false);
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Sends the user's uid, an empty char array as the old password and the new password. On
     * failure it logs the error, shows a warning (type 2) and returns null.
     */
    private XmlElement changePassword(char[] passChange) {
        try {
            return this.registration.changePassword(this.user.getUid(),
                    new char[0], passChange);
        } catch (Exception e) {
            TickerLog.error(e);
            JOptionPane.showMessageDialog(this,
                    bundle.getString("cantChangePass"),
                    bundle.getString("errorTitle"), 2);
            return null;
        }
    }
}
