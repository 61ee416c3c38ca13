/*
 * Logs in on a separate thread for a registration dialog: marks its content busy, stores the
 * returned key, disables the back button if that key is null, else hands the login to the pass
 * panel and shows the "PassPanes" card.
 */
package com.melrinia.ui;

class LoginThread extends Thread {
  final String login;
  final String password;
  final String certPath;
  final String pin;
  final RegisterDialog window;

  LoginThread(RegisterDialog window, String login, String password, String certPath,
      String pin) {
    super();
    this.window = window;
    this.login = login;
    this.password = password;
    this.certPath = certPath;
    this.pin = pin;
  }

  @Override
  public void run() {
    BundleLoader.setBusy(window.getContentPane(), true);
    window.configKey = window.login(login, password, certPath, pin);
    if (window.configKey == null) {
      window.backButton.setEnabled(false);
      return;
    }
    window.passPanel.setConfigKey(login);
    window.cards.show(window.cardPanel, "PassPanes");
  }
}
