package com.melrinia.ui;

/**
 * Settings of the operations list export.
 */
public interface ExportSettings {

  /**
   * Whether the operations of the given account are written with their REZ_FIELD.
   */
  boolean hasRezField(long accountId);
}
