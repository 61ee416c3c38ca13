/*
 * Variant of the login-step shutdown that, instead of opening the login pane, ends the offline key
 * session by running a script with the cached registration content.
 */
package com.melrinia.registrator;

import com.melrinia.ui.AppContext2;
import com.melrinia.util.InterpreterException;

public class OfflineSessionEnder extends LoginStepShutdown {
    @Override
    protected void openLoginPane() throws InterpreterException {
        AppContext2.invokeScript(
                "synchronize.end-offline-key-session",
                new Object[] { RegistrationHelper.getCachedContent() });

    }
}
