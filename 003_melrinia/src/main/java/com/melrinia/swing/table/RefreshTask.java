/*
 * Runnable that, when run, empties the owning ItemTableModel through its clearItems method.
 */
package com.melrinia.swing.table;

class RefreshTask implements Runnable {

    final ItemTableModel owner;

    RefreshTask(ItemTableModel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.clearItems();
    }
}
