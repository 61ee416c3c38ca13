/*
 * Holds the design-time settings of an underline-text field: the text expression, a label drawn in
 * the first line, fonts, first-line indent, per-line top margin, minimum and maximum line counts,
 * vertical alignment, the line box and evaluation time. The setters for the other settings fire
 * property change events, named by the public constants; the evaluation time and group setters
 * fire none. The XML writer uses the same constants as attribute names. The text expression is
 * kept in the inherited fieldExpressions map under a private key rather than in a field of its
 * own. The fill component reads these values to build one printed text per wrapped line.
 */
package com.melrinia.ibank.export.components.bifitunderlinetext;

import com.melrinia.ibank.export.components.AbstractComponent;

import java.awt.Color;
import java.io.Serializable;

import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRLineBox;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.base.JRBaseLineBox;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;

/**
 * Поле - подчеркнутый текст с разбиением на строки
 */
public class MelriniaUnderlineTextComponent extends AbstractComponent implements MelriniaUnderlineTextElement, Serializable
{
	/**
	 * Key of the text expression in the inherited expression map; the getter, the setter and the
	 * copy constructor all go through it.
	 */
	private static final String TEXT_FIELD_EXPRESSION_KEY = "TEXT_FIELD_EXPRESSION";

	/**
	 * Shared by property change events and the XML writer, which writes these as attributes except
	 * LABEL_FONT, used there as a child element name.
	 */
	public static final String LABEL = "label";
	public static final String LABEL_FONT = "labelFont";
	public static final String FIRST_LINE_INDENT = "firstLineIndent";
	public static final String TOP_MARGIN_PROPERTY = "topMargin";
	public static final String MIN_LINES_PROPERTY = "minLinesNumber";
	public static final String MAX_LINES_PROPERTY = "maxLinesNumber";
	public static final String VERTICAL_ALIGNMENT_PROPERTY = "verticalAlignment";

	/**
	 * Font of the text lines; when it is null, the fill side falls back to a print text built with
	 * the default style provider.
	 */
	private JRFont font;

	/**
	 * This component is passed as the box container. The box's bottom pen sets the underline
	 * width, and its paddings are copied onto every line and subtracted from the width used to
	 * measure text.
	 */
	private JRLineBox lineBox = new JRBaseLineBox(this);

	/**
	 * Надпись, которая будет в первой строке
	 */
	private String label;
	/**
	 * Шрифт для надписи
	 */
	private JRFont labelFont;
	/**
	 * Величина интервала слева в первой строке (в пикселях)
	 */
	private int firstLineIndent;
	/**
	 * Величина отступа сверху перед каждой строкой (в пикселях)
	 */
	private int topMargin;
	/**
	 * Минимальное число линий (если текст распадется на меньшее
	 * число линий, будут добавлены пустые строки)
	 */
	private Integer minLinesNumber;
	/**
	 * Максимальное число линий (если текст распадется на большее
	 * число линий, строки будут удалены)
	 */
	private Integer maxLinesNumber;
	/**
	 * Выравнивание текста по вертикали
	 */
	private VerticalAlignEnum verticalAlignment;

	/**
	 * Defaults to NOW, and the XML writer leaves the attribute out while it stays NOW.
	 */
	private EvaluationTimeEnum evaluationTimeValue = EvaluationTimeEnum.NOW;
	/**
	 * Only consulted when the evaluation time is GROUP, and the compiler then requires it to name
	 * an existing report group.
	 */
	private String evaluationGroup;

	/**
	 * Leaves the expression unset and the int settings at 0; the compiler reports the missing
	 * expression.
	 */
	public MelriniaUnderlineTextComponent()
	{ }

	/**
	 * Builds a compiled counterpart of a design component: the expression is passed through the
	 * object factory, while every other setting, font objects and line box included, is assigned
	 * straight from the source's getters.
	 */
	public MelriniaUnderlineTextComponent(MelriniaUnderlineTextComponent melriniaUnderlineTextComponent, JRBaseObjectFactory baseObjectFactory)
	{
		fieldExpressions.put(TEXT_FIELD_EXPRESSION_KEY, baseObjectFactory.getExpression(melriniaUnderlineTextComponent.getTextFieldExpression()));

		firstLineIndent = melriniaUnderlineTextComponent.getFirstLineIndent();
		label = melriniaUnderlineTextComponent.getLabel();
		labelFont = melriniaUnderlineTextComponent.getLabelFont();
		evaluationTimeValue = melriniaUnderlineTextComponent.getEvaluationTimeValue();
		evaluationGroup = melriniaUnderlineTextComponent.getEvaluationGroup();
		topMargin = melriniaUnderlineTextComponent.getTopMargin();
		font = melriniaUnderlineTextComponent.getFont();
		minLinesNumber = melriniaUnderlineTextComponent.getMinLinesNumber();
		maxLinesNumber = melriniaUnderlineTextComponent.getMaxLinesNumber();
		lineBox = melriniaUnderlineTextComponent.getLineBox();
		verticalAlignment = melriniaUnderlineTextComponent.getVerticalTextAlign();
	}

	@Override
	public int getFirstLineIndent()
	{
		return firstLineIndent;
	}

	@Override
	public String getLabel()
	{
		return label;
	}

