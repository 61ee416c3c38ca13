/*
 * Callback that receives a status message text through onStatus.
 */
package com.melrinia.ui;

interface StatusCallback {
    public void onStatus(String message);
}
