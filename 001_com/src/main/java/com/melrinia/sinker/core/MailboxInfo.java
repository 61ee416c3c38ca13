package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Thesaurus reference of type mailboxes, updated by the TUS_CLIENT scheme.
 */
@Ref(type = "mailboxes", scheme = RefUpdateScheme.TUS_CLIENT)
public class MailboxInfo extends ContentRef {
}
