/*
 * Lays out the printed bank stamp as a column of centered text lines, each 195 wide.
 * makeStampComponents reads the filled fieldValues and appends each line to stampElements at the
 * running y offset. It subtracts each line's height from availableHeight and finally sets
 * stampHeight. The bank name always prints, while the status-with-date, owner key, key ID and
 * signature lines each print only when their condition holds.
 */
package com.melrinia.ibank.export.components.docs138ibankstamp;

import com.melrinia.ibank.export.StampStatus;
import com.melrinia.ibank.export.components.AbstractCurrencyBankStampFillComponent;
import com.melrinia.ibank.export.PrintTextUtils;

import java.util.ArrayList;

import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

public class Docs138iBankStampFillComponent extends AbstractCurrencyBankStampFillComponent {

    /**
     * Builds a new fill component over the same design component as the given one.
     */
    public Docs138iBankStampFillComponent(Docs138iBankStampFillComponent component) {
        this((Docs138iBankStampComponent) component.getComponent());
    }

    public Docs138iBankStampFillComponent(Docs138iBankStampComponent component) {
        super(component);
    }

    @Override
    protected void makeStampComponents() {
        // y starts at 5 as a top margin, and x stays 0 for every line.
        int x = 0, y = 5;
        JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();
        JasperReportsContext reportsContext = fillContext.getFiller().getJasperReportsContext();

        JRBasePrintText bankName = PrintTextUtils.createPrintText(defaultStyleProvider, x, y, 195, 11, HorizontalTextAlignEnum.CENTER, (String) fieldValues.get("BANK_NAME"));
        // The bank name may wrap, so its final height, not the initial 11, advances y.
        PrintTextUtils.wrapText(reportsContext, bankName, availableHeight);
        y += bankName.getHeight();
        availableHeight -= bankName.getHeight();

        stampElements = new ArrayList<>();
        stampElements.add(bankName);

        StampStatus status = (StampStatus) fieldValues.get("STAMP_STATUS");
        String operKey = (String) fieldValues.get("OPER_KEY");
        // A present key turns SENT_TO_BANK into ACCEPTED for printing, and the key line below also
        // uses this promoted status.
        if (PrintTextUtils.isNotEmpty(operKey) && (status == StampStatus.SENT_TO_BANK)) {
            status = StampStatus.ACCEPTED;
        }
        String date138i = (String) fieldValues.get("STAMP_DATE_138i");
        if (PrintTextUtils.isNotEmpty(date138i)) {
            // Only the first 10 characters print, so a 19-character value is cut to 10.
            if (date138i.length() > 10) {
                date138i = date138i.substring(0, 10);
            }
            // The status line appears only when a date exists.
            JRBasePrintText statusAndDate = PrintTextUtils.createPrintText(defaultStyleProvider, x, y, 195, 11, HorizontalTextAlignEnum.CENTER, status.getPrintName() + " " + date138i);
            statusAndDate.setTextHeight(statusAndDate.getHeight());
            y += statusAndDate.getHeight();
            availableHeight -= statusAndDate.getHeight();
            stampElements.add(statusAndDate);
        }

        String ownerKeyInf = (String) fieldValues.get("OWNER_KEY_INF");
        if (PrintTextUtils.isNotEmpty(ownerKeyInf)) {
            JRBasePrintText ownerKey = PrintTextUtils.createPrintText(defaultStyleProvider, x, y, 195, 11, HorizontalTextAlignEnum.CENTER, ownerKeyInf);
            // The height is fitted to the text within what remains of availableHeight.
            PrintTextUtils.adjustTextHeight(reportsContext, ownerKey, availableHeight);
            y += ownerKey.getHeight();
            availableHeight -= ownerKey.getHeight();
            stampElements.add(ownerKey);
        }

        // This uses the status after promotion, so the key prints for any status except REJECTED.
        if (PrintTextUtils.isNotEmpty(operKey) && StampStatus.REJECTED != status) {
            JRBasePrintText operKeyPrint = PrintTextUtils.createPrintText(defaultStyleProvider, x, y, 195, 11, HorizontalTextAlignEnum.CENTER, "ID ключа проверки ЭП: " + operKey);
            y += operKeyPrint.getHeight();
            availableHeight -= operKeyPrint.getHeight();
            stampElements.add(operKeyPrint);
        }

        // The signature line prints only when SIGN_TYPE is "sign" in any letter case.
        if ("sign".equalsIgnoreCase((String) fieldValues.get("SIGN_TYPE"))) {
            String signatureStatus;
            // A result outside the three listed cases throws IllegalArgumentException, and a null
            // result makes the switch itself throw NullPointerException.
            switch ((String) fieldValues.get("CHECK_SIGNS_RES")) {
                case "true": {
                    // The wording is singular when KEY_2 is empty and plural when a second key
                    // exists.
                    signatureStatus = PrintTextUtils.isNullOrEmpty((String) fieldValues.get("KEY_2"))
                            ? "ЭП ПОДЛИННА"
                            : "ЭП ПОДЛИННЫ";
                    break;
                }
                case "false": {
                    signatureStatus = "Нарушение подлинности ЭП";
                    break;
                }
                case "not_checked": {
                    signatureStatus = "ЭП НЕ ПРОВЕРЕНА";
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Некорректный статус подписи: " + fieldValues.get("CHECK_SIGNS_RES"));
                }
            }
            JRBasePrintText signature = PrintTextUtils.createPrintText(defaultStyleProvider, x, y, 195, 11, HorizontalTextAlignEnum.CENTER, signatureStatus);
            signature.setTextHeight(signature.getHeight());
            y += signature.getHeight();
            availableHeight -= signature.getHeight();
            stampElements.add(signature);
        }

        // Adds a 5 bottom margin: a one-line bank name of 11 plus a status line of 11 gives y 27
        // and stampHeight 32.
        stampHeight = y + 5;
    }
}
