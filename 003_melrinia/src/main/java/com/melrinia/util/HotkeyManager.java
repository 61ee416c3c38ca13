/*
 * Keeps one shared list of AbstractTask actions, matches each fired event against their masks and
 * names, and runs every match on a new thread. clearActions empties the list and drops the
 * singleton so getInstance builds a fresh one; saveSnapshot and restoreSnapshot carry the action
 * list across that reset. bindActions maps each action name to a key stroke on a frame.
 */
package com.melrinia.util;

import java.awt.Component;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

public final class HotkeyManager {
    private static HotkeyManager instance = (HotkeyManager)null;
    private static Vector snapshotLists[] = null;
    private Vector actions = new Vector();
    private Vector listeners = new Vector();
    public static final String ADAPTER_SUFFIX = "Adapter";

    private HotkeyManager() {
    }

    public static HotkeyManager getInstance() {
        if (instance == null) {
            instance = new HotkeyManager();
        }

        return instance;
    }

    /**
     * Gathers all matches before starting any thread; an action is added at most once even when
     * several of its names match.
     */
    public synchronized void fireAction(int eventMask, String eventName, ComponentEventBinder eventType) {
        Vector actions = new Vector();
        String name = eventType.getName();

        for (int j = 0; j < this.actions.size(); j++) {
            AbstractTask action = (AbstractTask)this.actions.elementAt(j);

            // Every bit of eventMask must be in the action's mask: for eventMask 0b0101, a mask of
            // 0b0111 passes and 0b0100 fails.
            if ((eventMask & action.eventsMask) == eventMask) {
                for (int i = 0; i < action.eventNames.length; i++) {
                    String actionEventName = action.eventNames[i];

                    int cIdx = actionEventName.indexOf("@");

                    // For name@component the part after @ must equal eventType's name; a mismatch
                    // breaks out, skipping this action's other names.
                    if (cIdx != -1) {
                        if (!actionEventName.substring(cIdx + 1).equals(name)) {
                            break;
                        }

                        actionEventName = actionEventName.substring(0, cIdx);
                    }

                    // Match on the exact name, or on "any" when eventName lacks character code 35.
                    if (!actionEventName.equals(eventName) && (eventName.indexOf(35) != -1 || !actionEventName.equals("any"))) {
                        continue;
                    }

                    actions.addElement(action);

                    break;
                }
            }
        }

        if (actions.size() == 0) {
            return;
        }

        for (int i = 0; i < actions.size(); i++) {
            AbstractTask action = (AbstractTask)actions.get(i);
            action.setParams(eventName, eventType);

            Thread task = new Thread(action);
            task.start();
        }
    }

    public void addAction(AbstractTask action) {
        this.actions.addElement(action);
    }

    public void removeAction(AbstractTask action) {
        this.actions.remove(action);
    }

    public void clearActions() {
        this.actions.removeAllElements();
        setInstance((HotkeyManager)null);
    }

    /**
     * Shallow copy; if no instance exists, as after clearActions, the older snapshot stays.
     */
    public static void saveSnapshot() {
        if (instance != null) {
            snapshotLists = new Vector[1];
            snapshotLists[0] = (Vector)instance.actions.clone();
        }
    }

    public static void restoreSnapshot() {
        if (snapshotLists != null) {
            if (instance == null) {
                getInstance();
            }

            // Cloned again so the snapshot survives later changes to the live list and can be
            // restored more than once.
            instance.actions = (Vector)snapshotLists[0].clone();
        }
    }

    public void bindActions(Component comp, AbstractTask action) {
        if (!(comp instanceof JFrame)) {
            return;
        }

        JComponent pane = (JComponent)((JFrame)comp).getContentPane();

        String keyName;

        ActionMap actionMap = pane.getActionMap();
        // This condition fires the key while any component inside the pane has focus.
        InputMap inputMap = pane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        for (int i = 0; i < action.eventNames.length; i++) {
            keyName = action.eventNames[i];
            KeyStroke keyStroke = parseKeyStroke(keyName);
            // The event name keys both maps, tying the stroke to a HotkeyAction for this task.
            actionMap.put(keyName, new HotkeyAction(this, action, keyName));
            inputMap.put(keyStroke, keyName);
        }
    }

    /**
     * Splits on spaces and hyphens, drops a leading "pressed", takes one Ctrl or Alt modifier and
     * uppercases the key: "Ctrl-s" gives "ctrl S". Too few tokens make nextToken throw
     * NoSuchElementException.
     */
    private static KeyStroke parseKeyStroke(String keyName) {
        StringTokenizer st = new StringTokenizer(keyName, " -");
        String str_key = st.nextToken().intern();
        String modifier = "";
        String ek = "";

        if ("pressed".equals(str_key))
            str_key = st.nextToken();

        if ("Ctrl".equals(str_key)) {
            modifier = "ctrl ";
            str_key = st.nextToken();
        } else if ("Alt".equals(str_key)) {
            modifier = "alt ";
            str_key = st.nextToken();
        }

        return KeyStroke.getKeyStroke(modifier + ek + str_key.toUpperCase());
    }

    public void addListener(StateListener listener) {
        this.listeners.add(listener);
    }

    public void registerListener(StateListener listener) {
        addListener(listener);
    }

    protected void notifyListeners(boolean destAnalyzing) {
        for (StateListener l : (Vector<StateListener>) this.listeners) {
            l.onStateChanged(destAnalyzing);
        }
    }

    private static void setInstance(HotkeyManager manager) {
        instance = manager;
    }
}
