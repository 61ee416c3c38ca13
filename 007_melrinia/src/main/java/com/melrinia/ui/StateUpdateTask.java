/*
 * When run, applies a stored on/off value to one named column of a ColumnMenu and rebuilds the
 * menu; an unknown key, or a value equal to the current one, leaves everything unchanged.
 */
package com.melrinia.ui;

class StateUpdateTask implements Runnable {

   final String key;
   final boolean value;
   final ColumnMenu owner;

   StateUpdateTask(ColumnMenu owner, String key, boolean value) {
       this.owner = owner;
       this.key = key;
       this.value = value;
   }

   public void run() {
       ColumnData data = (ColumnData)owner.columnData.get(key);
       if (data != null && data.getValue() != value) {
           ColumnMenu.setColumnState(owner, data, value);
           owner.rebuildMenu();
       }
   }
}
