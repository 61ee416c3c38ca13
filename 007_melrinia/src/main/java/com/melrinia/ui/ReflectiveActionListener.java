/*
 * Swing action handler that forwards a stored method name and argument array to
 * SyncDialog.invokeFunction when the action fires.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReflectiveActionListener
  implements ActionListener
{
  final String methodName;
  final Object[] arguments;
  final ReportPanel2 target;

  ReflectiveActionListener(ReportPanel2 target, String methodName, Object[] arguments)
  {
    this.target = target;
    this.methodName = methodName;
    this.arguments = arguments;
  }

  public void actionPerformed(ActionEvent e)
  {
    try {
      SyncDialog.invokeFunction(this.methodName, this.arguments);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
