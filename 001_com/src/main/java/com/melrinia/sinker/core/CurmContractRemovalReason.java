/*
 * Reference entry with no members of its own, bound by @Ref to type curm_contract_removal_ref
 * under TUS_IBANK.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

@Ref(type="curm_contract_removal_ref", scheme=RefUpdateScheme.TUS_IBANK)
public class CurmContractRemovalReason extends ContentRef{
}
