/*
 * Report panel with a button bar on the left and one content panel per section, for the sections
 * errors, rejected and letters. handleEvent sends each ActionResult to one or more sections by its
 * type, status and command. updateSection enables the section, adds a plain or action message and
 * then asks selectSection to show it. The sortIndexes map sets a priority, so a section with a
 * lower order is not replaced by one with a higher order.
 */
package com.melrinia.ui;

import com.melrinia.util.AppConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JPanel;

import com.melrinia.sinker.ActionResult;
import com.melrinia.sinker.DocumentEvent2;

/**
 * Panel with report sections for errors, rejected documents and letters.
 */
public class ReportPanel extends SwingPanelBase {

    /**
     * Read once when the class loads and shared by all instances.
     */
    private static Color background = AppConfig.getCurrent().getWindowBackground();

    /**
     * The buttons, panels and sortIndexes maps are all keyed by the same section tag. Any tag
     * passed to selectSection or updateSection must be one of the three tags added in initUi, or a
     * lookup returns null and the call fails.
     */
    private Hashtable buttons = new Hashtable();

    private Hashtable panels;

    private Hashtable sortIndexes;

    private ActionListener itemListener;

    private SectionBar sectionBar;

    private JPanel contentPanel;

    /**
     * Stays null until the first section is shown, so the first selection always goes through.
     */
    private String selectedKey = null;

    private String errorPrefix;

    public ReportPanel() {
        panels = new Hashtable();
        sortIndexes = new Hashtable();
        itemListener = new ItemListener2(this);
        sectionBar = new SectionBar();
        initUi();
    }

    private void initUi() {
        setLayout(new BorderLayout());
        setBackground(background);
        add(sectionBar, BorderLayout.WEST);

        contentPanel = new JPanel();
        contentPanel.setBackground(background);
        contentPanel.setLayout(new BorderLayout());
        add(contentPanel, BorderLayout.CENTER);

        // The order values 0, 1 and 2 give errors the highest priority when selectSection compares
        // sections.
        addSection("errors", Messages.getMessage("ErrorsReport"), 0);
        addSection("rejected", Messages.getMessage("RejectedReport")
            + "<p align=\"center\">"
            + Messages.getMessage("DocsReport"), 1);
        addSection("letters", Messages.getMessage("InboxReport")
            + "<p align=\"center\">"
            + Messages.getMessage("LettersReport"), 2);
    }

    private void addSection(String tag, String label, int order) {
        // The icon path is built from the tag, for example rc/report_errors.gif.
        ImageHolder loader = new ImageHolder(SyncDialog.class, "rc/report_" + tag + ".gif");
        SectionButton button = new SectionButton(tag, label, loader.getIcon());
        ComponentAlignment.setMiddleAlign(button);
        buttons.put(tag, button);
        panels.put(tag, new ReportPanel2(tag));
        button.addActionListener(itemListener);
        // Buttons start disabled; updateSection enables a button the first time its section gets a
        // message.
        button.setEnabled(false);
        sectionBar.addButton(button);
        sortIndexes.put(tag, new Integer(order));
    }


    public void selectSection(String tag) {
        if (tag.equals(selectedKey))
            return;

        if (null != selectedKey) {
            int cc = ((Integer) sortIndexes.get(selectedKey)).intValue();
            int nc = ((Integer) sortIndexes.get(tag)).intValue();

            // Switches only to a section with an equal or lower order. For example, with errors
            // (0) shown, a call for rejected (1) returns here; with letters (2) shown, a call for
            // errors switches to errors.
            if (cc < nc)
                return;
        }

        SectionButton button = (SectionButton) buttons.get(tag);
        button.getModel().setSelected(true);
        showSection(tag);
    }

    /**
     * selectedKey is set before the panel lookup, so it changes even when the tag has no panel.
     */
    void showSection(String tag) {
        selectedKey = tag;
        ReportPanel2 panel = (ReportPanel2) panels.get(tag);

        if (panel == null)
            return;

        contentPanel.removeAll();
        contentPanel.add(panel);
        contentPanel.validate();
        contentPanel.repaint();
    }

    /**
     * Enables the whole panel as well as the section button, because a message has arrived.
     */
    private void updateSection(String tag, String msg, ActionResult res) {
        setEnabled(true);
        SectionButton button = (SectionButton) buttons.get(tag);
        if (!button.isEnabled())
            button.setEnabled(true);

        ReportPanel2 panel = (ReportPanel2) panels.get(tag);
        DocumentEvent2 nuc = res.getAttachment();

        // A login command gets a link to the welcome screen, and an invalid certificate gets a
        // link to the registry browser. Any other result is added with its attached document
        // event.
        if ("REQULoginInfo".equals(res.getCommand())) {
            panel.addActionMessage(msg, "appModule.show-welcome-screen");
        } else if ("INVALID_CERT".equals(res.getMessage())) {
            panel.addActionMessage(msg, "synchronize.show-registry-browser", "newKey");
        } else {
            panel.addMessage(msg, nuc);
        }

        panel.invalidate();
        selectSection(tag);
    }

    @Override
    public void handleEvent(ActionResult res) {
        String status = res.getStatus();
        String prefix = res.getCommand();
        String message = res.getMessage();

        if ("MESSAGE".equals(res.getType())) {
            updateSection("letters", message, res);
        } else if ("NO_CONFIRM_OPTS".equals(res.getType())) {
            updateSection("errors", message, res);
        }

        // Errors from the synchronize command, or events without a message or command, are not
        // reported here.
        if ("ERR".equals(status) && !"synchronize".equals(prefix) && null != message && null != prefix) {

            if (message.startsWith("INVALID_CLIENT_TYPE"))
                message = Messages.getMessage("InvalidClientType");

            if (message.equals("INVALID_CERT"))
                message = Messages.getMessage("InvalidCert");

            if (null != errorPrefix)
                message = errorPrefix + ". " + message;

            updateSection("errors", message, res);
        }

        // One event can reach more than one branch. For example, an ERR result whose command
        // starts with REJECT updates errors first and then rejected, and selectSection keeps
        // errors shown.
        if (null != prefix) {
            if (prefix.startsWith("REJECT"))
                updateSection("rejected", message, res);
            else if (prefix.startsWith("INBOX"))
                updateSection("letters", message, res);
        }
    }

    public String getErrorPrefix() {
        return errorPrefix;
    }

    public void setErrorPrefix(String errorPrefix) {
        this.errorPrefix = errorPrefix;
    }

    ReportPanel2 getPanel(String tag) {
        return (ReportPanel2) panels.get(tag);
    }
}
