package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * This reference type only adds its type key and the TUS_IBANK update scheme to ContentRef.
 */
@Ref(type = "service_type", scheme = RefUpdateScheme.TUS_IBANK)
public class ServiceType extends ContentRef
{
}
