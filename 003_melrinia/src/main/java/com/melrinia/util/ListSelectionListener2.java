/*
 * Callback that receives a list of items and the index of the selected one.
 */
package com.melrinia.util;

import java.util.List;

public interface ListSelectionListener2 {

    void setItems(List values);

    void setSelection(int i);
}
