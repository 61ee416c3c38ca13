/*
 * Defers one call: when run, it fires the tree action event through the HotkeyManager singleton
 * with the stored file name and target binder.
 */
package com.melrinia.util;

class ExecuteTask implements java.lang.Runnable {
    final String fileName;
  final com.melrinia.util.ComponentEventBinder target;
  final ComponentEventBinder owner;

    ExecuteTask(ComponentEventBinder owner, String fileName,com.melrinia.util.ComponentEventBinder target)
    {
      this.owner=owner;
      this.fileName=fileName;
      this.target=target;
    }

    @Override
    public void run() {
          com.melrinia.util.HotkeyManager.getInstance().fireAction(ComponentEventBinder.TREE_ACTION_EVENT,fileName,target);
    }

}
