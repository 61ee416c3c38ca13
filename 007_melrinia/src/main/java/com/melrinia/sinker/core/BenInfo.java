/*
 * Converts beneficiary data for the beneficiar table between key-value and document records. It
 * keeps the parsed data in the inherited content field, which fromDefaultContntent overwrites.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class BenInfo extends ClientRef {

	@Override
	public DocumentContent toDocumentContent() {
		return RecordConverter.buildRecord("beneficiar", this.content);
	}

	@Override
	public KeyValueContent toDefaultContentWithNames() {
		return RecordConverter.buildRecord("beneficiar", this.content).toKeyValueContent();
	}

	@Override
	public void fromDefaultContntent(KeyValueContent record) {
		this.content = RecordConverter.fromRecord("beneficiar", record);
	}
}
