package com.melrinia.sinker.services.impl.transaction;

/**
 * Список поддерживаемых команд в рамках одной транзакции.
 */
public enum CommandName {

    /**
     * Each constant maps to exactly one command class in TransactionService.getCommand.
     */
    SAVE_DOCUMENT, SIGN_DOCUMENT, DELETE_DOCUMENT, LINK_DOCUMENTS;

}
