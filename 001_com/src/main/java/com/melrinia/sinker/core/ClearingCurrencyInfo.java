/*
 * Reference entry with a code and a name, bound by @Ref to type clearing_currency under scheme
 * TUS_IBANK.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

@Ref(type="clearing_currency", scheme=RefUpdateScheme.TUS_IBANK)
public class ClearingCurrencyInfo extends PlainRef{
    public String code;
    public String name;
}
