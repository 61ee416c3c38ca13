/*
 * Turns an evaluated bank stamp into a bordered printed frame of stacked, centered text lines
 * during report filling. JasperReports calls the methods in order: evaluate computes every field
 * expression of the design component into fieldValues. prepare then lays out the text elements
 * from those values and reports the resulting height. fill wraps the prepared elements in a frame
 * of that height at the element's position. The fields fieldValues, availableHeight, stampHeight
 * and stampElements carry state between those calls, so fill relies on prepare having run first.
 */
package com.melrinia.ibank.export.components.physicalbankstamp;

import com.melrinia.ibank.export.StampStatus;
import com.melrinia.ibank.export.PrintTextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRComponentElement;
import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.component.BaseFillComponent;
import net.sf.jasperreports.engine.component.FillPrepareResult;
import net.sf.jasperreports.engine.fill.JRTemplateFrame;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

public class PhysicalBankStampFillComponent extends BaseFillComponent {
    private PhysicalBankStampComponent component;
    /*Значения полей*/
    private Map<String, Object> fieldValues = new HashMap<String, Object>();
    /* Размеры штампа на экране */
    private int availableHeight;
    /**
     * Total frame height, set at the end of makeStampElements and used both as the stretch height
     * returned by prepare and as the frame height in fill.
     */
    private int stampHeight = 0;

    private static final int FIELD_HEIGHT = 11; //Стандартная высота
    private static final int STAMP_WIDTH = 170; //Ширина блока с печатью
    private List stampElements = new ArrayList(); //Элементы подформы


    /**
     * Shares the design component of the given instance but none of its evaluated values or
     * layout, which start empty here.
     */
    public PhysicalBankStampFillComponent(PhysicalBankStampFillComponent component) {
        this(component.getComponent());
    }

    public PhysicalBankStampFillComponent(PhysicalBankStampComponent component) {
        this.component = component;
    }

    @Override
    public void evaluate(byte evaluation) throws JRException {
        // Keys come from the design component's map, so fieldValues stores results under the same
        // upper-case names that makeStampElements reads. The evaluation byte is passed through
        // unchanged, and a later call overwrites earlier values.
        for (Map.Entry<String, JRExpression> e : (Set<Map.Entry<String, JRExpression>>) component.getFieldExpressions().entrySet()) {
            fieldValues.put(e.getKey(), fillContext.evaluate(e.getValue(), evaluation));
        }
    }

    /*Задаем высоту видимой области при печати*/
    @Override
    public FillPrepareResult prepare(int availableHeight) {
        // Kept in a field because makeStampElements lowers it as lines are placed and passes the
        // remainder to the text wrapping helpers.
        this.availableHeight = availableHeight;
        /* Генерируем элементы подформы для штампов */
        makeStampElements();
        /* По сути переопределение высоты, см. stampHeight для возврата */
        return FillPrepareResult.printStretch(stampHeight, false);
    }

    /**
     * Этот метод генерирует составной элемент
     */
    @Override
    public JRPrintElement fill() {
        JRComponentElement componentElement = fillContext.getComponentElement();
        JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();

        /*Рамка*/
        JRTemplateFrame frame = new JRTemplateFrame(fillContext.getElementOrigin(), defaultStyleProvider);
        /*Задаем стили для рамки*/
        PrintTextUtils.setBoxPenWidths(frame, 1f, 1f, 1f, 1f);

        /*Опционально, но зачем нам дубли стилей*/
        frame = deduplicate(frame);

        // Receives the elements built in prepare; their offsets are relative to this frame, whose
        // position is set below.
        JRTemplatePrintFrame printFrame = new JRTemplatePrintFrame(frame, printElementOriginator);

        printFrame.addElements(this.stampElements);

        /* Теперь задаем размеры печатной рамки */
        printFrame.setX(componentElement.getX());
        // Uses the print position supplied by the fill context rather than a fixed design Y.
        printFrame.setY(fillContext.getElementPrintY());
        // Width is fixed at 170 regardless of the design width, the same width given to the
        // full-width text lines inside.
        printFrame.setWidth(STAMP_WIDTH);
        printFrame.setHeight(stampHeight);

        return printFrame;
    }


