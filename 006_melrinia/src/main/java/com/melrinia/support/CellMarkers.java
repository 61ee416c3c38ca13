package com.melrinia.support;

/**
 * Marker cell positions; NONE stands for "no cell" and is told apart by identity (CellPosition.isRealCell).
 */
final class CellMarkers {
  static final CellPosition NONE = new CellPosition(-1, -1, -1);

  private CellMarkers() {
  }
}
