package com.melrinia.ui;

import javax.swing.SwingUtilities;

/**
 * Opens the key store off the event thread, then reports back to the dialog on the event thread
 * through LoginDone.
 */
class AuthThread extends Thread	 
{ 
  final KeystorePinCodeDialog owner;

  AuthThread(KeystorePinCodeDialog dialog)
  { owner = dialog;
  }
  
  public void run()
  {
    try
    { owner.keyStore.loadKeyStore(owner.keystoreUrl, owner.pinField.getPassword());
      // confirmed is set only when loadKeyStore() returns normally. On failure the exception is kept in
      // error instead.
      owner.confirmed = true;
    }
    catch(Exception e)
    { 
      e.printStackTrace();
      owner.error = e;
    }
    SwingUtilities.invokeLater(new LoginDone(this));
  }
}
