/*
 * Toolbar of five buttons in a grid, each kept by its action name. Sinker events drive their
 * state: an "I" event sets the matching button to state 1, a "U" event sets it from the event's
 * result through toStatusCode. Unmatched kinds or actions change no button, but the panel still
 * repaints.
 */
package com.melrinia.support;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.Hashtable;

import com.melrinia.awtx.Theme;
import com.melrinia.sinker.SinkerEvent;

public class ToolbarPanel
        extends BaseToolbarPanel {

    /**
     * Maps action names to buttons; filled by addButton, so getButton returns null for any other
     * name.
     */
    private Hashtable buttons;


    public ToolbarPanel() {
        super();
        // Two rows by three columns give six cells; five buttons leave one empty.
        setLayout(new GridLayout(2, 3));
        buttons = new Hashtable();
        initButtons();
    }


    private void initButtons() {
        Color background = Theme.getInstance().getBackgroundColor();
        setBackground(background);

        addButton("connect", IconFactory.getIconName("ConnectIcon")); //$NON-NLS-1$
        addButton("sessions", IconFactory.getIconName("SessionsIcon")); //$NON-NLS-1$
        addButton("make", IconFactory.getIconName("MakeIcon")); //$NON-NLS-1$
        addButton("data", IconFactory.getIconName("DataIcon")); //$NON-NLS-1$
        addButton("refresh", IconFactory.getIconName("RefreshIcon")); //$NON-NLS-1$
    }


    private void addButton(String action, String iconLabel) {

        ToolbarButton button = new ToolbarButton(action, iconLabel);
        add(button);

        buttons.put(action, button);
    }


    public ToolbarButton getButton(String name) {
        return (ToolbarButton) buttons.get(name);
    }


    /**
     * Null gives 0, "OK" gives 2, anything else, e.g. "FAIL", gives 3.
     */
    private int toStatusCode(String result) {

        int code = 0;

        if (result == null) return code;
        else if (result.equals("OK")) code = 2; //$NON-NLS-1$
        else code = 3;

        return code;
    }


    @Override
    public void onSinkerEvent(SinkerEvent sinkerEvent) {
        String kind = sinkerEvent.getType();
        String action = sinkerEvent.getAction();

        if ("I".equals(kind)) {
            final int anim = 1;

            // The action must not be null; CHECKFORUPDATE and TRY2DIAL both drive the connect
            // button.
            if (action.equals("CHECKFORUPDATE") //$NON-NLS-1$
                    || action.equals("TRY2DIAL")) { //$NON-NLS-1$
                getButton("connect").setState(anim); //$NON-NLS-1$
            } else if (action.equals("HANDLESESSION")) { //$NON-NLS-1$
                getButton("sessions").setState(anim); //$NON-NLS-1$
            } else if (action.equals("MAKEREQU")) { //$NON-NLS-1$
                getButton("make").setState(anim); //$NON-NLS-1$
            } else if (action.equals("SYNCHDATA")) { //$NON-NLS-1$
                getButton("data").setState(anim); //$NON-NLS-1$
            } else if (action.equals("SAVEDATA")) { //$NON-NLS-1$
                getButton("refresh").setState(anim); //$NON-NLS-1$
            }

        } else if ("U".equals(kind)) {
            // The result only matters here; "I" events ignore it.
            final int code = toStatusCode(sinkerEvent.getResult());

            if (action.equals("CHECKFORUPDATE") //$NON-NLS-1$
                    || action.equals("TRY2DIAL")) { //$NON-NLS-1$
                getButton("connect").setState(code); //$NON-NLS-1$
            } else if (action.equals("HANDLESESSION")) { //$NON-NLS-1$
                getButton("sessions").setState(code); //$NON-NLS-1$
            } else if (action.equals("MAKEREQU")) { //$NON-NLS-1$
                getButton("make").setState(code); //$NON-NLS-1$
            } else if (action.equals("SYNCHDATA")) { //$NON-NLS-1$
                getButton("data").setState(code); //$NON-NLS-1$
            } else if (action.equals("SAVEDATA")) { //$NON-NLS-1$
                getButton("refresh").setState(code); //$NON-NLS-1$
            }
        }

        repaint(); // перерисовываем кнопки.
    }

}
