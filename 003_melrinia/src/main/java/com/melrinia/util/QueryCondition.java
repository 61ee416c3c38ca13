/*
 * Declares only int constants for subclasses in the package: eight FLAG values from 0 to 7 and
 * three MODE values from 0 to 2.
 */
package com.melrinia.util;

abstract class QueryCondition {
	static final int FLAG_0 = 0;
	static final int FLAG_1 = 1;
	static final int FLAG_2 = 2;
	static final int FLAG_3 = 3;
	static final int FLAG_4 = 4;
	static final int FLAG_5 = 5;
	static final int FLAG_6 = 6;
	static final int FLAG_7 = 7;
	
	static final int MODE_0 = 0;
	static final int MODE_1 = 1;
	static final int MODE_2 = 2;
	
}
