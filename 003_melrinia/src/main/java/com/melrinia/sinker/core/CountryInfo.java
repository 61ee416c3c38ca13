/*
 * Country reference entry under type "country" and the TUS_IBANK scheme, identified externally by
 * code.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.document.DefaultContent;

@Ref(type = "country", scheme = RefUpdateScheme.TUS_IBANK)
public class CountryInfo extends CommonRef {
    public String ziso_code;
    public String ibanISOCode;
    public String ibanLength;
    public String code;
    public String name;
    public String name_latin;

    @Override
    public DefaultContent toDefaultContentWithNames() {
        // Only code, name and name_latin (as ENG_NAME) go out; the ISO and IBAN fields are not
        // written.
        DefaultContent dc = new DefaultContent("country");

        dc.add("CODE", this.code);
        dc.add("NAME", this.name);
        dc.add("ENG_NAME", this.name_latin);

        return dc;
    }

    @Override
    public String getExternalId() {
        return code;
    }
}
