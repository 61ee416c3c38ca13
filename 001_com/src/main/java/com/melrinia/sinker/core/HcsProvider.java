package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Thesaurus reference of type hcs_provider, updated by the TUS_IBANK scheme.
 */
@Ref(type = "hcs_provider", scheme = RefUpdateScheme.TUS_IBANK)
public class HcsProvider extends ContentRef {
}
