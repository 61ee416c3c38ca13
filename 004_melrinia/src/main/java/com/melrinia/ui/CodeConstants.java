/*
 * Integer constants, each named after its own value and kept in one class for shared use; values
 * such as 6, 7 and 12 have no constant.
 */
package com.melrinia.ui;

public class CodeConstants {
	public static final int CODE_0 = 0;
	public static final int CODE_1 = 1;
	public static final int CODE_2 = 2;
	public static final int CODE_3 = 3;
	public static final int CODE_4 = 4;
	public static final int CODE_5 = 5;
	public static final int CODE_8 = 8;
	public static final int CODE_9 = 9;
	public static final int CODE_10 = 10;
	public static final int CODE_11 = 11;
	public static final int CODE_255 = 255;
	public static final int CODE_407 = 407;
}
