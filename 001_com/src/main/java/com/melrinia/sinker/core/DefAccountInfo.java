/*
 * Content-based reference for type default_accounts under TUS_CLIENT, with only an empty explicit
 * constructor.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

@Ref(type = "default_accounts", scheme = RefUpdateScheme.TUS_CLIENT)
public class DefAccountInfo extends ContentRef {
    public DefAccountInfo() {
    }
}
