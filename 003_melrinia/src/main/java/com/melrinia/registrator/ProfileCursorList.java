package com.melrinia.registrator;

import java.util.ArrayList;
import java.util.Collection;

/**
 * List with a movable position. The cursor is not adjusted when elements are added or removed.
 */
public class ProfileCursorList extends ArrayList {
    
    private int cursor = 0;

    public ProfileCursorList(Collection collection) {
        super(collection);
    }

    public Object current() {
        return get(cursor);
    }
    
    public Object peekNext() {
        // Returns null when the cursor is on or past the last element.
        return cursor >= size() - 1 ? null : get(cursor+1);
    }
    
    public Object peekPrevious() {
        return cursor == 0 ? null : get(cursor-1);
    }
    
    public Object nextItem() {
        // Returns the element at the cursor, then advances; previousItem likewise returns before
        // stepping back.
        return cursor == size() ? null : get(cursor++);
    }
    
    public Object previousItem() {
        return cursor == 0 ? null : get(cursor--);
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }
    
    /**
     * The position the next step takes: Scenario.advanceStep puts it in place of the entry at the
     * cursor.
     */
    public int getNextStep() {
        return cursor;
    }

    public void replaceCurrent(Object o) {
        set(cursor, o);
    }
}
