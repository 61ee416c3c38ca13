/*
 * List entry that can't be selected and shows its label with a count. A zero count gives plain
 * "label(0)"; any other count is HTML with the count in bold. The count starts unset at -1.
 */
package com.melrinia.ui;

public class CountedItem extends ListItem {
    
    private static final int COUNT_UNSET=-1;
    
    private int count=COUNT_UNSET;
    
    private String label;

    public CountedItem(String label) {
        this.label=label;
    }
    
    public void setCount(int count) {
        this.count=count;
    }
    
    public int getCount() {
        return count;
    }
    
    public String toString() {
        return (count==0)? label+"("+count+")":"<html>"+label+"<b>("+count+")</b></html>";
    }
    
    public boolean isSelectable() {
        return false;
    }
    
}
