/*
 * Handles the login form's submit action by reading the login and password from the form. An empty
 * password shows a TickerMessage and stops there. Otherwise the form's AttemptThrottle is paused
 * and a LoginTask runs on a new thread, which keeps the Swing event thread free during login.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class LoginAction implements ActionListener {
    ResourceBundle bundle = BundleLoader.loadBundle(this.getClass(), "rc/ClientLoginAction");
    PasswordDialog2 form;
    AttemptThrottle fieldLocker;

    public LoginAction(PasswordDialog2 form) {
        this.form = form;
        fieldLocker = new AttemptThrottle(form);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        String login = form.getLogin();
        char[] password = form.getPassword();
        // Only an empty password is rejected here; an empty login is passed on to the task.
        if (password.length == 0) {
            new WindowOpener(form).showMessage(new TickerMessage(8,
                    "\u041e\u0448\u0438\u0431\u043a\u0430 \u0430\u0443\u0442\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u0438 <p>\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u043e\u0441\u0442\u044c \u0432\u0432\u0435\u0434\u0435\u043d\u043d\u043e\u0433\u043e \u043f\u0430\u0440\u043e\u043b\u044f"));
            return;
        }
           
        
        fieldLocker.pauseOwner();
        
        LoginTask task= new LoginTask(this, login, password);
        Thread loginThread = new Thread(task);
        loginThread.start();
        
    }
}
