/*
 * Clearing-currency reference entry, registered as type "clearing_currency" under the TUS_IBANK
 * scheme. Its code serves as the external id and, together with name, makes up the flat CODE/NAME
 * content.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.document.DefaultContent;

@Ref(type = "clearing_currency", scheme = RefUpdateScheme.TUS_IBANK)
public class ClearingCurrencyInfo extends CommonRef {
    public String code;
    public String name;

    @Override
    public String getExternalId() {
        return code;
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        DefaultContent dc = new DefaultContent("clearing_currency");

        dc.add("CODE", this.code);
        dc.add("NAME", this.name);

        return dc;
    }
}
