/*
 * Writes content into a LineBuffer at an offset; emitLine does nothing by default.
 */
package com.melrinia.support;

@SuppressWarnings({"MissingJavaDoc", "IfMayBeConditional"})
public interface Printable {

	void emit(LineBuffer body, int offset);

	default void emitLine(LineBuffer body, int offset) {
	}
}
