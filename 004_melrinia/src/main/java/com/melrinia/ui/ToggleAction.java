package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Toggles the dialog's list mode and reloads the list
class ToggleAction implements ActionListener
{
  final ClientTickerDialog owner;
  ToggleAction(ClientTickerDialog owner) {this.owner = owner;}

  public void actionPerformed(ActionEvent event)
  {
    owner.basicMode = !owner.basicMode;
    // Reloads with the new value so the list matches the flag.
    owner.listPanel.reload(owner.basicMode);
  }
}
