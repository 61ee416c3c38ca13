/*
 * Background thread that passes the dialog's password text to its pin store and records success or
 * the thrown exception on the dialog. It then queues a PinCompletion on the Swing event thread.
 */
package com.melrinia.ui;

import javax.swing.SwingUtilities;

class PinWorker extends Thread {
    
    final PasswordDialog owner;
    
    PinWorker(PasswordDialog _owner) {
        owner=_owner;
    }

    public void run() {
        try {
            owner.pinStore.setPin( String.valueOf(owner.passwordField.getPassword()) );
            owner.success=true;
        }
        catch(Exception ex) {
            ex.printStackTrace();
            owner.error=ex;
        }
        SwingUtilities.invokeLater( new PinCompletion(this) );
    }

    
    
}
