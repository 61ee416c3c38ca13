/*
 * Content-based reference for type default_banks under TUS_CLIENT, with only an empty explicit
 * constructor.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

@Ref(type = "default_banks", scheme = RefUpdateScheme.TUS_CLIENT)
public class DefBankInfo extends ContentRef {
    public DefBankInfo() {
    }
}
