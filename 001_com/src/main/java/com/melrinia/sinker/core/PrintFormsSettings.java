/*
 * Content-based reference for type print_forms_settings under TUS_IBANK; it adds no members.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

@Ref(type = "print_forms_settings", scheme = RefUpdateScheme.TUS_IBANK)
public class PrintFormsSettings extends ContentRef {
}
