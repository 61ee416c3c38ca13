/*
 * Declares two constants, STOP and CARRY_ON, with no fields or methods of their own.
 */
package com.melrinia.ui;

public enum ProcessingStatus {
	STOP,
	CARRY_ON;
}
