package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The warning row's "GenerateKey" link: opens the registry browser on a new key, as the INVALID_CERT
 * row of ReportPanel does.
 */
class GenerateKeyAction implements ActionListener
{
  final MainWindow owner;

  GenerateKeyAction(MainWindow owner)
  {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e)
  {
    try
    {
      SyncDialog.invokeFunction("synchronize.show-registry-browser", new Object[] { "newKey" });
    } catch (Exception e1)
    {
      e1.printStackTrace();
    }
  }
}
