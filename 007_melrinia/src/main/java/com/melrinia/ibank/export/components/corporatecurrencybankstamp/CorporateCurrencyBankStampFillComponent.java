/*
 * Lays out the printed currency bank stamp as a column of centred text lines, each 195 wide,
 * placed at a running y offset. makeStampComponents reads values from fieldValues and appends up
 * to five lines in fixed order: bank name, BIC and account, status with date, owner key info, and
 * signature check result. Each line's height is subtracted from availableHeight, so the lines
 * sized against it get only the space left. stampHeight is the final y plus a bottom margin.
 */
package com.melrinia.ibank.export.components.corporatecurrencybankstamp;

import com.melrinia.ibank.export.StampStatus;
import com.melrinia.ibank.export.components.AbstractCurrencyBankStampFillComponent;
import com.melrinia.ibank.export.PrintTextUtils;

import java.util.ArrayList;
import java.util.Arrays;

import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

public class CorporateCurrencyBankStampFillComponent extends AbstractCurrencyBankStampFillComponent {

    /**
     * Builds a fresh fill component around the same design component; nothing else of the source
     * fill component is carried over.
     */
    public CorporateCurrencyBankStampFillComponent(CorporateCurrencyBankStampFillComponent me) {
        this((CorporateCurrencyBankStampComponent) me.getComponent());
    }

    public CorporateCurrencyBankStampFillComponent(CorporateCurrencyBankStampComponent component) {
        super(component);
    }

