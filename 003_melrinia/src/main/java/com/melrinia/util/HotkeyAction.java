package com.melrinia.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The action a frame's key binding runs for a hot key: it starts the bound task on its own thread
 * with the key's name, as HotkeyManager.fireAction starts tasks for other events.
 */
class HotkeyAction extends AbstractAction {
    final HotkeyManager manager;
    final AbstractTask task;
    final String key;

    HotkeyAction(HotkeyManager manager, AbstractTask task, String key) {
        this.manager = manager;
        this.task = task;
        this.key = key;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        task.setParams(key, null);
        new Thread(task).start();
    }
}
