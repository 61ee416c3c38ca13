/*
 * Mutable holder of three public ints; the no-argument constructor leaves all three at zero.
 */
package com.melrinia.util;

class IntTriple {
	public IntTriple() {
	}
	public IntTriple(int first, int second, int third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
	public int first;
	public int second;
	public int third;
}
