/*
 * Shows one TaskStatusPanel per synchronization action and updates their status from ActionResult
 * events. Buttons are created once in the constructor and kept in a Hashtable keyed by action
 * name, which getButton reads. handleEvent maps each event's message to a button. An "I" event
 * marks that button with status 1 and usually remembers it as activeButton. A "U" event sets a
 * status derived from the result, and REQ-prefixed failures fall back to activeButton.
 */
package com.melrinia.ui;

import com.melrinia.util.AppConfig;

import com.melrinia.sinker.ActionResult;

import java.awt.GridLayout;
import java.util.Hashtable;

public class ToolbarPanel extends SwingPanelBase {

    private Hashtable buttons;
    private TaskStatusPanel activeButton;

    public ToolbarPanel() {
        super();
        // GridLayout with two rows adds columns as needed, so six buttons fill 2 by 3, and a
        // seventh or eighth button widens the grid to 2 by 4.
        setLayout(new GridLayout(2, 3));
        buttons = new Hashtable();
        buildButtons();
    }

    private void buildButtons() {
        setBackground(AppConfig.getCurrent().getWindowBackground());

        addButton("connect", Messages.getMessage("ConnectIcon"));
        addButton("sessions", Messages.getMessage("SessionsIcon"));
        addButton("client_info", Messages.getMessage("ClientInfoIcon"));
        addButton("docs", Messages.getMessage("SynchDocsIcon"));
        addButton("opers", Messages.getMessage("GetOpersIcon"));
        addButton("refs", Messages.getMessage("SynchRefsIcon"));
        final ClientInfoHolder ch = AppContext2.getInstance().getVersionInfo();
        // The state charges button appears only when version info exists and grants read on
        // state_charges, whereas the pegasus button below is also added when there is no version
        // info at all.
        if (ch != null && ch.hasRight("state_charges", "r")){
            addButton("state_charges", Messages.getMessage("GetStateChargesIcon"));
        }

        if ((ch == null) || ch.hasRight("doc/channels_settings", "r")) {
            addButton("pegasus", Messages.getMessage("SynchPegasusIcon"));
        }
    }

    private void addButton(String actionName, String pictureKey) {
        TaskStatusPanel panel = new TaskStatusPanel(actionName, pictureKey);

        add(panel);
        buttons.put(actionName, panel);
    }

    /**
     * Returns null for an action whose button was not added, such as state_charges without the
     * right.
     */
    public TaskStatusPanel getButton(String actionName) {
        return (TaskStatusPanel) buttons.get(actionName);
    }

    /**
     * Maps a result to a status code: null gives 0, "OK" gives 2 and any other text gives 3.
     */
    private int toStatusCode(String result) {
        int res = 0;
        if (result == null) {
            return res;
        }

        if (result.equals("OK")) {
            res = 2;
        } else {
            res = 3;
        }

        return res;
    }


    public void handleEvent(ActionResult result) {

        String type = result.getType();
        String msg = result.getMessage();

        if (type.equals("I")) {
            int status = 1;
            if (msg.equals("CHECKFORUPDATE") ||
                    msg.equals("TRY2DIAL")) {
                activeButton = getButton("connect");
                activeButton.setStatus(status);
            } else if (msg.equals("HANDLESESSION")) {
                getButton("sessions").setStatus(status);
            } else if (msg.equals("SYNCCLIENTINFO")) {
                activeButton = getButton("client_info");
                activeButton.setStatus(status);
            } else if (msg.equals("SYNCDOCS")) {
                activeButton = getButton("docs");
                activeButton.setStatus(status);
            } else if (msg.equals("SYNCOPERS")) {
                activeButton = getButton("opers");
                activeButton.setStatus(status);
            } else if (msg.equals("SYNCREFS")) {
                activeButton = getButton("refs");
                activeButton.setStatus(status);
            } else if (msg.equals("SYNCSTATECHARGES")) {
                activeButton = getButton("state_charges");
                activeButton.setStatus(status);
            } else if (msg.equals("SYNCPEGASUS")) {
                activeButton = getButton("pegasus");
                activeButton.setStatus(status);
            }
        } else if (type.equals("U")) {
            int status = toStatusCode(result.getStatus());

            if (msg.equals("CHECKFORUPDATE") ||
                    msg.equals("TRY2DIAL")) {
                getButton("connect").setStatus(status);
            } else if (msg.equals("HANDLESESSION")) {
                getButton("sessions").setStatus(status);
            } else if (msg.equals("SYNCCLIENTINFO")) {
                getButton("client_info").setStatus(status);
            } else if (msg.equals("SYNCDOCS")) {
                getButton("docs").setStatus(status);
            } else if (msg.equals("SYNCOPERS")) {
                getButton("opers").setStatus(status);
            } else if (msg.equals("SYNCREFS")) {
                getButton("refs").setStatus(status);
            } else if (msg.equals("SYNCSTATECHARGES")) {
                getButton("state_charges").setStatus(status);
            } else if (msg.equals("SYNCPEGASUS")) {
                getButton("pegasus").setStatus(status);
            } else if (msg.startsWith("REQ") && status == 3){
                activeButton.setStatus(4);
            }
        }

        repaint();
    }

    public TaskStatusPanel getActiveButton() {
        return activeButton;
    }
}
