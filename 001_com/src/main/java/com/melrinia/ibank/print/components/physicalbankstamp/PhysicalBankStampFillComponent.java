/*
 * Lays out the bank stamp at report fill time as a bordered frame of centred text lines.
 * `evaluate` turns the design component's expressions into `fieldValues`. `prepare` then builds
 * the text elements top to bottom, measuring the height as it goes, and reports that height.
 * `fill` wraps the prepared elements in a frame at the element's position. `fill` uses
 * `stampElements` and `stampHeight` from the last `prepare`, so `evaluate` and `prepare` must come
 * first.
 */
package com.melrinia.ibank.print.components.physicalbankstamp;

import com.melrinia.ibank.print.components.ComponentsUtils;
import com.melrinia.ibank.print.components.StampStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

	/**
	 * Starting height of each text line. Stretched fields may grow beyond it.
	 */
	private static final int FIELD_HEIGHT = 11;
	/**
	 * Fixed frame width; the full-width lines use all of it.
	 */
	private static final int STAMP_WIDTH = 170;

	private PhysicalBankStampComponent component;

	private Map<String, Object> fieldValues = new HashMap<String, Object>();
	private int stampHeight = 0;
	private List<JRPrintElement> stampElements = new ArrayList<JRPrintElement>();

	/**
	 * Height budget passed to stretching. `makeStampElements` reduces it only after the fields it
	 * stretches: name, owner key info and sign type.
	 */
	private int availableHeight;

	/**
	 * Shares the same design component. Evaluated values and layout are not copied and start
	 * empty.
	 */
	public PhysicalBankStampFillComponent(PhysicalBankStampFillComponent component) {
		this(component.getComponent());
	}

	public PhysicalBankStampFillComponent(PhysicalBankStampComponent component) {
		this.component = component;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void evaluate(byte evaluation) throws JRException {
		// Each entry is evaluated at the requested evaluation time and stored by its key,
		// replacing any value from an earlier evaluation.
		for (Map.Entry entry : component.getFieldExpressions().entrySet()) {
			fieldValues.put((String) entry.getKey(),
					fillContext.evaluate((JRExpression) entry.getValue(), evaluation));
		}
	}

	@Override
	public FillPrepareResult prepare(int availableHeight) {
		// The budget is reset here on each call, because `makeStampElements` consumes it.
		this.availableHeight = availableHeight;
		makeStampElements();
		//нельзя разбивать штамп
		return FillPrepareResult.printStretch(stampHeight, false);
	}

	@Override
	public JRPrintElement fill() {
		JRComponentElement componentElement = fillContext.getComponentElement();
		JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();

		// The frame gets a border on all four sides. It goes through `deduplicate` so identical
		// frame templates can be shared.
		JRTemplateFrame frame = new JRTemplateFrame(fillContext.getElementOrigin(), defaultStyleProvider);
		ComponentsUtils.addBorder(frame, 1.0F, 1.0F, 1.0F, 1.0F);
		frame = deduplicate(frame);

		JRTemplatePrintFrame templatePrintFrame = new JRTemplatePrintFrame(frame, printElementOriginator);
		templatePrintFrame.addElements(stampElements);

		templatePrintFrame.setX(componentElement.getX());
		templatePrintFrame.setY(fillContext.getElementPrintY());
		templatePrintFrame.setWidth(STAMP_WIDTH);
		templatePrintFrame.setHeight(stampHeight);

		return templatePrintFrame;
	}

	/**
	 * Rebuilds the element list from scratch and stacks lines from a top margin of 5. If every
	 * line keeps a height of 11 and owner key info is omitted, the height adds up to
	 * 5+11+11+(11+2)+11+11+11 = 73, and `stampHeight` becomes 78.
	 */
	private void makeStampElements() {
		stampElements = new ArrayList<JRPrintElement>();

		JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();

		int y = 5;

		JRBasePrintText bankNameText = ComponentsUtils.makeTextField(defaultStyleProvider,
				0, y, STAMP_WIDTH, FIELD_HEIGHT, HorizontalTextAlignEnum.CENTER,
				(String) fieldValues.get("BANK_NAME"));

		ComponentsUtils.stretchTextFieldWithTextWrappingInTheWords(
				fillContext.getFiller().getJasperReportsContext(), bankNameText, availableHeight);
		y += bankNameText.getHeight();
		availableHeight -= bankNameText.getHeight();
		stampElements.add(bankNameText);

		// The status expression must evaluate to a `StampStatus`, or this cast fails.
		StampStatus status = (StampStatus) fieldValues.get("STAMP_STATUS");
		String statusStr = (String) fieldValues.get("STAMP_CUSTOM_STATUS");

		// A non-empty custom status wins. Otherwise the enum's print name is used, and with
		// neither the line still takes its place holding the empty or null text.
		if (ComponentsUtils.isEmpty(statusStr) && status != null) {
			statusStr = status.getPrintName();
		}

		JRBasePrintText statusText = ComponentsUtils.makeTextField(defaultStyleProvider,
				0, y, STAMP_WIDTH, FIELD_HEIGHT, HorizontalTextAlignEnum.CENTER, statusStr);
		y += statusText.getHeight();
		stampElements.add(statusText);

		String ownerKeyInf = (String) fieldValues.get("OWNER_KEY_INF");
		// Owner key info is shown only for executed or rejected stamps and only when it is
		// non-empty.
		if (Arrays.asList(StampStatus.EXECUTED, StampStatus.REJECTED).contains(status)
				&& !ComponentsUtils.isEmpty(ownerKeyInf)) {

			JRBasePrintText ownerKeyInfText = ComponentsUtils.makeTextField(defaultStyleProvider,
					0, y, STAMP_WIDTH, FIELD_HEIGHT, HorizontalTextAlignEnum.CENTER, ownerKeyInf);
			ComponentsUtils.stretchTextField(
					fillContext.getFiller().getJasperReportsContext(), ownerKeyInfText, availableHeight);
			y += ownerKeyInfText.getHeight();
			availableHeight -= ownerKeyInfText.getHeight();
			stampElements.add(ownerKeyInfText);
		}

		String stampDate = (String) fieldValues.get("STAMP_DATE");

		if (ComponentsUtils.notEmpty(stampDate)) {
			// The date box is 100 wide at x 35, which centres it in the 170 width (35+100+35). The
			// extra 2 after it spaces the bordered box from the next line.
			JRBasePrintText stampDateText = ComponentsUtils.makeTextField(defaultStyleProvider,
					35, y, 100, FIELD_HEIGHT, HorizontalTextAlignEnum.CENTER, stampDate);
			ComponentsUtils.addBorder(stampDateText, 1.0F, 1.0F, 1.0F, 1.0F);
			y += stampDateText.getHeight() + 2;
			stampElements.add(stampDateText);
		}

		// String concatenation turns a null BIC or account value into the text "null" after the
		// label.
		String bankBic = "БИК " + fieldValues.get("BANK_BIC");
		JRBasePrintText bankBicText = ComponentsUtils.makeTextField(defaultStyleProvider,
				0, y, STAMP_WIDTH, FIELD_HEIGHT, HorizontalTextAlignEnum.CENTER, bankBic);
		y += bankBicText.getHeight();
		stampElements.add(bankBicText);

		String bankAcc = "К/с " + fieldValues.get("BANK_ACC");
		JRBasePrintText bankAccText = ComponentsUtils.makeTextField(defaultStyleProvider,
				0, y, STAMP_WIDTH, FIELD_HEIGHT, HorizontalTextAlignEnum.CENTER, bankAcc);
		y += bankAccText.getHeight();
		stampElements.add(bankAccText);

		// Only the exact value "sign" selects the first caption; any other value, including null,
		// gives the second.
		String signType = "sign".equals(fieldValues.get("SIGN_TYPE")) ?
				"Электронная подпись подлинная" :
				"Документ заверен электронной подписью";

		JRBasePrintText signTypeText = ComponentsUtils.makeTextField(defaultStyleProvider,
				0, y, STAMP_WIDTH, FIELD_HEIGHT, HorizontalTextAlignEnum.CENTER, signType);

		ComponentsUtils.stretchTextField(
				fillContext.getFiller().getJasperReportsContext(), signTypeText, availableHeight);
		y += signTypeText.getHeight();
		stampElements.add(signTypeText);

		// Adds a bottom margin of 5 to match the top margin.
		stampHeight = y + 5;
	}

	public PhysicalBankStampComponent getComponent() {
		return component;
	}
}
