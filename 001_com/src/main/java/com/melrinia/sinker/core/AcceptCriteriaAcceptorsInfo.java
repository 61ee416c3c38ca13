package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Field layout for this type is described by the registered meta, not by Java fields.
 */
@Ref(type = "accept_criteria_acceptors", scheme = RefUpdateScheme.TUS_CLIENT) 
public class AcceptCriteriaAcceptorsInfo extends ContentRef {

}
