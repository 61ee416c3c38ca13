/*
 * Supplies the current CSV separator setting.
 */
package com.melrinia.ibank.export;

import com.melrinia.ui.CsvSeparator;

public interface SettingsProvider {

	CsvSeparator getSettings();
}
