/*
 * Lays out the lines of a bank stamp for a currency document as centered text fields 195 wide,
 * stacked from top to bottom. makeStampComponents reads values from fieldValues, builds each line
 * with ComponentsUtils and appends it to stampElements. After each line it moves the running y
 * offset down by that line's height and takes the same amount off availableHeight. The BIC,
 * account, status date and key owner lines appear only when their data is present. The final
 * stampHeight adds a 5-unit bottom margin below the last line.
 */
package com.melrinia.ibank.print.components.physicalcurrencybankstamp;

import com.melrinia.ibank.print.components.AbstractCurrencyBankStampFillComponent;
import com.melrinia.ibank.print.components.ComponentsUtils;
import com.melrinia.ibank.print.components.StampStatus;

import java.util.Arrays;

import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

/**
 * Акт заполнения компонента <code>PhysicalCurrencyBankStamp</code> данными.
 */
public class PhysicalCurrencyBankStampFillComponent extends AbstractCurrencyBankStampFillComponent<PhysicalCurrencyBankStampComponent> {


    /**
     * Only the described component is taken from the given instance; the new fill component is
     * built over that same component.
     */
    public PhysicalCurrencyBankStampFillComponent(PhysicalCurrencyBankStampFillComponent testCurrencyBankStampFillComponent) {
        this(testCurrencyBankStampFillComponent.getComponent());
    }

    public PhysicalCurrencyBankStampFillComponent(PhysicalCurrencyBankStampComponent component) {
        super(component);
    }

    @Override
    public void makeStampComponents() {
        JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();
//            Наименование банка
        JRBasePrintText bankNameText = ComponentsUtils.makeTextField(defaultStyleProvider,
                0, 5,
                195,
                11, HorizontalTextAlignEnum.CENTER,
                (String) fieldValues.get("BANK_NAME"));
        // The bank name may be long, so it is one of two lines here stretched to wrap by words
        // within the remaining availableHeight; its final height then fixes where the next line
        // starts.
        ComponentsUtils.stretchTextFieldWithTextWrappingInTheWords(
                fillContext.getFiller().getJasperReportsContext(),
                bankNameText, availableHeight);
        // Content starts 5 units from the top, so y is 5 plus the bank name height; for example, a
        // name stretched to 22 puts the next line at y = 27.
        int y = 5 + bankNameText.getHeight();
        availableHeight -= bankNameText.getHeight();
        stampElements.add(bankNameText);
        String bankBic = (String) fieldValues.get("BANK_BIC");
        String bankAcc = (String) fieldValues.get("BANK_ACC");
//            БИК Банка
        if (!ComponentsUtils.isEmpty(bankBic)) {
            JRBasePrintText bankBicText = ComponentsUtils.makeTextField(defaultStyleProvider,
                    0, y, 195,
                    11, HorizontalTextAlignEnum.CENTER, "БИК " + bankBic);
            y += bankBicText.getHeight();
            availableHeight -= bankBicText.getHeight();
            stampElements.add(bankBicText);
        }
//            К/с Банка
        if (!ComponentsUtils.isEmpty(bankAcc)) {
            JRBasePrintText bankAccText = ComponentsUtils.makeTextField(defaultStyleProvider,
                    0, y, 195,
                    11, HorizontalTextAlignEnum.CENTER, "К/с " + bankAcc);
            y += bankAccText.getHeight();
            availableHeight-=bankAccText.getHeight();
            stampElements.add(bankAccText);
        }
        //            Дата и Статус
        String stampDate = (String) fieldValues.get("STAMP_DATE");
        // STAMP_STATUS may be null; then only a custom status gives the status name.
        StampStatus status = (StampStatus) fieldValues.get("STAMP_STATUS");
        String statusName = (String) fieldValues.get("STAMP_CUSTOM_STATUS");
        // A non-empty custom status takes priority; the status print name is used only when the
        // custom status is empty and a status was supplied.
        if (ComponentsUtils.isEmpty(statusName) && status != null) {
            statusName = status.getPrintName();
        }
        // The status line is drawn only when a date is present, and it joins the status name and
        // the date with one space.
        if (ComponentsUtils.notEmpty(stampDate)) {
            JRBasePrintText statusDateText = ComponentsUtils.makeTextField(defaultStyleProvider,
                    0, y, 195,
                    11, HorizontalTextAlignEnum.CENTER, statusName + " " + stampDate);
            y += statusDateText.getHeight();
            availableHeight -= statusDateText.getHeight();
            stampElements.add(statusDateText);
        }
//            Владелец ключа Банка
        String ownerKeyInf = (String) fieldValues.get("OWNER_KEY_INF");
        // The key owner line needs a status of EXECUTED, ACCEPTED or REJECTED, and a null status
        // matches none of them. The line is also skipped when ownerKeyInf is empty.
        if (Arrays.asList(StampStatus.EXECUTED, StampStatus.ACCEPTED,StampStatus.REJECTED).contains(status) && !ComponentsUtils.isEmpty(ownerKeyInf)) {
            JRBasePrintText ownerKeyText = ComponentsUtils.makeTextField(defaultStyleProvider,
                    0, y, 195,
                    11, HorizontalTextAlignEnum.CENTER, ownerKeyInf);
            ComponentsUtils.stretchTextFieldWithTextWrappingInTheWords(
                    fillContext.getFiller().getJasperReportsContext(),
                    ownerKeyText, availableHeight);
            y += ownerKeyText.getHeight();
            availableHeight -= ownerKeyText.getHeight();
            stampElements.add(ownerKeyText);
        }
        //            Информация о подписях
        String signatureText = "Документ заверен электронной подписью";
        // The default wording is kept unless SIGN_TYPE equals "sign" ignoring case. In that case
        // the singular phrase is used when KEY_2 is empty and the plural phrase when a second key
        // is present.
        if ("sign".equalsIgnoreCase((String) fieldValues.get("SIGN_TYPE"))) {
            signatureText = ComponentsUtils.isEmpty((String) fieldValues.get("KEY_2")) ?
                    "Электронная подпись подлинная" : "Электронные подписи подлинные";
        }
        // The signature line is added in every case, so the stamp always ends with it.
        JRBasePrintText statusDateText = ComponentsUtils.makeTextField(defaultStyleProvider,
                0, y, 195,
                11, HorizontalTextAlignEnum.CENTER, signatureText);
        y += statusDateText.getHeight();
        availableHeight -= statusDateText.getHeight();
        stampElements.add(statusDateText);
        stampHeight = y + 5;
    }
}
