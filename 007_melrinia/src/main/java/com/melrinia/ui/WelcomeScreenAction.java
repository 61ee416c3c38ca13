/*
 * On any action, calls the function appModule.show-welcome-screen through SyncDialog with no
 * arguments, printing any exception rather than rethrowing it.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class WelcomeScreenAction implements ActionListener
{
  final MainWindow owner;
  
  WelcomeScreenAction(MainWindow owner)
  {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e)
  {
    try
    {
      SyncDialog.invokeFunction("appModule.show-welcome-screen", new Object[0]);
    } catch (Exception e1)
    {
      e1.printStackTrace();
    }
  }

}
