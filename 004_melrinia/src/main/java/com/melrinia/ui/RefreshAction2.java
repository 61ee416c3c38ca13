/*
 * When triggered, re-runs initialisation of the ticker application instance. A ServiceException is
 * handed to the application to show a panel. A ServiceTickerException shows its message in an
 * error dialog whose title comes from the rc/RefreshAction bundle.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class RefreshAction2 implements ActionListener {
    private ResourceBundle resources;

    public RefreshAction2() {
        resources = BundleLoader.loadBundle(getClass(), "rc/RefreshAction");
    }

    public void actionPerformed(ActionEvent e) {
        TickerApplication app = TickerApplication.getInstance ();

        try {
            app.init();
        }
        catch (ServiceException ex) {
            app.showPanel(ex);
        }
        catch (ServiceTickerException ex) {
            JOptionPane.showMessageDialog (null, ex.getMessage (), resources.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
