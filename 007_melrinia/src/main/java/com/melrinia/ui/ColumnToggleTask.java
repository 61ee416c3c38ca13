package com.melrinia.ui;

/**
 * ColumnMenu's deferred show or hide of one column, run on the event thread.
 */
class ColumnToggleTask implements Runnable {
    final ColumnMenu owner;
    private final String columnId;
    private final boolean visible;

    ColumnToggleTask(ColumnMenu owner, String columnId, boolean visible) {
        this.owner = owner;
        this.columnId = columnId;
        this.visible = visible;
    }

    public void run() {
        owner.applyColumnToggle((ActionInfo) owner.columnData.get(columnId), visible);
    }
}
