/*
 * Shows a modal dialog that edits application settings through a GeneralSettingsPanel. Each show()
 * reloads the panel from the "params" child of the stored configuration. OK validates the refresh
 * period, writes both values back into the params nodes, stores the user entry again,
 * re-initialises the application and restarts its refresh timer. Cancel only disposes the dialog.
 */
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
import java.awt.event.ActionEvent;
import javax.swing.AbstractAction;
import javax.swing.Action;
import java.awt.event.ActionListener;
import java.util.Map;
import javax.swing.JOptionPane;

/**
 * Modal settings dialog with OK and cancel buttons.
 *
 */
public class SettingsDialog extends JDialog {
    //~ Instance fields --------------------------------------------------------

    GeneralSettingsPanel settingsPanel;

    /**
     * Field initialisers run before the constructor body, so the bundle already exists when
     * buildUi and CancelAction read their strings.
     */
    ResourceBundle bundle = BundleLoader.loadBundle(getClass(),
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

        // The weightx of 1.0 gives OK all the spare width, and the EAST anchor pushes it against
        // the cancel button so that both sit at the right edge.
        b.addActionListener(new RefreshActionListener(this));
        gbc.insets = new Insets(7, 10, 5, 5);
        gbc.anchor = GridBagConstraints.EAST;
        gbc.weightx = 1.0;
        panel.add(b, gbc);



        b = new JButton(new CancelAction(this));
        gbc.fill = GridBagConstraints.NONE;
        // REMAINDER ends the row after cancel, and ipadx adds 15 pixels to the button's width.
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
        XmlElement settings = SettingsStorage.getInstance().getConfig()
                                             .getLetterList()
                                             .getChild("params");
        settingsPanel.loadSettings(settings);

        BundleLoader.centerWindow(this);
        // Settings are loaded before super.show(), because a modal dialog's show blocks until the
        // dialog closes.
        super.show();
    }

    static class CancelAction extends AbstractAction
    {
        final SettingsDialog dialog;

        public CancelAction(SettingsDialog dialog)
        {
            super();
            this.dialog = dialog;
            // The cancel button takes its label from this action's NAME.
            putValue(Action.NAME, dialog.bundle.getString("cancelButton"));
        }

        public void actionPerformed(ActionEvent e)
        {
            dialog.dispose();
        }
    }

    static class RefreshActionListener implements ActionListener {
        final SettingsDialog dialog;

        RefreshActionListener(SettingsDialog dialog) {
            this.dialog = dialog;
        }

        public void actionPerformed(ActionEvent event) {
            Map newSettings = this.dialog.settingsPanel.getSettings();
            String showBallon = (String) newSettings.get("showBallon");
            String refreshPeriod = (String) newSettings.get("refreshPeriod");
            // An empty period or one made of up to three zeros is rejected: for example "000"
            // shows the error while "15" passes. Message type 0 is JOptionPane.ERROR_MESSAGE, and
            // the return leaves the dialog open so the value can be corrected.
            if (refreshPeriod.length() == 0 || refreshPeriod.equals("0") || refreshPeriod.equals("00") || refreshPeriod.equals("000")) {
                JOptionPane.showMessageDialog(this.dialog, this.dialog.bundle.getString("refreshPeriodMissing"),
                        this.dialog.bundle.getString("errorTitle"), 0);
                return;
            }
            SettingsStorage storage = SettingsStorage.getInstance();
            XmlElement params = storage.getConfig().getLetterList().selectNode("params");
            XmlElement showBallonParam = params.selectNode("param[@NAME=showBallon]");
            XmlElement refreshPeriodParam = params.selectNode("param[@NAME=refreshPeriod]");
            showBallonParam.setAttribute("VALUE", (Object) showBallon);
            refreshPeriodParam.setAttribute("VALUE", (Object) refreshPeriod);
            UserInfo user = TickerApplication.getInstance().getStatusHandler();
            storage.removeEntry(user);
            storage.putEntry(user);
            TickerApplication app = TickerApplication.getInstance();
            try {
                // If init succeeds or throws one of the two handled exceptions, the refresh timer
                // is restarted and the dialog disposed; any other exception skips both steps.
                app.init();
            }
            catch (ServiceException e) {
                app.showPanel(e);
            }
            catch (ServiceTickerException ex) {
                JOptionPane.showMessageDialog(null, ex.getMessage(), this.dialog.bundle.getString("errorTitle"), 0);
            }
            app.startRefreshTimer();
            this.dialog.dispose();
        }
    }
}
