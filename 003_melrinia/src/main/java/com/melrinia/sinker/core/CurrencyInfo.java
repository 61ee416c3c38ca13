/*
 * Currency reference entry under type "currency" and the TUS_IBANK scheme, with declined name
 * forms and decimal places, written out as flat "currency" content.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.document.DefaultContent;

@Ref(type = "currency", scheme = RefUpdateScheme.TUS_IBANK)
public class CurrencyInfo extends CommonRef {
    public int zState;
    public String iso_code;
    public String num_code;
    public String name;
    public String nameV;
    public String nameR;
    public String nameP;
    public String name_latin;
    public int decimals;
    public String decimalsR;
    public String decimalsV;
    public String decimalsP;
    public int version;
    /**
     * The value -1 marks an unset id, and getExternalId then falls back to num_code.
     */
    public long xid = -1;

    @Override
    public String getExternalId() {
        // For example, xid 7 gives "7", while the default -1 gives num_code.
        return (xid == -1) ? num_code : String.valueOf(xid);
    }

    @Override
    public String toString() {
        return "iso_code=" + this.iso_code +
                ", code=" + this.num_code +
                ", name=" + this.name;
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        DefaultContent dc = new DefaultContent("currency");

        dc.add("CODE", num_code);
        dc.add("ISO_CODE", iso_code);
        dc.add("NAME", name);
        dc.add("NAME_V", nameV);
        dc.add("NAME_R", nameR);
        dc.add("NAME_P", nameP);
        // decimals is written as its decimal string. The three declined decimals forms become
        // empty when null, while the name forms are passed as they are.
        dc.add("DECIMALS", "" + decimals);
        dc.add("DECIMALS_R", decimalsR == null ? "" : decimalsR);
        dc.add("DECIMALS_V", decimalsV == null ? "" : decimalsV);
        dc.add("DECIMALS_P", decimalsP == null ? "" : decimalsP);
        dc.add("ID", getExternalId());
        return dc;
    }
}
