/*
 * Final XmlFieldValidator subclass; outside code constructs it only through the byte constructor.
 */
package com.melrinia.util;

final class CounterConstants extends XmlFieldValidator {
	private CounterConstants() {
	}

	CounterConstants(byte value) {
		this();
	}
}
