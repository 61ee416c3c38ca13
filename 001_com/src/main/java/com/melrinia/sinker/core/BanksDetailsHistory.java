package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Fields come from the meta registered under this type name.
 */
@Ref(type = "banks_details_history", scheme = RefUpdateScheme.TUS_IBANK) 
public class BanksDetailsHistory extends ContentRef {

}
