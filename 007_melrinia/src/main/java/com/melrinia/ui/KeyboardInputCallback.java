package com.melrinia.ui;

import com.melrinia.security.KeyboardRandomCallback;

import java.io.Reader;

/**
 * Заглушка обратного вызова клавиатуры, всегда возвращающая первый аргумент.
 * 
 */
class KeyboardInputCallback implements KeyboardRandomCallback {

	Reader reader;
	
	KeyboardInputCallback(Reader reader) {
		this.reader = reader;
	}

	/**
	 * Ignores the reader and the range and always returns min.
	 */
	@Override
	public int getChar(int min, int unsupported, int max) {
		return min;
	}
}
