package com.melrinia.ui;

/**
 * Тип идентификатора банка.
 *
 */
public enum BankIdentifierType {

    /**
     * Identifier kinds for a bank.
     */
    SWIFT,
    BIC;

}
