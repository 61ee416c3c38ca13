/*
 * Selects an IConverter for a format and session; ConverterFactory returns null when nothing
 * matches.
 */
package com.melrinia.imp.core.converter;

import com.melrinia.imp.core.objects.ImportFormat;
import com.melrinia.imp.core.objects.ImportSession;

public interface IConverterFactory {

	IConverter createConverter(ImportFormat format, ImportSession session);
	
}
