/*
 * Lays out the rows of the currency stamp, each 195 wide, top to bottom: bank name, a combined BIC
 * and account line, status with date, client code, signature check result and execution type. It
 * works on state inherited from its base class. fieldValues supplies the evaluated values, and
 * availableHeight shrinks as rows are placed. stampElements receives the rows, and stampHeight
 * gets the total height with a five-unit margin above and below. Only the name, client and
 * execution-type rows are stretched to fit their text; the others stay one field high.
 */
package com.melrinia.ibank.print.components.corporatecurrencybankstamp;

import com.melrinia.ibank.print.components.AbstractCurrencyBankStampFillComponent;
import com.melrinia.ibank.print.components.ComponentsUtils;
import com.melrinia.ibank.print.components.StampStatus;

import java.util.ArrayList;
import java.util.Arrays;

import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

public class CorporateCurrencyBankStampFillComponent
        extends AbstractCurrencyBankStampFillComponent<CorporateCurrencyBankStampComponent>
{
    /**
     * Builds a new fill component over the same design component.
     */
    public CorporateCurrencyBankStampFillComponent(CorporateCurrencyBankStampFillComponent stamp)
        {this(stamp.getComponent());}

    public CorporateCurrencyBankStampFillComponent(CorporateCurrencyBankStampComponent stamp)
        {super(stamp);}

    @Override
    public void makeStampComponents()
    {
        // A fresh list per call keeps a repeated layout from duplicating rows.
        stampElements = new ArrayList<JRPrintElement>();
        JRDefaultStyleProvider dsp = fillContext.getDefaultStyleProvider();
        JasperReportsContext jasperReportsContext = fillContext.getFiller().getJasperReportsContext();

        int smY = 5;

        //название банка
        String bankName = (String) fieldValues.get("BANK_NAME");
        JRBasePrintText bankNameFrame = ComponentsUtils.makeTextField(dsp, 0, smY,
                195, 11, HorizontalTextAlignEnum.CENTER,
                bankName);
        // Only the bank name wraps at word boundaries when stretched.
        ComponentsUtils.stretchTextFieldWithTextWrappingInTheWords(jasperReportsContext, bankNameFrame, availableHeight);
        smY += bankNameFrame.getHeight();
        availableHeight -= bankNameFrame.getHeight();
        stampElements.add(bankNameFrame);

        //бик и счет банка
        String bankBic = (String) fieldValues.get("BANK_BIC");
        // A missing BIC or account becomes an empty part rather than a labelled one; the row is
        // skipped when the joined text is empty.
        String bicMessage = ComponentsUtils.isEmpty(bankBic) ? "" : ComponentsUtils.getLocalizedMessage("bic", locale) + bankBic;
        String bankAcc = (String) fieldValues.get("BANK_ACC");
        String accMessage = ComponentsUtils.isEmpty(bankAcc) ? "" : ComponentsUtils.getLocalizedMessage("corrAcc", locale) + bankAcc;
        String bicAccMsg = ComponentsUtils.join(", ", bicMessage, accMessage);
        if (!ComponentsUtils.isEmpty(bicAccMsg))
        {
            JRBasePrintText stampBicFrame = ComponentsUtils.makeTextField(dsp, 0, smY, 195,
                    11, HorizontalTextAlignEnum.CENTER, bicAccMsg);
            // The text height is set to the row's own 11 units instead of being measured, so the
            // row keeps that height whatever the text length.
            stampBicFrame.setTextHeight(stampBicFrame.getHeight());
            smY += stampBicFrame.getHeight();
            availableHeight -= stampBicFrame.getHeight();
            stampElements.add(stampBicFrame);
        }

        String stampDate = (String) fieldValues.get("STAMP_DATE");
        StampStatus status = (StampStatus) fieldValues.get("STAMP_STATUS");
        String statusMsg = (String) fieldValues.get("STAMP_CUSTOM_STATUS");
        if (ComponentsUtils.isEmpty(statusMsg))
            statusMsg = ComponentsUtils.getLocalizedMessage(status.name(), locale);
        JRBasePrintText statusFrame = ComponentsUtils.makeTextField(dsp, 0, smY, 195,
                11, HorizontalTextAlignEnum.CENTER, ComponentsUtils.join(" ", statusMsg, stampDate));
        statusFrame.setTextHeight(statusFrame.getHeight());
        smY += statusFrame.getHeight();
        availableHeight -= statusFrame.getHeight();
        stampElements.add(statusFrame);

        //Код контрагента
        String bankClient = (String) fieldValues.get("OWNER_KEY_INF");
        // The client row needs a status of EXECUTED, ACCEPTED or REJECTED and a non-empty value.
        if (Arrays.asList(StampStatus.EXECUTED, StampStatus.ACCEPTED, StampStatus.REJECTED).contains(status)
                && !ComponentsUtils.isEmpty(bankClient))
        {
            JRBasePrintText bankClientFrame = ComponentsUtils.makeTextField(dsp, 0, smY, 195,
                    11, HorizontalTextAlignEnum.CENTER, bankClient);
            ComponentsUtils.stretchTextField(jasperReportsContext, bankClientFrame, availableHeight);
            smY += bankClientFrame.getHeight();
            availableHeight -= bankClientFrame.getHeight();
            stampElements.add(bankClientFrame);
        }

        //статус подписи
        String esTextResult = null;
        String checkResult = (String) fieldValues.get("CHECK_SIGNS_RES");
        String signType = (String) fieldValues.get("SIGN_TYPE");
        if ("sign".equalsIgnoreCase(signType))
            switch (checkResult)
            {
                case "true" : esTextResult = ComponentsUtils.isEmpty((String) fieldValues.get("KEY_2"))
                                                ? ComponentsUtils.getLocalizedMessage("esAuthentic", locale)
                                                : ComponentsUtils.getLocalizedMessage("essAuthentic", locale); break;
                case "false" : esTextResult = ComponentsUtils.getLocalizedMessage("esAuthenticationFailed", locale); break;
                case "not_checked" : esTextResult = ComponentsUtils.getLocalizedMessage("esNotChecked", locale); break;
                default : throw new IllegalArgumentException("Некорректный статус подписи: " + checkResult);
            }
        if (!ComponentsUtils.isEmpty(esTextResult))
        {
            JRBasePrintText esTextResultFrame = ComponentsUtils.makeTextField(dsp, 0, smY, 195,
                    11, HorizontalTextAlignEnum.CENTER, esTextResult);
            esTextResultFrame.setTextHeight(esTextResultFrame.getHeight());
            smY += esTextResultFrame.getHeight();
            availableHeight -= esTextResultFrame.getHeight();
            stampElements.add(esTextResultFrame);
        }

        //тип выполнения ВК
        String executionType = (String) fieldValues.get("EXECUTION_TYPE");
        // The execution type is printed as is, and only when non-empty.
        if (ComponentsUtils.notEmpty(executionType))
        {
            JRBasePrintText stampCurrencyControlFrame = ComponentsUtils.makeTextField(dsp, 0, smY,
                    195, 11, HorizontalTextAlignEnum.CENTER,
                    executionType);
            ComponentsUtils.stretchTextField(jasperReportsContext, stampCurrencyControlFrame, availableHeight);
            smY += stampCurrencyControlFrame.getHeight();
            availableHeight -= stampCurrencyControlFrame.getHeight();
            stampElements.add(stampCurrencyControlFrame);
        }

        stampHeight = smY + 5;
    }
}
