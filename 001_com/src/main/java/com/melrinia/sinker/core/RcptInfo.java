package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Структура, отображающая описание получателя
 */
@Ref(type = "recipient", scheme = RefUpdateScheme.TUS_CLIENT, alias = "recipients")
public class RcptInfo extends ContentRef {

}
