/*
 * Turns the design-time stamp component into a bordered printed block for a JasperReports report.
 * evaluate computes every field expression of the component into fieldValues. prepare records the
 * space left and the report locale, then makeStampElements lays out the rows top to bottom and
 * sets stampHeight. fill wraps those rows in a frame of that height. The calls must come in that
 * order, since prepare reads fieldValues and fill reads stampElements and stampHeight.
 * availableHeight is shared between prepare and the layout and shrinks as each row is placed.
 */
package com.melrinia.ibank.print.components.corporatebankstamp;

import com.melrinia.ibank.print.components.ComponentsUtils;
import com.melrinia.ibank.print.components.StampStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRComponentElement;
import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.component.BaseFillComponent;
import net.sf.jasperreports.engine.component.FillPrepareResult;
import net.sf.jasperreports.engine.fill.JRTemplateFrame;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

public class CorporateBankStampFillComponent extends BaseFillComponent
{
    /** Высота строки текстового поля */
    private static final int FIELD_HEIGHT = 11;
    /** Ширина поля */
    private static final int STAMP_WIDTH = 170;

    /**
     * Set by prepare and reduced by each row's height and gap, so every later row is stretched
     * against only the space that remains.
     */
    private int availableHeight;

    /**
     * Design component whose field expressions evaluate reads; the copy constructor shares it.
     */
    private CorporateBankStampComponent component;
    /** Значения полей компонента */
    private Map<String, Object> fieldValues = new HashMap<String, Object>();
    /** Высота, занимаемая компонентом */
    private int stampHeight = 0;
    /** Печать с данными */
    private List<JRPrintElement> stampElements = new ArrayList<JRPrintElement>();
    /** Текущая локаль */
    private Locale locale;

    /**
     * Builds a new fill component over the same design component; evaluated values and layout are
     * not carried over.
     */
    public CorporateBankStampFillComponent(CorporateBankStampFillComponent component)
    {
        this(component.getComponent());
    }

    public CorporateBankStampFillComponent(CorporateBankStampComponent component)
    {
        this.component = component;
    }

    @Override
    //вычисление выражений компонента в печати
    public void evaluate(byte evaluationType) throws JRException
    {
        Map<String, JRExpression> fieldExpressions = component.getFieldExpressions();
        // Each expression is evaluated with the requested evaluation type and stored under its
        // key.
        for (Map.Entry<String, JRExpression> expressionEntry : fieldExpressions.entrySet())
            fieldValues.put(expressionEntry.getKey(), fillContext.evaluate(expressionEntry.getValue(), evaluationType));
    }

    @Override
    //подготовка полей для отображения в печатной форме
    public FillPrepareResult prepare(int availableHeight)
    {
        this.availableHeight = availableHeight;
        // The locale comes from the master filler's parameters, so a stamp inside a subreport uses
        // the top-level report's locale.
        locale = (Locale) fillContext.getFiller().getMasterFiller().getParameterValuesMap().get(JRParameter.REPORT_LOCALE);
        makeStampElements();
        // Reports the laid-out height as the stretch height, with false for overflow.
        return FillPrepareResult.printStretch(stampHeight, false);
    }

    @Override
    //получение заполненной печатной версии
    public JRPrintElement fill()
    {
        JRComponentElement element = fillContext.getComponentElement();

        JRTemplateFrame initialFrame = new JRTemplateFrame(fillContext.getElementOrigin(),
                fillContext.getDefaultStyleProvider());
        // One-unit border on all four sides of the frame.
        ComponentsUtils.addBorder(initialFrame, 1f, 1f, 1f, 1f);
        // deduplicate hands back a shared template equal to this one, so identical stamps can
        // reuse one template object.
        JRTemplateFrame printTemplate = deduplicate(initialFrame); //из-за кэширования
        JRTemplatePrintFrame printFrame = new JRTemplatePrintFrame(printTemplate, fillContext.getPrintElementOriginator());
        // Row coordinates were computed relative to the frame's top-left corner.
        printFrame.addElements(stampElements);

        // X comes from the design element and Y from the current print position. The height comes
        // from prepare, so fill before prepare would give a zero-height frame.
        printFrame.setX(element.getX());
        printFrame.setY(fillContext.getElementPrintY());
        printFrame.setWidth(STAMP_WIDTH);
        printFrame.setHeight(stampHeight);

        return printFrame;
    }

