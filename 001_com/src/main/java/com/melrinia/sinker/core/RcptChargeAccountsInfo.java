package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Thesaurus reference of type rcpt_charge_accounts, updated by the TUS_IBANK scheme.
 */
@Ref(type = "rcpt_charge_accounts", scheme = RefUpdateScheme.TUS_IBANK)
public class RcptChargeAccountsInfo extends ContentRef {
    public RcptChargeAccountsInfo() {
    }
}
