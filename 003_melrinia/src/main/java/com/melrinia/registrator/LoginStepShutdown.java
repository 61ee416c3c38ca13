/*
 * Closes the wizard window and clears the shared frame, then unfreezes the crypto helper. If
 * setLoginRequired(true) was called, it first resets the application state and runs the login-pane
 * script. Both steps share one try, so a failure in the script skips the unfreeze.
 */
package com.melrinia.registrator;

import com.melrinia.ui.AppContext2;
import com.melrinia.security.CryptoHelper;
import com.melrinia.util.InterpreterException;

public class LoginStepShutdown implements ActionCallback {
    
    private boolean loginRequired = false;
    
    public void setLoginRequired(boolean required) {
        this.loginRequired = required;
    }
    
    @Override
    public void execute() {
        WizardFrame.frame.dispose();
        WizardFrame.frame = null;
        try {
            if (loginRequired) {
                openLoginPane();
            }
            CryptoHelper.getInstance().unfreeze();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Protected, so a subclass can replace what opens; it runs before the crypto helper is
     * unfrozen.
     */
    protected void openLoginPane() throws InterpreterException {
        AppContext2.getInstance().resetState();
        AppContext2.invokeScript("login-pane.make-login", new Object[0]);
    }
}
