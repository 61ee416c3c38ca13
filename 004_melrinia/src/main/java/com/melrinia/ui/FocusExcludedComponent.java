package com.melrinia.ui;

/**
 * Marks a component that the login window's Tab order skips.
 */
interface FocusExcludedComponent {
}
