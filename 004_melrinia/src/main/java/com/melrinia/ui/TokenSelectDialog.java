/*
 * Lets the user pick one hardware-device keystore id from a single-selection table filled from a
 * MelriniaSignerSession. refreshTokens loads the sorted ids into the table model and pre-selects
 * the first row. selectToken stores the chosen id and disposes the dialog, while cancel and the
 * window close box dispose it without storing an id. Because the dialog is modal, a caller's
 * setVisible(true) returns once the dialog is disposed, and getSelectedId then gives the chosen id
 * or null. setIdle ties button enabling and the wait cursor to loading.
 */
package com.melrinia.ui;

import com.melrinia.signer.MelriniaSignerSession;
import com.melrinia.signer.entities.KeystoreInfo;
import com.melrinia.signer.entities.KeystoreType;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class TokenSelectDialog extends JDialog {
    static final ResourceBundle bundle = BundleLoader.loadBundle(TokenSelectDialog.class, "rc/TokenDialog");

    JTable tokenTable;
    private SerialColumnModel tableModel;
    JButton refreshButton;
    JButton selectButton;
    JButton cancelButton;

    private String selectedId;
    private MelriniaSignerSession session;

    /**
     * The two constructors differ only in the owner type that JDialog accepts; each builds the
     * same UI.
     */
    public TokenSelectDialog(Dialog owner, MelriniaSignerSession session) {
        super(owner, bundle.getString("title"), true);
        this.session = session;
        buildUi();
    }

    public TokenSelectDialog(Frame owner, MelriniaSignerSession session) {
        super(owner, bundle.getString("title"), true);
        this.session = session;
        buildUi();
    }

    private void buildUi() {

        // One listener object receives key and mouse events from the table, and action and key
        // events from all three buttons.
        TokenDialogListener listener = new TokenDialogListener(this);

        JPanel buttonPanel;

        GridBagConstraints constraints;

        setLayout(new GridBagLayout());

        // table
        tableModel = new SerialColumnModel();
        tokenTable = new JTable(tableModel);
        BundleLoader.applyDefaults(tokenTable);
        tokenTable.getTableHeader().setReorderingAllowed(false);
        tokenTable.getTableHeader().setFont(new Font("SansSerif", Font.PLAIN, 11));
        tokenTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tokenTable.setBorder(BorderFactory.createEtchedBorder());
        tokenTable.addKeyListener(listener);
        tokenTable.addMouseListener(listener);

        JScrollPane scrollPane = new JScrollPane(tokenTable);
        scrollPane.setPreferredSize(new Dimension(100, 100));
        scrollPane.getViewport().setBackground(Color.WHITE);
        constraints = new GridBagConstraints();
        // The scroll pane takes all the extra space (both weights 1.0, fill BOTH), and REMAINDER
        // ends its row, so the buttons go on the row below.
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        add(scrollPane, constraints);

        // refresh button
        buttonPanel = new JPanel(new GridLayout());
        refreshButton = new JButton(bundle.getString("refresh"));
        refreshButton.addActionListener(listener);
        refreshButton.addKeyListener(listener);
        buttonPanel.add(refreshButton);

        constraints = new GridBagConstraints();
        // Refresh sits at the left of the button row, and the select and cancel pair at the right.
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(5, 7, 7, 7);
        constraints.ipadx = 10;
        add(buttonPanel, constraints);

        // task buttons
        buttonPanel = new JPanel(new GridLayout(0, 2, 5, 0));
        // Select and cancel share a two-column grid, so they have equal widths with a 5 pixel gap
        // between them.
        selectButton = new JButton(bundle.getString("select"));
        selectButton.addActionListener(listener);
        selectButton.addKeyListener(listener);
        buttonPanel.add(selectButton);
        cancelButton = new JButton(bundle.getString("cancel"));
        cancelButton.addActionListener(listener);
        cancelButton.addKeyListener(listener);
        buttonPanel.add(cancelButton);

        constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.EAST;
        constraints.insets = new Insets(5, 0, 7, 7);
        constraints.ipadx = 20;
        add(buttonPanel, constraints);

        addComponentListener(new ComponentShowListener(this));
        addWindowListener(new WindowCloseListener(this));
    }

    @Override
    public void setVisible(final boolean visible) {

        if (visible) {
            // The size is reset on every showing, overriding any earlier resize, and the dialog is
            // then centred on its owner.
            setSize(321, 230);
            setLocationRelativeTo(getParent());
        }

        super.setVisible(visible);
    }

    /**
     * Stays null unless selectToken has found a selected row.
     */
    public String getSelectedId() {
        return this.selectedId;
    }

    /**
     * Reloads the id list; while loading, setIdle(false) shows the wait cursor and disables all
     * buttons, and the finally block restores them even if loading throws.
     */
    final void refreshTokens() {
        setIdle(false);

        try {
            // Rows hold the id strings themselves, which is why selectToken can cast a row
            // straight to String.
            List tokenIds = loadTokenIds();
            tableModel.setRows(tokenIds);

            // Pre-selects the first row so that setIdle(true) in the finally block enables the
            // select button; with an empty list it stays disabled.
            if (tokenIds.size() > 0) {
                tokenTable.getSelectionModel().setSelectionInterval(0, 0);
            }
        } finally {
            setIdle(true);

            if (selectButton.isEnabled()) {
                selectButton.requestFocus();
            } else {
                cancelButton.requestFocus();
            }
        }
    }

    final void selectToken() {
        // An index of -1 means no row is selected; the dialog then stays open and nothing is
        // stored.
        int index = tokenTable.getSelectionModel().getMinSelectionIndex();
        if (index != -1) {
            this.selectedId = (String) tableModel.getRow(index);
            dispose();
        }
    }

    final void close() {
        dispose();
    }

    private List<String> loadTokenIds() {
        List<String> tokens;
        try {
            // Only HW_DEVICE keystores are listed, and their ids are sorted in natural String
            // order; for example "B2", "a1", "A1" becomes "A1", "B2", "a1".
            tokens = session.listKeystores(KeystoreType.HW_DEVICE).stream()
                    .map(KeystoreInfo::getId)
                    .sorted()
                    .collect(Collectors.toList());
        } catch (Throwable ex) {
            // Any Throwable, errors included, becomes an empty list and an error dialog, so
            // refreshTokens gets an empty table with select disabled instead of an exception.
            ex.printStackTrace();
            tokens = new ArrayList<String>();
            JOptionPane.showMessageDialog(this,
                    bundle.getString("tokenListError"),
                    bundle.getString("errorTitle"),
                    JOptionPane.ERROR_MESSAGE);
        }

        return tokens;
    }

    /**
     * False means loading is in progress (wait cursor, controls disabled), true means idle. Select
     * is enabled only when idle and a row is selected.
     */
    private void setIdle(boolean idle) {
        setCursor(Cursor.getPredefinedCursor(idle ? Cursor.DEFAULT_CURSOR : Cursor.WAIT_CURSOR));
        refreshButton.setEnabled(idle);
        // This reads the current selection, so calling it after the rows change shows whether the
        // new table has a selected row.
        selectButton.setEnabled(idle && tokenTable.getSelectionModel().getMinSelectionIndex() != -1);
        cancelButton.setEnabled(idle);
    }

    static class WindowCloseListener extends WindowAdapter {

    	final TokenSelectDialog owner;

        WindowCloseListener(TokenSelectDialog owner) {
            super();
    		this.owner = owner;
        }

        @Override
        public void windowClosing(WindowEvent e) {
            // The close box goes through close(), the same path as cancel, and leaves selectedId
            // untouched.
            owner.close();
        }
    }
}
