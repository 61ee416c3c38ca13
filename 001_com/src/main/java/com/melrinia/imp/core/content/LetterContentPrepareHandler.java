/*
 * Sets the mailbox ID and importance of a letter document before import.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.ILetterSource;
import com.melrinia.imp.core.utils.ImportUtils;

/**
 * Класс обрабатывает сообщения
 * Поля MAILBOX_NAME и RECIPIENT необязательны
 */
@Bean
public class LetterContentPrepareHandler {

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject ImportDocument document, @Inject ILetterSource source) {
        final String mailboxName = document.get("MAILBOX_NAME");
        final String recipientId = document.get("RECIPIENT");
        String mailboxId = null;
        
        // The mailbox lookup needs both the name and the recipient; if either is empty, no lookup
        // is made.
        if (!ImportUtils.isEmpty(mailboxName) && !ImportUtils.isEmpty(recipientId)){
            mailboxId = source.getMailboxIdByMailboxName(mailboxName, recipientId);
    
    
        }
        
        // MAILBOX_ID is always written, as null when no lookup ran, replacing any existing value;
        // IMPORTANCE is likewise fixed to "1" for every letter.
        document.put("MAILBOX_ID", mailboxId);
        document.put("IMPORTANCE", "1");
    }

}
