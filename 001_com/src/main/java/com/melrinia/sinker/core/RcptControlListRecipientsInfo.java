/*
 * Content-based reference for type rcpt_control_list_recipients under TUS_CLIENT; it adds no
 * members at all.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

@Ref(type = "rcpt_control_list_recipients", scheme = RefUpdateScheme.TUS_CLIENT)
public class RcptControlListRecipientsInfo extends ContentRef {
}
