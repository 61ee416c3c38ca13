/*
 * Forwards every action event to the zoom slider panel given at construction by calling its
 * stepDown; the event itself is not inspected.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Слушатель действия, вызывающий шаг вниз у делегата.
 */
class ActionDelegateListener implements ActionListener
{
    final ZoomSliderPanel delegate;
    
    ActionDelegateListener(ZoomSliderPanel delegate)
    {
        this.delegate = delegate;
    }
    
    public void actionPerformed(ActionEvent arg0)
    {
        this.delegate.stepDown();
    }
}
