package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JOptionPane;

class RefreshActionListener implements ActionListener {
    final SettingsDialog dialog;

    RefreshActionListener(SettingsDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent event) {
        Map newSettings = this.dialog.settingsPanel.buildUi();
        String showBallon = (String) newSettings.get("showBallon");
        String refreshPeriod = (String) newSettings.get("refreshPeriod");
        // A refresh period that is empty or made only of zeros, up to three digits, is rejected
        // before anything is saved.
        if (refreshPeriod.length() == 0 || refreshPeriod.equals("0") || refreshPeriod.equals("00") || refreshPeriod.equals("000")) {
            JOptionPane.showMessageDialog(this.dialog, this.dialog.bundle.getString("refreshPeriodMissing"),
                    this.dialog.bundle.getString("errorTitle"), 0);
            return;
        }
        SettingsStorage storage = SettingsStorage.getInstance();
        XmlElement params = storage.getConfig().getRoot().selectNode("params");
        XmlElement showBallonParam = params.selectNode("param[@NAME=showBallon]");
        XmlElement refreshPeriodParam = params.selectNode("param[@NAME=refreshPeriod]");
        showBallonParam.setAttribute("VALUE", (Object) showBallon);
        refreshPeriodParam.setAttribute("VALUE", (Object) refreshPeriod);
        UserInfo user = TickerApplication.getInstance().getStatusHandler();
        // The user's entry is removed and stored again so the changed params are written along
        // with it.
        storage.removeEntry(user);
        storage.putEntry(user);
        TickerApplication app = TickerApplication.getInstance();
        try {
            app.init();
        }
        catch (ServiceException e) {
            app.showPanel(e);
        }
        catch (ServiceTickerException ex) {
            JOptionPane.showMessageDialog(null, ex.getMessage(), this.dialog.bundle.getString("errorTitle"), 0);
        }
        // The timer is restarted and the dialog closed even when init failed and an error was
        // shown.
        app.startRefreshTimer();
        this.dialog.dispose();
    }
}
