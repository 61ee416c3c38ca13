/*
 * Reads three coded fields from a stored credit application and puts derived values into the
 * caller's map: a boolean under IS_TRUNSH for credit line contracts, and names for the repayment
 * and percent types. The document is converted once and shared by the three helpers. isCreditLine
 * runs first, and an unknown contract type throws before anything is put.
 */
package com.melrinia.sinker.export.content.zenit;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.content.IUserDataContentPreparer;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.RecordConverter;

import java.util.Map;

public class ZenitCreditApplicationContentPreparer implements IUserDataContentPreparer {

    public void prepare(PersistentDocument doc, Map content) {
        DocumentContent document = RecordConverter.buildRecord(doc.getType(), doc.getContent());
        content.put("IS_TRUNSH", isCreditLine(document));
        content.put("REPAYMENT_TYPE", repaymentTypeName(document));
        content.put("PERCENT_TYPE", percentTypeName(document));
    }

    /**
     * The code is matched exactly: "0" gives ON_DATE, "1" gives ON_GRAPHIC, and any other code,
     * such as "2" or " 0", gives OTHER. A null value makes the String switch throw
     * NullPointerException.
     */
    private String repaymentTypeName(DocumentContent document) {
        String repaymentType = document.getValueByName("REPAYMENT_TYPE");
        switch (repaymentType) {
            case "0":
                return "ON_DATE";
            case "1":
                return "ON_GRAPHIC";
            default:
                return "OTHER";
        }
    }

    /**
     * Follows the same pattern as repaymentTypeName: "0" gives ON_PERCENT, "1" gives ON_DEMAND,
     * and anything else gives OTHER.
     */
    private String percentTypeName(DocumentContent document) {
        String percentType = document.getValueByName("PERCENT_TYPE");
        switch (percentType) {
            case "0":
                return "ON_PERCENT";
            case "1":
                return "ON_DEMAND";
            default:
                return "OTHER";
        }
    }

    /**
     * Both credit line wordings, renewable and non-renewable, give true, and the loan wording
     * gives false. The text must match one case exactly, down to spaces and brackets, or the
     * method throws.
     */
    private boolean isCreditLine(DocumentContent document) {
        String contractType = document.getValueByName("CONTRACT_TYPE");
        switch (contractType) {
            case "об открытии кредитной линии (возобновляемая линия)":
            case "об открытии кредитной линии (невозобновляемая линия)":
                return true;
            case "о предоставлении кредита":
                return false;
            default:
                throw new RuntimeException("Неизвестный тип ссуды");
        }
    }
}
