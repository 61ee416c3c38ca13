/*
 * Enumeration with exactly two constants, EPD and ESID, in that order.
 */
package com.melrinia.ui;

public enum AuthMode {
	EPD, 
	ESID
}
