/*
 * Converts data for the banks_details_history table between key-value and document records through
 * the inherited content field.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class BanksDetailsHistory extends ClientRef {

	/**
	 * Single table name shared by all three conversions, so reading and writing always use the
	 * same table layout.
	 */
	private static final String tableName = "banks_details_history";

	@Override
	public DocumentContent toDocumentContent() {
		return RecordConverter.buildRecord(tableName, this.content);
	}

	@Override
	public KeyValueContent toDefaultContentWithNames() {
		return RecordConverter.buildRecord(tableName, this.content).toKeyValueContent();
	}

	@Override
	public void fromDefaultContntent(KeyValueContent record) {
		this.content = RecordConverter.fromRecord(tableName, record);
	}
}
