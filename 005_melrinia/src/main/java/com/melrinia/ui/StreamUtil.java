package com.melrinia.ui;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtil {

	private StreamUtil() {}
	
	// Безопасное закрытие потока
	public static void closeQuietly(Closeable stream) {
		if (stream != null) {			
			try {
				stream.close();
			}
			catch (IOException e) {
				// ignore
			}
	    }
	}
		
} // End of StreamUtil;
