/*
 * Declares no fields or methods beyond those inherited from Object.
 */
package com.melrinia.ui;

class ReservedMarker {
}
