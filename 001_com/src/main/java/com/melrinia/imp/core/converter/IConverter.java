/*
 * Converts one import, writing the context's output from its input.
 */
package com.melrinia.imp.core.converter;

import com.melrinia.imp.core.objects.ImportSession;

public interface IConverter {

	void convert(ConverterContext context, ImportSession session) throws Exception;
	
}
