/*
 * Maps each ResultStatus ordinal to a case number: OK to 1, ERROR to 2, and any other to 0.
 */
package com.melrinia.ui;

/**
 * @hidden
 */
class ResultStatusMap {
  static final int[] $SwitchMap$com$melrinia$ui$ResultStatus = new int[ResultStatus.values().length];

  static {
    try {
      $SwitchMap$com$melrinia$ui$ResultStatus[ResultStatus.OK.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$melrinia$ui$ResultStatus[ResultStatus.ERROR.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
  }
}
