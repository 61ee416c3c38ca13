package com.melrinia.harver.comps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

class CustomDialog$2
  implements ActionListener
{
  final Properties buttonProps;
  final CustomDialog owner;
  
  CustomDialog$2(CustomDialog dialog, Properties properties)
  {
    this.owner = dialog;buttonProps = properties; }
  
  /**
   * Runs for buttons that have an action. It always closes in finally, even when the handler
   * returns "INVALID_DATA" or fails.
   */
  public void actionPerformed(ActionEvent ae) { String action = this.buttonProps.getProperty("action");
    try
    {
      if ("CANCEL".equals(action)) {
        // CANCEL skips the handler, but finally still closes the dialog.
        return;
      }
      if (this.owner.actionHandler != null) {
        // This path passes the component registry to the handler, not a DialogContext.
        this.owner.result = this.owner.invokeFunction(this.owner.actionHandler, new Object[] { action, this.owner.components });
      }
    } catch (Throwable e) {
      this.owner.result = null;
      e.printStackTrace();
    } finally {
      this.owner.closeDialog();
    }
  }
}
