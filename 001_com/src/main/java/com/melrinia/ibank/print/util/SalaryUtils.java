/*
 * Builds a single address string from the prefixed fields of an export record, in a fixed order
 * from postal index to flat number.
 */
package com.melrinia.ibank.print.util;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.data.InfExportContent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SalaryUtils {

	private static final Map<String, String> ADDRESS_PARTS;

	static {
		// The LinkedHashMap keeps insertion order, which sets the output order; each value is a
		// label put before the field value, and null means the bare value.
		ADDRESS_PARTS = new LinkedHashMap<>();
		ADDRESS_PARTS.put("POSTAL_INDEX", null);
		ADDRESS_PARTS.put("COUNTRY", null);
		ADDRESS_PARTS.put("REGION", null);
		ADDRESS_PARTS.put("DISTRICT", null);
		ADDRESS_PARTS.put("CITY", null);
		ADDRESS_PARTS.put("SETTLEMENT", null);
		ADDRESS_PARTS.put("STREET", null);
		ADDRESS_PARTS.put("HOUSE_NUM", "д.");
		ADDRESS_PARTS.put("BUILDING", "корп./стр.");
		ADDRESS_PARTS.put("FLAT_NUM", "кв.");
	}

	private SalaryUtils() {}

	public static String makeAddressString(String prefix, InfExportContent data) {
		List<String> addressParts = new ArrayList<>();
		for (Map.Entry<String, String> part : ADDRESS_PARTS.entrySet()) {
			String value = data.getValueByName(prefix + part.getKey());
			// Absent fields are skipped; with CITY "Moscow", HOUSE_NUM "5" and FLAT_NUM "12" the
			// parts become "Moscow", "д. 5", "кв. 12", joined with ", ".
			if (value != null) {
				addressParts.add(
						part.getValue() == null
								? value
								: part.getValue() + " " + value
				);
			}
		}
		return Util.join(addressParts, ", ");
	}
}
