package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Thesaurus reference of type ext_accounts, updated by the TUS_CLIENT scheme.
 */
@Ref(type = "ext_accounts", scheme = RefUpdateScheme.TUS_CLIENT)
public class ExtAccountsInfo extends ContentRef {
}