	@Override
	public JRExpression getTextFieldExpression()
	{
		// Returns null when no expression has been stored, which the compiler reports as a broken
		// rule.
		return (JRExpression) fieldExpressions.get(TEXT_FIELD_EXPRESSION_KEY);
	}

	@Override
	public void setTextFieldExpression(JRExpression textFieldExpression)
	{
		JRExpression oldExpression = (JRExpression) this.fieldExpressions.get(TEXT_FIELD_EXPRESSION_KEY);
		fieldExpressions.put(TEXT_FIELD_EXPRESSION_KEY, textFieldExpression);
		// The event name is the literal "textFieldExpression", the same name the XML writer gives
		// the expression element.
		getEventSupport().firePropertyChange("textFieldExpression", oldExpression, textFieldExpression);
	}

	@Override
	public void setFirstLineIndent(int firstLineIndent)
	{
		// The old primitive value is boxed so the event carries old and new values as Integer
		// objects.
		Integer oldFirstLineIndent = this.firstLineIndent;
		this.firstLineIndent = firstLineIndent;
		getEventSupport().firePropertyChange(FIRST_LINE_INDENT, oldFirstLineIndent, Integer.valueOf(this.firstLineIndent));
	}

	@Override
	public void setLabel(String label)
	{
		String oldLabel = this.label;
		this.label = label;
		getEventSupport().firePropertyChange(LABEL, oldLabel, this.label);
	}

	@Override
	public JRFont getLabelFont()
	{
		return labelFont;
	}

	@Override
	public void setLabelFont(JRFont labelFont)
	{
		JRFont oldLabelFont = this.labelFont;
		this.labelFont = labelFont;
		getEventSupport().firePropertyChange(LABEL_FONT, oldLabelFont, this.labelFont);
	}

	@Override
	public EvaluationTimeEnum getEvaluationTimeValue()
	{
		return evaluationTimeValue;
	}

	@Override
	public void setEvaluationTimeValue(EvaluationTimeEnum evaluationTimeValue)
	{
		this.evaluationTimeValue = evaluationTimeValue;
	}

	@Override
	public String getEvaluationGroup()
	{
		return evaluationGroup;
	}

	@Override
	public void setEvaluationGroup(String evaluationGroup)
	{
		this.evaluationGroup = evaluationGroup;
	}

	@Override
	public JRFont getFont()
	{
		return font;
	}

	@Override
	public void setFont(JRFont font)
	{
		JRFont oldFont = this.font;
		this.font = font;
		// A literal "font" is used here because no public constant exists for this property.
		getEventSupport().firePropertyChange("font", oldFont, this.font);
	}

	@Override
	public int getTopMargin()
	{
		return topMargin;
	}

	@Override
	public void setTopMargin(int topMargin)
	{
		Integer oldTopMargin = this.topMargin;
		this.topMargin = topMargin;
		getEventSupport().firePropertyChange(TOP_MARGIN_PROPERTY, oldTopMargin, Integer.valueOf(this.topMargin));
	}

	/**
	 * Null means no minimum; filling treats it as 0, so no padding lines are added.
	 */
	@Override
	public Integer getMinLinesNumber()
	{
		return minLinesNumber;
	}

	@Override
	public void setMinLinesNumber(Integer minLinesNumber)
	{
		Integer oldMinLinesNumber = this.minLinesNumber;
		this.minLinesNumber = minLinesNumber;
		getEventSupport().firePropertyChange(MIN_LINES_PROPERTY, oldMinLinesNumber, this.minLinesNumber);
	}

	@Override
	public Integer getMaxLinesNumber()
	{
		return maxLinesNumber;
	}

	@Override
	public void setMaxLinesNumber(Integer maxLinesNumber)
	{
		Integer oldMaxLinesNumber = this.maxLinesNumber;
		this.maxLinesNumber = maxLinesNumber;
		getEventSupport().firePropertyChange(MAX_LINES_PROPERTY, oldMaxLinesNumber, this.maxLinesNumber);
	}

	@Override
	public VerticalAlignEnum getVerticalTextAlign()
	{
		return verticalAlignment;
	}

	@Override
	public void setVerticalTextAlign(VerticalAlignEnum verticalAlignment)
	{
		VerticalAlignEnum oldVerticalAlignment = this.verticalAlignment;
		this.verticalAlignment = verticalAlignment;
		getEventSupport().firePropertyChange(VERTICAL_ALIGNMENT_PROPERTY, oldVerticalAlignment, this.verticalAlignment);
	}

	/**
	 * Serves the line box as its fallback pen colour, so the underline drawn by the bottom pen is
	 * black unless the box sets a colour.
	 */
	@Override
	public Color getDefaultLineColor()
	{
		return Color.BLACK;
	}

	@Override
	public JRLineBox getLineBox()
	{
		return lineBox;
	}

	/**
	 * No default style provider, style or style name is exposed through this container.
	 */
	@Override
	public JRDefaultStyleProvider getDefaultStyleProvider()
	{
		return null;
	}

	@Override
	public JRStyle getStyle()
	{
		return null;
	}

	@Override
	public String getStyleNameReference()
	{
		return null;
	}

	@Override
	public void collectExpressions()
	{
	}

}
