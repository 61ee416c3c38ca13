/*
 * Content-based reference for type rcpt_control_list_banks under TUS_CLIENT; it adds no members.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

@Ref(type = "rcpt_control_list_banks", scheme = RefUpdateScheme.TUS_CLIENT)
public class RcptControlListBanksInfo extends ContentRef {
}