    @Override
    protected void makeStampComponents() {
        stampElements = new ArrayList<>();
        JRDefaultStyleProvider defaultStyleProvider = this.fillContext.getDefaultStyleProvider();
        JasperReportsContext jasperReportsContext = this.fillContext.getFiller().getJasperReportsContext();

        // Top margin of 5; with the 5 added at the end, the stamp is 10 taller than the sum of its
        // lines.
        int y = 5;
        int x = 0;
        JRBasePrintText bankNameText = PrintTextUtils.createPrintText(defaultStyleProvider, x, y, 195, 11, HorizontalTextAlignEnum.CENTER, (String) fieldValues.get("BANK_NAME"));
        // The bank name is wrapped against the remaining height, so its final height can differ
        // from 11; y and availableHeight below use that final height.
        PrintTextUtils.wrapText(jasperReportsContext, bankNameText, availableHeight);
        y += bankNameText.getHeight();
        availableHeight -= bankNameText.getHeight();
        stampElements.add(bankNameText);

        String bankBic = (String) fieldValues.get("BANK_BIC");
        String bankBicText = PrintTextUtils.isNullOrEmpty(bankBic) ? "" : "БИК " + bankBic;
        String bankAcc = (String) fieldValues.get("BANK_ACC");
        String bankAccText = PrintTextUtils.isNullOrEmpty(bankAcc) ? "" : "К/с " + bankAcc;
        // The comma is added only when the BIC part is present: BANK_BIC 044525000 with BANK_ACC
        // 30101 gives "БИК 044525000, К/с 30101", a missing BIC gives "К/с 30101", and both
        // missing give "", so no line is added.
        String bicAndAccText = bankBicText + (PrintTextUtils.isNullOrEmpty(bankBicText) ? "" : ", ") + bankAccText;
        if (!PrintTextUtils.isNullOrEmpty(bicAndAccText)) {
            JRBasePrintText bicAccPrintText = PrintTextUtils.createPrintText(defaultStyleProvider, x, y, 195, 11, HorizontalTextAlignEnum.CENTER, bicAndAccText);
            // Fixed single-line height: the text height is set to the box height of 11 without
            // measuring, unlike the bank name and owner key lines.
            bicAccPrintText.setTextHeight(bicAccPrintText.getHeight());
            y += bicAccPrintText.getHeight();
            availableHeight -= bicAccPrintText.getHeight();
            stampElements.add(bicAccPrintText);
        }

        String operDate = (String) fieldValues.get("STAMP_DATE");
        StampStatus status = (StampStatus) fieldValues.get("STAMP_STATUS");
        String customStatus = (String) fieldValues.get("STAMP_CUSTOM_STATUS");
        // A non-empty STAMP_CUSTOM_STATUS overrides the status print name in the date line.
        if (PrintTextUtils.isNullOrEmpty(customStatus)) {
            customStatus = status.getPrintName();
        }
        // The status text is printed only together with a non-empty STAMP_DATE; without a date no
        // status line appears.
        if (PrintTextUtils.isNotEmpty(operDate)) {
            JRBasePrintText operDatePrintText = PrintTextUtils.createPrintText(defaultStyleProvider, x, y, 195, 11, HorizontalTextAlignEnum.CENTER, customStatus + " " + operDate);
            operDatePrintText.setTextHeight(operDatePrintText.getHeight());
            y += operDatePrintText.getHeight();
            availableHeight -= operDatePrintText.getHeight();
            stampElements.add(operDatePrintText);
        }

        String ownerKeyInf = (String) fieldValues.get("OWNER_KEY_INF");
        // Owner key info appears only for the EXECUTED, ACCEPTED or REJECTED statuses, and is
        // sized by adjustTextHeight against the height still available.
        if (Arrays.asList(new StampStatus[]{StampStatus.EXECUTED, StampStatus.ACCEPTED, StampStatus.REJECTED}).contains(status) && !PrintTextUtils.isNullOrEmpty(ownerKeyInf)) {
            JRBasePrintText ownerKeyInfPrintText = PrintTextUtils.createPrintText(defaultStyleProvider, x, y, 195, 11, HorizontalTextAlignEnum.CENTER, ownerKeyInf);
            PrintTextUtils.adjustTextHeight(jasperReportsContext, ownerKeyInfPrintText, availableHeight);
            y += ownerKeyInfPrintText.getHeight();
            availableHeight -= ownerKeyInfPrintText.getHeight();
            stampElements.add(ownerKeyInfPrintText);
        }

        String slaveStatusText = null;
        String checkSignsRes = (String) fieldValues.get("CHECK_SIGNS_RES");
        // The signature line is built only when SIGN_TYPE equals "sign" ignoring case.
        // CHECK_SIGNS_RES must then be "true", "false" or "not_checked"; any other value aborts
        // the fill with IllegalArgumentException.
        if ("sign".equalsIgnoreCase((String) fieldValues.get("SIGN_TYPE"))) {
            switch (checkSignsRes) {
                case "true":
                    // An empty KEY_2 selects the singular wording, a non-empty one the plural.
                    slaveStatusText = PrintTextUtils.isNullOrEmpty((String) fieldValues.get("KEY_2")) ? "ЭП ПОДЛИННА" : "ЭП ПОДЛИННЫ";
                    break;
                case "false":
                    slaveStatusText = "Нарушение подлинности ЭП";
                    break;
                case "not_checked":
                    slaveStatusText = "ЭП НЕ ПРОВЕРЕНА";
                    break;
                default:
                    throw new IllegalArgumentException("Некорректный статус подписи: " + checkSignsRes);
            }
        }

        if (!PrintTextUtils.isNullOrEmpty(slaveStatusText)) {
            JRBasePrintText slaveStatusPrintText = PrintTextUtils.createPrintText(defaultStyleProvider, x, y, 195, 11, HorizontalTextAlignEnum.CENTER, slaveStatusText);
            slaveStatusPrintText.setTextHeight(slaveStatusPrintText.getHeight());
            y += slaveStatusPrintText.getHeight();
            availableHeight -= slaveStatusPrintText.getHeight();
            stampElements.add(slaveStatusPrintText);
        }

        // Example: a bank name of 11, a BIC line and a date line of 11 each, and no further lines
        // give y = 5 + 33 = 38 and stampHeight = 43.
        this.stampHeight = y + 5;
    }
}
