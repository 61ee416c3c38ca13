package com.melrinia.imp.core.source;

/**
 * Lookup of mailbox ids by mailbox and department name.
 */
public interface ILetterSource {
    /**
     * Получить mailboxId по имени почтового ящика
     */
    String getMailboxIdByMailboxName(String mailboxName, String departName);
}
