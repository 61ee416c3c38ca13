/*
 * Currency reference entry, type currency under TUS_IBANK, whose values are public fields that
 * PlainRef reads by reflection.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

@Ref(type = "currency", scheme = RefUpdateScheme.TUS_IBANK)
public class CurrencyInfo extends PlainRef {
    public String iso_code;
    public String num_code;
    public String name;
    public String name_latin;
    public String nameR;
    public String nameV;
    public String nameP;
    public int decimals;
    public String decimalsR;
    public String decimalsV;
    public String decimalsP;
    public int version;
    /**
     * xid defaults to -1, not 0.
     */
    public long xid = -1;
    public int zState;

    @Override
    public String toString() {
        // Prints only four fields; name_latin, decimals and version are left out.
        return "iso_code=" + iso_code + ", code=" + num_code + ", name=" + name + ", zState=" + zState;
    }
}
