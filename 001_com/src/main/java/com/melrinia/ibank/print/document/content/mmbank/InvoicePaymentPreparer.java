/*
 * Prepares payment-invoice template data. It builds a one-line name-and-address string for each of
 * seller, buyer, shipper and receiver, records the goods count, and makes a list of per-good maps
 * with a one-based position number. getPersonInfo chooses the name and address sources and leaves
 * field assembly to combineFieldValue. That method in turn prefixes house, building and flat
 * numbers through addAdditionalDescription.
 */
package com.melrinia.ibank.print.document.content.mmbank;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportContent;
import com.melrinia.ibank.print.document.data.InfExportContentList;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvoicePaymentPreparer implements IUserDataContentPreparer
{

    @Override
    public void prepareContent(IExportService exportService, InfExportDocument inDocument,
            Map<String, Object> freemarkerDataMap)
    {
        for (String person : Arrays.asList("SELLER", "BUYER", "SHIPPER", "RECEIVER"))
        {
            freemarkerDataMap.put(person + "_INFO", getPersonInfo(person, inDocument));
        }

        InfExportContentList goods = inDocument.getList("GOODS");
        int goodsCount = goods.size();
        freemarkerDataMap.put("GOODS_COUNT", goodsCount);
        List<Map<String, Object>> processedGoods = new ArrayList<>();
        for (int i = 0; i < goodsCount; i++)
        {          
            InfExportContent good = goods.get(i);
            Map<String, Object> processedGood = new HashMap<>();
            // GOOD_ID is a one-based string, so the third good in the list gets "3".
            processedGood.put("GOOD_ID", Integer.toString(i + 1));
            processedGood.put("NAME", good.get("NAME"));
            processedGood.put("MEASURE_UNIT_NAME", good.get("MEASURE_UNIT_NAME"));
            processedGood.put("QUANTITY", good.get("QUANTITY"));
            processedGood.put("PRICE", good.get("PRICE"));
            processedGood.put("AMOUNT_WITHOUT_VAT", good.get("AMOUNT_WITHOUT_VAT"));
            
            processedGoods.add(processedGood);
        }
        freemarkerDataMap.put("GOODS", processedGoods);

    }

    /**
     * The name comes from _NAME or, when that is null, from the last, first and middle names
     * joined by spaces. The address comes from the itemized ZIP-to-FLAT fields when _ADDRESS is
     * null, and from COUNTRY_NAME and ADDRESS otherwise. The ", " separator appears only when both
     * parts are non-empty, so a name "Alpha" with no address fields yields just "Alpha".
     */
    private String getPersonInfo(String person, InfExportDocument inDocument)
    {

        String personName = (String) inDocument.get(person + "_NAME");
        if (personName == null)
        {
            personName = combineFieldValue(inDocument, " ", person, "LAST_NAME", "FIRST_NAME", "MIDDLE_NAME");
        }

        String personAddress = (String) inDocument.get(person + "_ADDRESS");

        String[] addressFields;
        if (personAddress == null)
        {
            addressFields = new String[] {
                    "ZIP",
                    "REGION_NAME",
                    "DISTRICT",
                    "CITY",
                    "SETTLEMENT",
                    "STREET",
                    "HOUSE",
                    "BUILDING",
                    "FLAT"
            };
        } else
        {
            addressFields = new String[] {
                    "COUNTRY_NAME",
                    "ADDRESS"
            };
        }
        personAddress = combineFieldValue(inDocument, ", ", person, addressFields);

        return personName + (personName.isEmpty() || personAddress.isEmpty() ? "" : ", ") + personAddress;
    }

    /**
     * Only non-null fields are included, in the order given, so an empty-string field still adds a
     * piece and its separator.
     */
    private String combineFieldValue(InfExportDocument document, String separator, String person,
            String... fieldNames)
    {

        List<String> values = new ArrayList<>();

        for (String fieldName : fieldNames)
        {
            String value = (String) document.get(person + "_" + fieldName);
            if (value != null)
            {
                value = addAdditionalDescription(fieldName, value);
                values.add(value);
            }
        }

        return Util.join(values, separator);
    }

    /**
     * HOUSE, BUILDING and FLAT values get the prefixes д., стр. and кв., and other fields are
     * returned unchanged.
     */
    private String addAdditionalDescription(String fieldName, String value)
    {

        String result;

        switch (fieldName)
        {

        case "HOUSE":
            result = "д. " + value;
            break;
        case "BUILDING":
            result = "стр. " + value;
            break;
        case "FLAT":
            result = "кв. " + value;
            break;
        default:
            result = value;

        }

        return result;

    }
}
