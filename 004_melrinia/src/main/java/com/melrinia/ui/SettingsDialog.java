package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Modal settings dialog with OK and cancel buttons.
 *
 */
public class SettingsDialog extends JDialog {
    //~ Instance fields --------------------------------------------------------

    GeneralSettingsPanel settingsPanel;

    ResourceBundle bundle = BundleLoader.getBundle(getClass(),
            "rc/SettingsDialog");

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new SettingsDialog object.
     *
     * @param  owner  owner dialog.
     */
    public SettingsDialog(JDialog owner) {
        super(owner, true);
        buildUi();
        // pack runs after the UI is built, because sizing depends on the added components.
        pack();
    }

    //~ Methods ----------------------------------------------------------------

    private void buildUi() {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(bundle.getString("mainTitle"));

        Container container = getContentPane();
        container.setLayout(new BorderLayout());

        settingsPanel = new GeneralSettingsPanel();

        settingsPanel.setBorder(BorderFactory.createEtchedBorder());
        container.add(settingsPanel);

        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        JButton b = new JButton(bundle.getString("okButton"));

        // The OK button's listener receives this dialog; what it does on confirmation is defined
        // in that listener.
        b.addActionListener(new RefreshActionListener(this));
        gbc.insets = new Insets(7, 10, 5, 5);
        gbc.anchor = GridBagConstraints.EAST;
        gbc.weightx = 1.0;
        panel.add(b, gbc);



        b = new JButton(new CancelAction(this));
        // These constraints reuse the OK button's gbc, so the cancel button inherits its insets
        // and east anchor, and REMAINDER ends the row.
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 0.0;
        gbc.ipadx = 15;
        panel.add(b, gbc);

        container.add(panel, BorderLayout.SOUTH);
    }

    /**
     * @see  javax.swing.JDialog#show()
     */
    @Override
    public void show() {
        // Settings are reloaded from the "params" element every time the dialog is shown, so
        // unconfirmed edits from an earlier showing are discarded.
        XmlElement settings = SettingsStorage.getInstance().getConfig()
                                             .getRootElement()
                                             .getChild("params");
        settingsPanel.loadSettings(settings);

        BundleLoader.applyDefaults(this);
        super.show();
    }
}
