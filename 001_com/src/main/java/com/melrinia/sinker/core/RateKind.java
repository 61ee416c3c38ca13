package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Thesaurus reference of type rate_kind, updated by the TUS_IBANK scheme.
 */
@Ref(type = "rate_kind", scheme = RefUpdateScheme.TUS_IBANK)
public class RateKind extends ContentRef {
}
