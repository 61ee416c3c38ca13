/*
 * Adapts an ActionListener to Runnable: run calls actionPerformed with a null event, so the
 * listener must not read its event.
 */
package com.melrinia.ui;

import java.awt.event.ActionListener;

class ActionRunnable implements Runnable {
    
    final ActionListener listener;
    
    final SessionTimer owner;

    ActionRunnable(final SessionTimer owner, final ActionListener listener) {
        this.owner=owner;
        this.listener=listener;
        }
    
    @Override
    public void run() {
        listener.actionPerformed(null);
        }
    
    }
