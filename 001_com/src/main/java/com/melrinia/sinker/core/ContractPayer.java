/*
 * Reference linking a payer to a contract by ids, with the payer text and a version, bound by @Ref
 * to type contract_id under TUS_IBANK.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

@Ref(type="contract_id", scheme=RefUpdateScheme.TUS_IBANK)
public class ContractPayer extends PlainRef {
	public long id;
	public long payerId;
	public long contractId;
	public String payer;
	public int version;
}
