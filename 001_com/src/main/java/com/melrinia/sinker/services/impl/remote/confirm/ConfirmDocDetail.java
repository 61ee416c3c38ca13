/*
 * Immutable holder for one document's confirmation outcome. It carries a result code, a numeric
 * state code and the signers string. ConfirmDocResponse fills it from the server's flat key map,
 * and callers read it back through getters.
 */
package com.melrinia.sinker.services.impl.remote.confirm;

/**
 * Данные о подтверждении по одному документу.
 */
@SuppressWarnings({"FieldAccessedSynchronizedAndUnsynchronized", "InstanceVariableMayNotBeInitialized", "InstanceVariableMayNotBeInitializedByReadObject"})
class ConfirmDocDetail {

  /**
   * Код результата подтверждения.
   */
  private final String result;

  /**
   * Код состояния документа.
   */
  private final int stateCode;

  /**
   * Подписанты документа.
   */
  private final String signers;

  // Package-private, so instances can be created only by code in this package, such as
  // ConfirmDocResponse.
  ConfirmDocDetail(final String result, final int stateCode, final String signers) {
    this.result = result;
    this.stateCode = stateCode;
    this.signers = signers;
  }

  public String getResult() {
    return result;
  }

  public int getStateCode() {
    return stateCode;
  }

  public String getSigners() {
    return signers;
  }
}
