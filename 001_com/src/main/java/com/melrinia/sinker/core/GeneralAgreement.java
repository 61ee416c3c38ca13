package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Thesaurus reference of type general_agreement, updated by the TUS_CLIENT scheme.
 */
@Ref(type = "general_agreement", scheme = RefUpdateScheme.TUS_CLIENT)
public class GeneralAgreement extends ContentRef {
}
