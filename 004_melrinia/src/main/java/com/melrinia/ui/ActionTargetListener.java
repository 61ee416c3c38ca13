/*
 * Adapts Swing action events to an ActionTarget: every action performed calls the target's onNext
 * and ignores the event itself.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionTargetListener implements ActionListener{

    final ActionTarget target;
    
    ActionTargetListener(ActionTarget actionTarget) {
        target = actionTarget;
    }

    public void actionPerformed(ActionEvent ae) {
        target.onNext();       
    }
}
