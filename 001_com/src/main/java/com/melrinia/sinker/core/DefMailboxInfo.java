package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Thesaurus reference of type default_mailboxes, updated by the TUS_CLIENT scheme.
 */
@Ref(type = "default_mailboxes", scheme = RefUpdateScheme.TUS_CLIENT)
public class DefMailboxInfo extends ContentRef {
    public DefMailboxInfo() {
    }
}
