/*
 * Builds report fields for a person by taking the superclass map and adding three derived entries:
 * a Latin full name, a resident status word and a formatted factual address. getFieldNames
 * supplies the list of plain field names.
 */
package com.melrinia.ui;

import com.melrinia.document.DocumentContent;

import java.util.Map;

public class PersonReportParams extends AbstractDocumentFieldsBuilder {
    @Override
    public Map buildFields(DocumentContent docContent) {
        Map result = super.buildFields(docContent);

        {
            String firstName = docContent.getValueByName("FIRST_NAME_LATIN");
            String lastName = docContent.getValueByName("LAST_NAME_LATIN");
            // The trim removes the joining space when either name part comes back empty, so a
            // first name "Anna" with no last name gives "Anna".
            result.put("NAME_LATIN", (StringUtils.nullToEmpty(firstName) + " " + StringUtils.nullToEmpty(lastName)).trim());
        }
        {
            String isResident = docContent.getValueByName("IS_RESIDENT");
            // Only exactly "1" means resident. Null, "0" or any other value yields "нерезидент",
            // and put replaces any IS_RESIDENT entry already in the map.
            String value = "1".equals(isResident) ? "резидент" : "нерезидент";
            result.put("IS_RESIDENT", value);
        }
        {
            String addr = AddressFormatter.format("FACT_", docContent);
            result.put("FACT_ADDRESS", addr);
        }

        return result;
    }

    @Override
    protected String[] getFieldNames() {
        return new String[] {
                "NUM_DOC",
                "IDCARD_ISSUER",
                "IDCARD_ISSUE_DATE",
                "CARD_TYPE",
                "CARD_CURRENCY",
                "BIRTHDATE",
                "MOBILE_PHONE",
        };
    }
}
