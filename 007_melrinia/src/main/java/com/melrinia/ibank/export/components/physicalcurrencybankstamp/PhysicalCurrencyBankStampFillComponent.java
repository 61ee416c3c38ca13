/*
 * Lays out the physical-currency bank stamp as a column of centered 195-wide text lines. It reads
 * field values evaluated from the component's expressions and stacks lines from the top: bank
 * name, BIC, correspondent account, status with date, owner key info, then a signature note. Each
 * added line moves the running y down and takes its height from availableHeight. The finished
 * lines go into stampElements, and the total stamp height is stored after the last line.
 */
package com.melrinia.ibank.export.components.physicalcurrencybankstamp;

import com.melrinia.ibank.export.StampStatus;
import com.melrinia.ibank.export.components.AbstractCurrencyBankStampFillComponent;
import com.melrinia.ibank.export.PrintTextUtils;

import java.util.Arrays;

import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

public class PhysicalCurrencyBankStampFillComponent extends AbstractCurrencyBankStampFillComponent
{
    public PhysicalCurrencyBankStampFillComponent(PhysicalCurrencyBankStampFillComponent source){
        // Builds a new fill component from the same design component, so no fill-time state from
        // the source is carried over.
        this((PhysicalCurrencyBankStampComponent) source.getComponent());
    }

    public PhysicalCurrencyBankStampFillComponent(PhysicalCurrencyBankStampComponent bankStamp){
        super(bankStamp);
    }

    @Override
    protected void makeStampComponents() {
        // The first line starts 5 units below the top, and the same 5 units are added again as
        // bottom padding when the height is set.
        int x = 0;
        int y = 5;

        JRDefaultStyleProvider nbds = fillContext.getDefaultStyleProvider();
        JRBasePrintText printBankName = PrintTextUtils.createPrintText(nbds, x, y, 195, 11,
                HorizontalTextAlignEnum.CENTER, (String) fieldValues.get("BANK_NAME"));
        // Only the bank name and the owner key info are wrapped, so only these two lines can grow
        // past 11 when their text is long; the other lines keep the height given at creation.
        PrintTextUtils.wrapText(fillContext.getFiller().getJasperReportsContext(), printBankName, availableHeight);
        y += printBankName.getHeight();
        availableHeight -= printBankName.getHeight();
        stampElements.add(printBankName);

        String bankBic = (String) fieldValues.get("BANK_BIC");
        String bankAcc = (String) fieldValues.get("BANK_ACC");
        // The BIC and account lines are each skipped when their value is null or empty, and the
        // lines below them move up.
        if (!PrintTextUtils.isNullOrEmpty(bankBic)) {
            JRBasePrintText printBankBic = PrintTextUtils.createPrintText(nbds, x, y, 195, 11,
                    HorizontalTextAlignEnum.CENTER, "БИК " + bankBic);
            y += printBankBic.getHeight();
            availableHeight -= printBankBic.getHeight();
            stampElements.add(printBankBic);
        }

        if (!PrintTextUtils.isNullOrEmpty(bankAcc)) {
            JRBasePrintText printBankAcc = PrintTextUtils.createPrintText(nbds, x, y, 195, 11,
                    HorizontalTextAlignEnum.CENTER, "К/с " + bankAcc);
            y += printBankAcc.getHeight();
            availableHeight -= printBankAcc.getHeight();
            stampElements.add(printBankAcc);
        }

        String stampDate = (String) fieldValues.get("STAMP_DATE");
        StampStatus stampStatus = (StampStatus) fieldValues.get("STAMP_STATUS");
        String customStatus = (String) fieldValues.get("STAMP_CUSTOM_STATUS");
        // Falls back to the status's print name when a status is set.
        if (PrintTextUtils.isNullOrEmpty(customStatus) && stampStatus != null)
            customStatus = stampStatus.getPrintName();
        // The status line needs only a date; its text is the custom status, or the status's print
        // name, followed by the date.
        if (PrintTextUtils.isNotEmpty(stampDate)) {
            JRBasePrintText printStatus = PrintTextUtils.createPrintText(nbds, x, y, 195, 11,
                    HorizontalTextAlignEnum.CENTER, customStatus + " " + stampDate);
            y += printStatus.getHeight();
            availableHeight -= printStatus.getHeight();
            stampElements.add(printStatus);
        }

        String ownerKeyInf = (String) fieldValues.get("OWNER_KEY_INF");
        // Owner key info appears only for the executed, accepted and rejected statuses, and only
        // when the text is non-empty.
        if (Arrays.asList(StampStatus.EXECUTED,StampStatus.ACCEPTED,StampStatus.REJECTED).contains(stampStatus)
                && !PrintTextUtils.isNullOrEmpty(ownerKeyInf)) {
            JRBasePrintText printOwnerKeyInf = PrintTextUtils.createPrintText(nbds, x, y, 195, 11,
                    HorizontalTextAlignEnum.CENTER, ownerKeyInf);
            PrintTextUtils.wrapText(fillContext.getFiller().getJasperReportsContext(), printOwnerKeyInf, availableHeight);
            y += printOwnerKeyInf.getHeight();
            availableHeight -= printOwnerKeyInf.getHeight();
            stampElements.add(printOwnerKeyInf);
        }

        String signInfo = "Документ заверен электронной подписью";
        // Calling equalsIgnoreCase on the literal leaves a null SIGN_TYPE on the default text.
        // When the type is "sign", a non-empty KEY_2 selects the plural wording for two
        // signatures.
        if ("sign".equalsIgnoreCase((String) fieldValues.get("SIGN_TYPE"))){
            signInfo = PrintTextUtils.isNullOrEmpty((String) fieldValues.get("KEY_2")) ? "Электронная подпись подлинная"
                    : "Электронные подписи подлинные";
        }
        JRBasePrintText printSignInfo = PrintTextUtils.createPrintText(nbds, x, y, 195, 11,
                HorizontalTextAlignEnum.CENTER, signInfo);
        y += printSignInfo.getHeight();
        availableHeight -= printSignInfo.getHeight();
        stampElements.add(printSignInfo);

        // Example: if no line wraps and all five optional lines are present, y ends at 5 + 5 × 11
        // = 60, so stampHeight is 65.
        stampHeight = y + 5;
    }
}
