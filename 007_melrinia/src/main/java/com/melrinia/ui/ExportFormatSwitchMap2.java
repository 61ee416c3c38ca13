/*
 * Maps ExportFormat ordinals to switch case numbers, 1 for _1C and 2 for CSV, so other constants
 * keep 0.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.ExportFormat;

/**
 * Таблица соответствия констант ExportFormat для оператора switch
 */
class ExportFormatSwitchMap2 {

	static final int[] $SwitchMap$com$melrinia$ibank$export$ExportFormat = new int[ExportFormat.values().length];

	static {
		try {
			$SwitchMap$com$melrinia$ibank$export$ExportFormat[ExportFormat._1C.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$melrinia$ibank$export$ExportFormat[ExportFormat.CSV.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
	}

}
