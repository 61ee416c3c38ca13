package com.melrinia.ui;

import com.melrinia.sinker.ActionResult;

import javax.swing.JPanel;

/**
 * Панель окна синхронизации: SyncDialog передаёт каждой панели результаты
 * выполняемых действий.
 */
public abstract class SwingPanelBase extends JPanel {

    public abstract void handleEvent(ActionResult result);
}
