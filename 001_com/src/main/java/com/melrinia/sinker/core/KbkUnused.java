/*
 * Content-based reference for type kbk_unused under TUS_IBANK, with no members.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

@Ref(type = "kbk_unused", scheme = RefUpdateScheme.TUS_IBANK)
public class KbkUnused extends ContentRef {
}
