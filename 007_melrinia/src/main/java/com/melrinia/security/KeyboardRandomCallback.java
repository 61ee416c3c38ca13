/*
 * Adds one method to RandomCallback that maps three ints to an int.
 */
package com.melrinia.security;

public interface KeyboardRandomCallback extends RandomCallback {
    int getChar(int x, int y, int t);
}
