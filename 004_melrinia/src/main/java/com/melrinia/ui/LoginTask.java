package com.melrinia.ui;

import com.melrinia.ticker.client.ClientTicker;

import javax.swing.SwingUtilities;

/**
 * Logs the chosen user in off the event thread: sends the credentials with the first
 * StateMonitor request; on success the login window closes and the ticker runs, on failure the
 * error is shown and the window is unlocked for another try.
 */
class LoginTask implements Runnable {

    final LoginAction action;
    final String userName;
    final char[] password;

    LoginTask(LoginAction action, String userName, char[] password) {
        this.action = action;
        this.userName = userName;
        this.password = password;
    }

    public void run() {
        TickerApplication app = TickerApplication.getInstance();
        try {
            app.login(userName, password);
            UserInfo user = (UserInfo) action.form.userCombo.getSelectedItem();
            ((ClientTicker) app).startupSetup(user);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    action.form.dispose();
                }
            });
        } catch (ServiceException e) {
            action.helper.deactivate();
            action.helper.submit(e);
        } catch (RuntimeException e) {
            TickerLog.error(e);
            action.helper.deactivate();
            action.helper.submit(new ErrorMessage(8, e.getMessage()));
        }
    }
}
