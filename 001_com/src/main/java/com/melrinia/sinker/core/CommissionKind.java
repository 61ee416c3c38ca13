package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

@Ref(type="commission_kind", scheme=RefUpdateScheme.TUS_IBANK)
public class CommissionKind extends ContentRef{
}
