package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The ticker window: the client's banks and accounts with their balances and the letters folder,
 * kept up to date by every poll. The toggle button switches between all accounts (advanced mode)
 * and the tracked ones only (basic mode).
 */
public class ClientTickerDialog extends JDialog {

    private ResourceBundle bundle = BundleLoader.loadBundle(ClientTickerDialog.class, "rc/ClientTickerDialog");

    boolean basicMode = false;
    AccountTree listPanel;
    private AccountTreeModel model;

    public ClientTickerDialog() {
        setTitle(bundle.getString("title"));
        setIconImage(BundleLoader.loadImage(TrayNotifier.class, "rc/fullTicker.gif"));
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        addWindowListener(new MinimizeHider(this));

        model = new AccountTreeModel();
        listPanel = new AccountTree(model);
        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.setBackground(Color.WHITE);
        treePanel.add(listPanel, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton toggle = new JButton(bundle.getString("toggle"));
        toggle.addActionListener(new ToggleAction(this));
        buttons.add(toggle);
        JButton ibank = new JButton(bundle.getString("openIBank"));
        ibank.addActionListener(new OpenIBankAction(this));
        buttons.add(ibank);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(treePanel), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    public boolean getAdvancedMode() {
        return !basicMode;
    }

    /**
     * Builds the tree from the first StateMonitor answer and sizes the window from the profile's
     * DWIDTH and DHEIGHT params.
     */
    public void updateSettings(XmlElement state) {
        model.load(state);
        listPanel.reload(basicMode);
        listPanel.expandAll();
        int width = 300;
        int height = 600;
        XmlElement params = SettingsStorage.getInstance().getConfig().getLetterList().selectFirst("params");
        if (params != null) {
            XmlElement w = params.selectFirst("param[@NAME=DWIDTH]");
            XmlElement h = params.selectFirst("param[@NAME=DHEIGHT]");
            width = w == null ? width : w.getIntAttribute("VALUE", width);
            height = h == null ? height : h.getIntAttribute("VALUE", height);
        }
        setSize(width, height);
        BundleLoader.centerWindow(this);
    }

    /** Shows the balance changes in the tree; returns those of tracked accounts. */
    public Map filterSettings(Map changes) {
        return model.applyChanges(changes);
    }

    /** Shows the changed letters state (the count of incoming letters). */
    public void applyFilter(ServerResponse state) {
        model.refresh(state);
    }
}