    private void makeStampElements()
    {
        this.stampElements = new ArrayList<JRPrintElement>();
        // Five-unit top margin; the matching bottom margin is added when stampHeight is set.
        int smY = 5;

        JasperReportsContext jasperReportsContext = fillContext.getFiller().getJasperReportsContext();
        JRDefaultStyleProvider dsp = fillContext.getDefaultStyleProvider();
        //печатаем название банка
        String bankName = (String) fieldValues.get("BANK_NAME");
        JRBasePrintText bankNameFrame = ComponentsUtils.makeTextField(dsp, 0, smY, STAMP_WIDTH, FIELD_HEIGHT,
                HorizontalTextAlignEnum.CENTER, bankName);
        // The bank name alone is stretched with word wrapping; the other rows use the plain
        // stretch.
        ComponentsUtils.stretchTextFieldWithTextWrappingInTheWords(jasperReportsContext, bankNameFrame, this.availableHeight);
        smY += bankNameFrame.getHeight();
        // Every row advances the Y position and shrinks availableHeight by the same amount,
        // keeping the two in step.
        this.availableHeight -= bankNameFrame.getHeight();
        stampElements.add(bankNameFrame);

        //печатаем статус
        StampStatus status = (StampStatus) fieldValues.get("STAMP_STATUS");
        String statusMsg = (String) fieldValues.get("STAMP_CUSTOM_STATUS");
        // A non-empty custom status replaces the localized text for the status enum's name.
        if (ComponentsUtils.isEmpty(statusMsg))
            statusMsg = ComponentsUtils.getLocalizedMessage(status.name(), locale);
        JRBasePrintText statusFrame = ComponentsUtils.makeTextField(dsp, 0, smY, STAMP_WIDTH, FIELD_HEIGHT,
                HorizontalTextAlignEnum.CENTER, statusMsg);
        ComponentsUtils.stretchTextField(jasperReportsContext, statusFrame, this.availableHeight);
        smY += statusFrame.getHeight();
        this.availableHeight -= statusFrame.getHeight();
        stampElements.add(statusFrame);

        //Код контрагента
        String operType = (String) fieldValues.get("OPER_TYPE");
        // Any non-empty OPER_TYPE enables the client row whatever the status.
        boolean printBankClient = !ComponentsUtils.isEmpty(operType);
        String bankClient = (String) fieldValues.get("OWNER_KEY_INF");
        // The client row needs a non-empty value and either OPER_TYPE set or a status of EXECUTED,
        // SENT or REJECTED; a one-unit gap follows it.
        if (!ComponentsUtils.isEmpty(bankClient))
           if (printBankClient ||
               Arrays.asList(StampStatus.EXECUTED, StampStatus.SENT, StampStatus.REJECTED).contains(status))
           {
              JRBasePrintText bankClientFrame = ComponentsUtils.makeTextField(dsp, 0, smY, STAMP_WIDTH, FIELD_HEIGHT,
                      HorizontalTextAlignEnum.CENTER, bankClient);
              ComponentsUtils.stretchTextField(jasperReportsContext, bankClientFrame, this.availableHeight);
              smY += bankClientFrame.getHeight() + 1;
              this.availableHeight -= bankClientFrame.getHeight() + 1;
              stampElements.add(bankClientFrame);
           }

        //дата
        String stampDate = (String) fieldValues.get("STAMP_DATE");
        if (ComponentsUtils.notEmpty(stampDate))
        {
            // The date box is narrower and bordered: x 35 plus width 100 leaves 35 on the right of
            // the 170-wide stamp, so it sits centred. A two-unit gap follows it.
            JRBasePrintText stampDateFrame = ComponentsUtils.makeTextField(dsp, 35, smY, 100, FIELD_HEIGHT,
                    HorizontalTextAlignEnum.CENTER, stampDate);
            ComponentsUtils.addBorder(stampDateFrame, 1f, 1f, 1f, 1f);
            ComponentsUtils.stretchTextField(jasperReportsContext, stampDateFrame, this.availableHeight);
            smY += stampDateFrame.getHeight() + 2;
            this.availableHeight -= stampDateFrame.getHeight() + 2;
            stampElements.add(stampDateFrame);
        }

        //БИК
        String bankBic = (String) fieldValues.get("BANK_BIC");
        // The BIC row appears only for a non-empty value, prefixed with the localized bic label.
        String bicMsg = ComponentsUtils.isEmpty(bankBic) ? null : ComponentsUtils.getLocalizedMessage("bic", locale) + bankBic;
        if (bicMsg != null)
        {
            JRBasePrintText bankStampFrame = ComponentsUtils.makeTextField(dsp, 0, smY, STAMP_WIDTH, FIELD_HEIGHT,
                    HorizontalTextAlignEnum.CENTER, bicMsg);
            ComponentsUtils.stretchTextField(jasperReportsContext, bankStampFrame, this.availableHeight);
            smY += bankStampFrame.getHeight();
            this.availableHeight -= bankStampFrame.getHeight();
            stampElements.add(bankStampFrame);
        }

        //счет корсчета
        String bankAcc = (String) fieldValues.get("BANK_ACC");
        // Same rule for the correspondent account, with the corrAcc label.
        String bankAccMsg = ComponentsUtils.isEmpty(bankAcc) ? null : ComponentsUtils.getLocalizedMessage("corrAcc", locale) + bankAcc;
        if (bankAccMsg != null)
        {
            JRBasePrintText bankAccFrame = ComponentsUtils.makeTextField(dsp, 0, smY, STAMP_WIDTH, FIELD_HEIGHT,
                    HorizontalTextAlignEnum.CENTER, bankAccMsg);
            ComponentsUtils.stretchTextField(jasperReportsContext, bankAccFrame, this.availableHeight);
            smY += bankAccFrame.getHeight();
            this.availableHeight -= bankAccFrame.getHeight();
            stampElements.add(bankAccFrame);
        }

        //Статус подписи
        if ((printBankClient && !ComponentsUtils.isEmpty(bankClient))
                || !ComponentsUtils.isEmpty((String) fieldValues.get("KEY_0"))
                || !ComponentsUtils.isEmpty((String) fieldValues.get("KEY_1")))
        {
            String checkResult = (String) fieldValues.get("CHECK_SIGNS_RES");
            String esTextResult;
            // CHECK_SIGNS_RES must be true, false or not_checked; any other value throws
            // IllegalArgumentException and stops the fill. For true the label is esAuthentic when
            // KEY_2 is empty and essAuthentic otherwise.
            switch (checkResult)
            {
                case "true" : esTextResult = ComponentsUtils.isEmpty((String) fieldValues.get("KEY_2"))
                                                ? ComponentsUtils.getLocalizedMessage("esAuthentic", locale)
                                                : ComponentsUtils.getLocalizedMessage("essAuthentic", locale); break;
                case "false" : esTextResult = ComponentsUtils.getLocalizedMessage("esAuthenticationFailed", locale); break;
                case "not_checked" : esTextResult = ComponentsUtils.getLocalizedMessage("esNotChecked", locale); break;
                default : throw new IllegalArgumentException("Некорректный статус подписи: " + checkResult);
            }
            JRBasePrintText esTextResultFrame = ComponentsUtils.makeTextField(dsp, 0, smY, STAMP_WIDTH, FIELD_HEIGHT,
                    HorizontalTextAlignEnum.CENTER, esTextResult);
            ComponentsUtils.stretchTextField(jasperReportsContext, esTextResultFrame, availableHeight);
            smY += esTextResultFrame.getHeight();
            availableHeight -= esTextResultFrame.getHeight();
            stampElements.add(esTextResultFrame);
        }

        // Example with no stretching: start 5, name 16, status 27, no client, date 40, BIC 51,
        // account 62; adding the bottom margin gives stampHeight 67.
        stampHeight = smY + 5;
    }

    /**
     * Read by the copy constructor.
     */
    public CorporateBankStampComponent getComponent()
        {return component;}
}
