/*
 * Holds a controller, an AccountBalances model and a key-to-FormRecord map given by the caller;
 * the map is kept by reference, so later changes to it show in getItem and getItems.
 */
package com.melrinia.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ItemIndex {
  private AccountBalances model;
  private Map<Object, FormRecord> items;
  final OperationsDialogController store;

  // -- Constructor

  public ItemIndex(OperationsDialogController store, AccountBalances model, Map items) {
    this.store = store;
    this.model = model;
    this.items = items;
  }

  // -- Properties

  public AccountBalances getModel() {
    return model;
  }

  public FormRecord getItem(Object key) {
    return items.get(key);
  }

  public List<AbstractAttributes> getItems() {
    // Returns a new list on each call, so callers can change it without touching the map.
    return new ArrayList<AbstractAttributes>(items.values());
  }

}
