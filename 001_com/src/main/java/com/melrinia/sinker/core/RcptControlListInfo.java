/*
 * Content-based reference for type rcpt_control_list under TUS_CLIENT; it adds no members.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

@Ref(type = "rcpt_control_list", scheme = RefUpdateScheme.TUS_CLIENT)
public class RcptControlListInfo extends ContentRef {
}
