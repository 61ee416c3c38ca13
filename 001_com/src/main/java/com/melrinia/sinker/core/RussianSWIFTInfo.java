/*
 * Holds one record of the russian_swift reference, updated under the TUS_IBANK scheme, adding
 * name, city, account, registration number and status fields to the bic inherited from BIC.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

@Ref(type = "russian_swift", scheme = RefUpdateScheme.TUS_IBANK)
public class RussianSWIFTInfo extends BIC
{
	/**
	 * Наименование
	 */
	public String name;
	/**
	 * Город
	 */
	public String city;
	/**
	 * п/счет
	 */
	public String account;

	@Deprecated
	public String delivery;
	/**
	 * регистрационный номер
	 */
	public String regn;

    @Deprecated
	public int zNpsParticipant;
	public int zState;
	public int zz0FederalTreasury;
	public String zz1ParticipantName;

	/**
	 * Prints bic and the current fields but leaves out the deprecated delivery and
	 * zNpsParticipant.
	 */
	public String toString() {
		return "bic=" + bic + ", name=" + name + ", city=" + city + ", account=" + account + ", regn=" + regn + ", zState=" + zState + ", zz0FederalTreasury=" + zz0FederalTreasury + ", zz1ParticipantName=" + zz1ParticipantName;
	}
}
