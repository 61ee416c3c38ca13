package com.melrinia.ui;

/**
 * Key generator panel of the providers whose random generator seeds itself: there is nothing for
 * the user to do, so starting it reports the step as skipped.
 */
class DefaultCryptoPanel extends CryptoProviderPanel {

    @Override
    public void start2() {
        active = true;
        fireEnableChanged();
    }

    @Override
    public void stop() {
    }

    @Override
    public String getType2() {
        return null;
    }
}
