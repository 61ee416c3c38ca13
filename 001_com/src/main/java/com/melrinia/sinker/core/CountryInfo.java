/*
 * Country reference entry with a code, local and Latin names, an ISO code and IBAN country code
 * and length, bound by @Ref to type country under TUS_IBANK. toString prints every field in
 * declaration order inside CountryInfo [...].
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

@Ref(type="country", scheme=RefUpdateScheme.TUS_IBANK)
public class CountryInfo extends PlainRef {

	public String code;
	public String name;
	public String name_latin;
	public String ziso_code;
	public String ibanISOCode;
	public String ibanLength;

	public String toString(){
		StringBuffer info = new StringBuffer("CountryInfo [");
		info.append("code=").append(code);
		info.append(", name=").append(name);
		info.append(", name_latin=").append(name_latin);
		info.append(", ziso_code=").append(ziso_code);
		info.append(", ibanISOCode=").append(ibanISOCode);
		info.append(", ibanLength=").append(ibanLength);
		info.append("]");
		return info.toString();
	}
}
