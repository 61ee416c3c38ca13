/*
 * Content-based reference for type customs_institution, updated under TUS_IBANK; it adds no
 * members.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

@Ref(type = "customs_institution", scheme = RefUpdateScheme.TUS_IBANK)
public class CustomsInstitution extends ContentRef {
}
