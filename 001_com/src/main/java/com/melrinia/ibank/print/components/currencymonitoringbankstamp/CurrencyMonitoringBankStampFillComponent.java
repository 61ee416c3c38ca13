/*
 * Lays out the printed currency monitoring stamp as a column of centred text lines, each 195 wide,
 * built from fieldValues. makeStampComponents walks downwards, placing each line at the running y
 * and then adding its height to y and taking it from availableHeight. Later lines therefore sit
 * below earlier ones, and stretchable lines only get the space still left. Lines whose source
 * value is empty are skipped. The built lines end up in stampElements, and the total height,
 * including margins, in stampHeight.
 */
package com.melrinia.ibank.print.components.currencymonitoringbankstamp;

import com.melrinia.ibank.print.components.AbstractCurrencyBankStampFillComponent;
import com.melrinia.ibank.print.components.ComponentsUtils;
import com.melrinia.ibank.print.components.StampStatus;

import java.util.ArrayList;

import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

/**
 * Компонент штампа банка, ориентированный на печать.
 */
public class CurrencyMonitoringBankStampFillComponent
        extends AbstractCurrencyBankStampFillComponent<CurrencyMonitoringBankStampComponent> {


    /**
     * Rebuilds from the same design component, so no fill-time state such as stampElements is
     * carried over.
     */
    public CurrencyMonitoringBankStampFillComponent(CurrencyMonitoringBankStampFillComponent component) {
        this(component.getComponent());
    }


    public CurrencyMonitoringBankStampFillComponent(CurrencyMonitoringBankStampComponent component) {
        super(component);
    }

    @Override
    public void makeStampComponents() {
        JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();
        JasperReportsContext jasperReportsContext = fillContext.getFiller().getJasperReportsContext();

        // Top margin of 5, matched by the +5 bottom margin added when stampHeight is set.
        int y = 5;

        // Name
        JRBasePrintText bankNameText = ComponentsUtils.makeTextField(defaultStyleProvider, 0, y,
                195, 11, HorizontalTextAlignEnum.CENTER, (String) fieldValues.get("BANK_NAME"));

        // Only the bank name (word-wrapped) and the owner line can grow taller than 11, and each
        // is capped by the height still available.
        ComponentsUtils.stretchTextFieldWithTextWrappingInTheWords(jasperReportsContext,
                bankNameText, availableHeight);

        y += bankNameText.getHeight();
        availableHeight -= bankNameText.getHeight();

        // A fresh list on each call, so calling this again does not duplicate elements.
        stampElements = new ArrayList<>();
        stampElements.add(bankNameText);

        // bic and bank acc
        String bic = (String) fieldValues.get("BANK_BIC");
        String bicLine = ComponentsUtils.isEmpty(bic)
                ? "" : "БИК " + bic;
        String acc = (String) fieldValues.get("BANK_ACC");
        String accLine = ComponentsUtils.isEmpty(acc)
                ? "" : "К/с " + acc;
        // Each part is empty when its source value is empty, so the line below is added only when
        // the joined result is non-empty.
        String bankInfo = ComponentsUtils.join(", ", bicLine, accLine);

        if (!ComponentsUtils.isEmpty(bankInfo)) {
            JRBasePrintText bankAccText = ComponentsUtils.makeTextField(defaultStyleProvider,
                    0, y, 195, 11, HorizontalTextAlignEnum.CENTER, bankInfo);
            // Pins the text height to the 11-unit field height, so this line never stretches.
            bankAccText.setTextHeight(bankAccText.getHeight());
            y += bankAccText.getHeight();
            availableHeight -= bankAccText.getHeight();

            stampElements.add(bankAccText);
        }

        StampStatus status = (StampStatus) fieldValues.get("STAMP_STATUS");
        String operKey = (String) fieldValues.get("OPER_KEY");
        // A stamp still marked SENT_TO_BANK that already carries an operation key is printed as
        // ACCEPTED; this promoted status also decides whether the key line appears below.
        if (ComponentsUtils.notEmpty(operKey) && status == StampStatus.SENT_TO_BANK) {
            status = StampStatus.ACCEPTED;
        }

        String stampDateLabel = (String) fieldValues.get("STAMP_DATE");

        // stamp status and date
        if (ComponentsUtils.notEmpty(stampDateLabel)) {
            // Keeps only the first 10 characters, so a 19-character value is cut to 10 and shorter
            // values print whole; status must be non-null here, since its print name comes first.
            String shortDate = stampDateLabel.length() > 10 ? stampDateLabel.substring(0, 10) : stampDateLabel;
            JRBasePrintText signStatusText = ComponentsUtils.makeTextField(defaultStyleProvider,
                    0, y, 195, 11, HorizontalTextAlignEnum.CENTER,
                    status.getPrintName() + " " + shortDate);
            signStatusText.setTextHeight(signStatusText.getHeight());

            y += signStatusText.getHeight();
            availableHeight -= signStatusText.getHeight();

            stampElements.add(signStatusText);
        }

        // ownerKeyInf
        String ownerKeyInf = (String) fieldValues.get("OWNER_KEY_INF");
        if (ComponentsUtils.notEmpty(ownerKeyInf)) {
            JRBasePrintText ownerText = ComponentsUtils.makeTextField(defaultStyleProvider,
                    0, y, 195, 11, HorizontalTextAlignEnum.CENTER,
                    ownerKeyInf);
            ComponentsUtils.stretchTextField(jasperReportsContext, ownerText, availableHeight);

            y += ownerText.getHeight();
            availableHeight -= ownerText.getHeight();

            stampElements.add(ownerText);
        }

        // ключ операции
        if (ComponentsUtils.notEmpty(operKey) && StampStatus.REJECTED != status) {
            JRBasePrintText operKeyText = ComponentsUtils.makeTextField(defaultStyleProvider,
                    0, y, 195, 11, HorizontalTextAlignEnum.CENTER,
                    "ID ключа проверки ЭП: " + operKey);
            y += operKeyText.getHeight();
            availableHeight -= operKeyText.getHeight();

            stampElements.add(operKeyText);
        }

        // электронная подпись
        if ("sign".equalsIgnoreCase((String) fieldValues.get("SIGN_TYPE"))) {
            String checkSignsResult = (String) fieldValues.get("CHECK_SIGNS_RES");
            String signText;
            // A null CHECK_SIGNS_RES throws NullPointerException from the String switch, and any
            // other unlisted value throws IllegalArgumentException, aborting the fill.
            switch (checkSignsResult) {
                case "true":
                    // Singular or plural wording, chosen by whether a second key is present.
                    boolean isSingleSign = ComponentsUtils.isEmpty((String) fieldValues.get("KEY_2"));
                    signText = isSingleSign ? "ЭП ПОДЛИННА" : "ЭП ПОДЛИННЫ";
                    break;
                case "false":
                    signText = "Нарушение подлинности ЭП";
                    break;
                case "not_checked":
                    signText = "ЭП НЕ ПРОВЕРЕНА";
                    break;
                default:
                    throw new IllegalArgumentException("Некорректный статус подписи: " + checkSignsResult);
            }

            JRBasePrintText signText2 = ComponentsUtils.makeTextField(defaultStyleProvider,
                    0, y, 195, 11, HorizontalTextAlignEnum.CENTER,
                    signText);
            signText2.setTextHeight(signText2.getHeight());

            y += signText2.getHeight();
            availableHeight -= signText2.getHeight();

            stampElements.add(signText2);
        }

        // Adds the bottom margin: with no stretching and three lines, y is 5 + 3 × 11 = 38, so
        // stampHeight is 43.
        stampHeight = y + 5;
    }
}
