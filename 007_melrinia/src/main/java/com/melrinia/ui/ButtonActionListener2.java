/*
 * On every action event, runs a new ButtonCommand for the held button, passing null for its other
 * two arguments. Any exception is printed rather than propagated to the event thread.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

final class ButtonActionListener2 implements ActionListener{
  /**
   * Button reference
   */
  final JButton button;

  /**
   * Constructor: button reference
   */
  ButtonActionListener2(JButton jmybutton) {
    button = jmybutton;
  }

  /**
   * Process action event
   */
  public void actionPerformed(ActionEvent e) {

    try {
      new ButtonCommand(button,null,null).execute();
    }
     catch (Exception exception) {
      exception.printStackTrace();
    }
  }


}
