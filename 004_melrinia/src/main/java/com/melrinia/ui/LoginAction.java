/*
 * Starts a login from the values in a FocusHolder form. An empty password shows an error dialog
 * and stops there. Otherwise the RetryHandler built on the same form is activated, and a LoginTask
 * gets this action, the user name and the password. The task runs on a new thread, so the event
 * dispatch thread is not blocked while it works.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * класс выполнения логина
 */
public class LoginAction implements ActionListener {
  ResourceBundle bundle = BundleLoader.loadBundle(getClass(), "rc/ClientLoginAction");
  FocusHolder form;
  RetryHandler helper;

  /**
   * конструктор
   * @param form  форма ввода
   */
  public LoginAction(FocusHolder form) {
    this.form = form;
    this.helper = new RetryHandler(form);
  }

  /**
   * процедура выполнения
   * @param event событие
   */
  public void actionPerformed(ActionEvent event) {
    String userName = form.getUserName();
    char password[] = form.getPassword();
    // Only the password is checked here; an empty user name still goes on to the login task.
    if (password.length == 0) {
      LoginErrorDialog ed = new LoginErrorDialog(form);
      ed.showError(
          new ErrorMessage(8, "\u041e\u0448\u0438\u0431\u043a\u0430 \u0430\u0443\u0442\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u0438 <p>\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u043e\u0441\u0442\u044c \u0432\u0432\u0435\u0434\u0435\u043d\u043d\u043e\u0433\u043e \u043f\u0430\u0440\u043e\u043b\u044f"));
    } else {
      // The helper is activated before the thread starts, so it is already in its active state
      // when the task begins.
      helper.activate();
      LoginTask task = new LoginTask(this, userName, password);
      new Thread(task).start();
    }
  }
}
