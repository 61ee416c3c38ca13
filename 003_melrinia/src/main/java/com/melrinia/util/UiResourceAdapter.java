package com.melrinia.util;

import javax.swing.plaf.UIResource;

/**
 * ComboBoxCellRenderer marked as a UIResource.
 */
public class UiResourceAdapter extends ComboBoxCellRenderer implements
		UIResource {

}
