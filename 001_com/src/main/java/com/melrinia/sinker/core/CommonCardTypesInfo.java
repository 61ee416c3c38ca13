/*
 * Reference entry with no members of its own, bound by @Ref to type common_card_types under
 * TUS_IBANK.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

@Ref(type="common_card_types", scheme=RefUpdateScheme.TUS_IBANK)
public class CommonCardTypesInfo extends ContentRef {
}
