/*
 * Shows five task buttons and updates their status from action records: an "I" record sets the
 * matched button to 1, a "U" record sets it from its code. Record ids are routed to buttons by
 * fixed names, with two ids sharing the connect button.
 */
package com.melrinia.util;

import com.melrinia.awtx.Theme;
import com.melrinia.sinker.ActionRecord;

import java.awt.GridLayout;
import java.util.Hashtable;

/**
 * Buttons are looked up by the same keys they were added under, so accept depends on these
 * exact names.
 */
public class ToolPanel extends BasePanel {
  private Hashtable buttons;
  public ToolPanel() {
    // The 2 by 3 grid holds the five buttons, leaving one cell empty.
    setLayout(new GridLayout(2, 3));
    buttons = new Hashtable();
    buildButtons();
  }

  private void buildButtons() {
    setBackground(Theme.getInstance().getWhiteColor());
    addButton("connect", Messages.getMessage("ConnectIcon"));
    addButton("sessions", Messages.getMessage("SessionsIcon"));
    addButton("make", Messages.getMessage("MakeIcon"));
    addButton("data", Messages.getMessage("DataIcon"));
    addButton("refresh", Messages.getMessage("RefreshIcon"));
  }

  private void addButton(String key, String icon) {
    TaskItemPanel btn = new TaskItemPanel(key, icon);
    add(btn);
    buttons.put(key, btn);
  }

  /**
   * Returns null for any key not added in buildButtons.
   */
  public TaskItemPanel getButton(String key) {
    return (TaskItemPanel)buttons.get(key);
  }

  /**
   * Maps a result code to a status: null gives 0, "OK" gives 2, any other code, e.g. "ERR", gives
   * 3.
   */
  private int statusIndex(String code) {
    int status;
    if (code == null)
      return 0;
    if (code.equals("OK"))
      status = 2;
    else
      status = 3;
    return status;
  }

  @Override
  public void accept(ActionRecord rec) {
    String command = rec.getAction();
    int status;
    // The id must be non-null for "I" and "U" records, since it is compared with equals; ids
    // matching no button are ignored.
    String id = rec.getId();
    if ("I".equals(command)) {
      status = 1;
      if (id.equals("CHECKFORUPDATE") || id.equals("TRY2DIAL"))
        getButton("connect").setStatus(status);
      else if (id.equals("HANDLESESSION"))
        getButton("sessions").setStatus(status);
      else if (id.equals("MAKEREQU"))
        getButton("make").setStatus(status);
      else if (id.equals("SYNCHDATA"))
        getButton("data").setStatus(status);
      else if (id.equals("SAVEDATA"))
        getButton("refresh").setStatus(status);
    }
    else if ("U".equals(command)) {
      // Unlike "I", the status here depends on the record's code, so a finished step shows success
      // or failure.
      status = statusIndex(rec.getCode());
      if (id.equals("CHECKFORUPDATE") || id.equals("TRY2DIAL"))
        getButton("connect").setStatus(status);
      else if (id.equals("HANDLESESSION"))
        getButton("sessions").setStatus(status);
      else if (id.equals("MAKEREQU"))
        getButton("make").setStatus(status);
      else if (id.equals("SYNCHDATA"))
        getButton("data").setStatus(status);
      else if (id.equals("SAVEDATA"))
        getButton("refresh").setStatus(status);
    }
    // Runs for every record, including commands other than "I" and "U" that change nothing.
    repaint();
  }
}