    /**
     * Lays out lines from top to bottom, starting 5 below the frame top and adding each element's
     * height to offsetY. Example, if every text keeps height 11 and both optional lines appear: 5
     * + 11 name + 11 status + 11 owner + 13 date (11 plus a 2 gap) + 11 BIC + 11 account + 11
     * conclusion = 84, so stampHeight becomes 89.
     */
    private void makeStampElements() {
        /* Список элементов печати */
        this.stampElements = new ArrayList();
        JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();
        int offsetY = 5;

        int offsetX = 0;
        /* Имя банка */
        JRBasePrintText bankTitle = PrintTextUtils.createPrintText(defaultStyleProvider, offsetX, offsetY,
                STAMP_WIDTH, FIELD_HEIGHT, HorizontalTextAlignEnum.CENTER, (String) fieldValues.get("BANK_NAME"));
        // Wrapping may make the title taller than 11, so offsetY below uses the height measured
        // after wrapping.
        PrintTextUtils.wrapText(fillContext.getFiller().getJasperReportsContext(), bankTitle, availableHeight);
        offsetY += bankTitle.getHeight();
        // Only the title and owner-key lines reduce availableHeight; the status, date, BIC,
        // account and conclusion lines leave it unchanged.
        availableHeight -= bankTitle.getHeight();
        this.stampElements.add(bankTitle);

        /* Вывод статуса по умолчанию банка/ или переопределенного */
        StampStatus stampStatus = (StampStatus) fieldValues.get("STAMP_STATUS");
        String stampCustomStatus = (String) fieldValues.get("STAMP_CUSTOM_STATUS");

        /* Переопределенный статус имеет приоритет над статусом по умолчанию */
        String printStatusText = PrintTextUtils.isNullOrEmpty(stampCustomStatus) && stampStatus != null ? stampStatus.getPrintName() : stampCustomStatus;

        JRBasePrintText bankDescription = PrintTextUtils.createPrintText(defaultStyleProvider, offsetX, offsetY,
                STAMP_WIDTH, FIELD_HEIGHT, HorizontalTextAlignEnum.CENTER, printStatusText);
        offsetY += bankDescription.getHeight();
        this.stampElements.add(bankDescription);

        String ownerKeyInf = (String) fieldValues.get("OWNER_KEY_INF");
        // A null or any other status makes contains return false, so the owner line appears only
        // for EXECUTED or REJECTED with non-empty owner info.
        ArrayList<StampStatus> statuses = new ArrayList<StampStatus>(Arrays.asList(StampStatus.EXECUTED, StampStatus.REJECTED));
        /* Владелец ключа */
        if (statuses.contains(stampStatus) && !PrintTextUtils.isNullOrEmpty(ownerKeyInf)) {
            JRBasePrintText bankSysName = PrintTextUtils.createPrintText(defaultStyleProvider, offsetX, offsetY,
                    STAMP_WIDTH, FIELD_HEIGHT, HorizontalTextAlignEnum.CENTER, ownerKeyInf);
            PrintTextUtils.adjustTextHeight(fillContext.getFiller().getJasperReportsContext(), bankSysName, availableHeight);
            offsetY += bankSysName.getHeight();
            this.availableHeight -= bankSysName.getHeight();
            this.stampElements.add(bankSysName);
        }

        /* Дата создания штампа */
        String stampDate = (String) fieldValues.get("STAMP_DATE");
        if (PrintTextUtils.isNotEmpty(stampDate)) {
            // At x 35 with width 100, the boxed date is centered in the 170-wide stamp with 35 on
            // each side. The extra 2 added to offsetY leaves a gap below its border.
            JRBasePrintText date = PrintTextUtils.createPrintText(defaultStyleProvider, 35, offsetY,
                    100, FIELD_HEIGHT, HorizontalTextAlignEnum.CENTER, stampDate);
            PrintTextUtils.setBoxPenWidths(date, 1f, 1f, 1f, 1f);
            offsetY += date.getHeight() + 2;
            this.stampElements.add(date);
        }

        /* БИК  */
        JRBasePrintText bankBicLabel = PrintTextUtils.createPrintText(defaultStyleProvider, offsetX, offsetY,
                STAMP_WIDTH, FIELD_HEIGHT, HorizontalTextAlignEnum.CENTER, "БИК " + fieldValues.get("BANK_BIC"));
        offsetY += bankBicLabel.getHeight();
        this.stampElements.add(bankBicLabel);

        /* К/С  */
        JRBasePrintText bankCorrAccountLabel = PrintTextUtils.createPrintText(defaultStyleProvider, offsetX, offsetY,
                STAMP_WIDTH, FIELD_HEIGHT, HorizontalTextAlignEnum.CENTER, "К/с " + fieldValues.get("BANK_ACC"));
        offsetY += bankCorrAccountLabel.getHeight();
        this.stampElements.add(bankCorrAccountLabel);

        /* Заключение */
        String signTypeLabel = "sign".equals(fieldValues.get("SIGN_TYPE")) ? "Электронная подпись подлинная" : "Документ заверен электронной подписью";
        JRBasePrintText signType = PrintTextUtils.createPrintText(defaultStyleProvider, offsetX, offsetY,
                STAMP_WIDTH, FIELD_HEIGHT, HorizontalTextAlignEnum.CENTER, signTypeLabel);
        PrintTextUtils.adjustTextHeight(fillContext.getFiller().getJasperReportsContext(), signType, availableHeight);
        offsetY += signType.getHeight();
        this.stampElements.add(signType);

        //Вычисляем общую высоту печатной печати
        this.stampHeight = offsetY + 5;
    }

    public PhysicalBankStampComponent getComponent() {
        return component;
    }

}
