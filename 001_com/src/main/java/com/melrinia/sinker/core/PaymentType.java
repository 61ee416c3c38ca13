package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Thesaurus reference of type payment_types, updated by the TUS_IBANK scheme.
 */
@Ref(type = "payment_types", scheme = RefUpdateScheme.TUS_IBANK)
public class PaymentType extends ContentRef {
}
