/*
 * Listens for item-list changes and sets the sender's value field to the stored string on each
 * insertion, while removals do nothing.
 */
package com.melrinia.util;

class ValueSetter 
    implements ItemChangeListener {
    
    final String value;
    final ItemList target;
    
    ValueSetter(ItemList target, String value) {
        this.target = target;
        this.value = value;
    }

    public void onItemInserted(ItemList sender, int index) {
        sender.value = value;        
    }

    public void onItemRemoved(ItemList sender, int index) {        
    }    
}
