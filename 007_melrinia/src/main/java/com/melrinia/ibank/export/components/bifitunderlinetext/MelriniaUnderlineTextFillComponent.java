/*
 * Fills an underline-text field across one or more pages. Evaluate turns the expression value into
 * a list of single-line print texts, prepare decides how many of them fit in the available height,
 * and fill moves that many from the head of the list into a frame. Lines not yet printed stay in
 * the list, so the field stretches onto following pages and each fill carries on where the last
 * one stopped. Rewind restores the full list from a snapshot taken at the end of evaluate. Prepare
 * must run before each fill, because fill prints the count that prepare stored.
 */
package com.melrinia.ibank.export.components.bifitunderlinetext;

import com.melrinia.ibank.export.PrintTextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.jasperreports.engine.JRComponentElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRLineBox;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.component.BaseFillComponent;
import net.sf.jasperreports.engine.component.FillPrepareResult;
import net.sf.jasperreports.engine.fill.JRTemplateFrame;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;

public class MelriniaUnderlineTextFillComponent extends BaseFillComponent
{
	/**
	 * Design settings read on every evaluate, prepare and fill call.
	 */
	private MelriniaUnderlineTextComponent melriniaUnderlineText;

	/**
	 * Все строки (JRPrintText) для поля.
	 * По мере вывода на страницу ненужные строки удаляются из этого списка.
	 */
	private List lineElements = new ArrayList();
	/**
	 * Snapshot of the full line list taken after evaluate. Rewind restores the list from it, and
	 * fill compares sizes with it to tell whether any line has been printed yet.
	 */
	private List lineElements4Restore;

	/**
	 * Высота каждой линии
	 */
	private int lineHeight;

	/**
	 * Количество строк для текущей страницы
	 */
	private int printLinesAmount;

	/**
	 * Creates a fresh fill component for the same design settings; the line lists and counts start
	 * empty rather than being taken from the source.
	 */
	public MelriniaUnderlineTextFillComponent(MelriniaUnderlineTextFillComponent melriniaUnderlineTextFillComponent)
	{
		this(melriniaUnderlineTextFillComponent.getMelriniaUnderlineText());
	}

	public MelriniaUnderlineTextFillComponent(MelriniaUnderlineTextComponent melriniaUnderlineText)
	{
		this.melriniaUnderlineText = melriniaUnderlineText;
	}

	/**
	 * Validates the line limits and evaluates the expression. The text is split on newlines into
	 * paragraphs and each paragraph is wrapped into lines, stopping once the maximum is reached;
	 * empty lines are then added up to the minimum.
	 */
	@Override
	public void evaluate(byte evaluation) throws JRException
	{
		// Обработка ограничений на число строк в поле
		Integer min = melriniaUnderlineText.getMinLinesNumber();
		if (min == null)
		{
			min = 0;
		}
		Integer max = melriniaUnderlineText.getMaxLinesNumber();
		if (max == null)
		{
			max = Integer.MAX_VALUE;
		}
		// With both limits unset, 0 and Integer.MAX_VALUE pass this check; a minimum of 3 with a
		// maximum of 2 fails the fill with a JRException.
		if (max < min)
		{
			throw new JRException("Значение параметра 'Maximum Number of Lines' (" + max + ") меньше значения параметра 'Minimum Number of Lines' (" + min + ")");
		}

		// Вычисляем выражение
		Object value = fillContext.evaluate(melriniaUnderlineText.getTextFieldExpression(), evaluation);
		// A null value prints as empty text. Splitting "" yields one empty paragraph, while
		// String.split drops trailing empty paragraphs, so "a\n\n" gives only "a".
		String text = (value == null ? "" : value.toString());
		String[] paragraphs = text.split("\\n");

		// Создаем/разворачиваем строки
		JRComponentElement element = fillContext.getComponentElement();

		// Each line takes the element's height plus the top margin; for example, a height of 20
		// and a margin of 5 give 25 pixels per line.
		lineHeight = element.getHeight() + melriniaUnderlineText.getTopMargin();
		// Получаем ширину поля и вычисляем ширину, оставшуюся для текста
		int fullWidth = element.getWidth();
		JRLineBox box = melriniaUnderlineText.getLineBox();
		// Paddings narrow only the width used to measure text. Line elements keep the full width,
		// and each line gets the same paddings from the box.
		int widthTotalPaddings = box.getLeftPadding() + box.getRightPadding();

		// Создаем для каждого параграфа список "строк" поля
		// Т.е. для каждого фрагмента текста, заканчивающегося возвратом каретки, создаем один или несколько JRPrintText,
		// каждый из них содержит текст одной строки
		lineElements.clear();
		for (String paragraph : paragraphs)
		{
			// Only the first paragraph gets the first-line indent, because the list is empty only
			// until the first paragraph's lines have been added.
			List paragraphElements = splitParagraph(paragraph, fullWidth, lineElements.isEmpty(), widthTotalPaddings);
			int lines = lineElements.size();
			// Lines never exceed max here, so max - lines cannot go negative. With max 3 and
			// paragraphs of 2 and 4 lines, the first adds 2, the second adds only 1, and the loop
			// stops.
			if (paragraphElements.size() > max - lines)
			{
				lineElements.addAll(paragraphElements.subList(0, max - lines));
				break;
			}
			lineElements.addAll(paragraphElements);
		}
		// Дополняем список пустыми строками до нужного размера
		for (int i = lineElements.size(); i < min; i++)
		{
			// Padding lines hold empty text at x 0 across the full width, so they still draw the
			// underline; a minimum of 4 with one text line adds 3 of them.
			JRPrintText line = createTextElement("");
			line.setX(0);
			line.setWidth(fullWidth);
			lineElements.add(line);
		}
		// The snapshot is taken after padding, so rewind and the label check in fill both see the
		// complete list.
		lineElements4Restore = new ArrayList(lineElements);
	}

	@Override
	public FillPrepareResult prepare(int availableStretchHeight)
	{
		// Integer division keeps only whole lines: 110 pixels of stretch height with 25-pixel
		// lines fit 4 lines.
		printLinesAmount = (availableStretchHeight / lineHeight);
		if (printLinesAmount >= lineElements.size())
		{
			printLinesAmount = lineElements.size();
		}
		// The requested height is a whole number of lines, and the flag tells the filler that
		// lines remain, so the field continues on the next page.
		return FillPrepareResult.printStretch(printLinesAmount * lineHeight, (printLinesAmount < lineElements.size()));
	}

	@Override
	public JRPrintElement fill()
	{
		JRComponentElement element = fillContext.getComponentElement();

		JRTemplateFrame template = deduplicate(
				new JRTemplateFrame(fillContext.getElementOrigin(), fillContext.getDefaultStyleProvider()));
		JRTemplatePrintFrame frame = new JRTemplatePrintFrame(template, printElementOriginator);

		String label = melriniaUnderlineText.getLabel();
		// Equal sizes mean no line has been removed yet, so the label is drawn only in the first
		// frame of the field.
		if (label != null && !label.isEmpty() && lineElements.size() == lineElements4Restore.size())
		{
			frame.addElement(createLabel(label));
		}

		for (int i = 0; i < printLinesAmount; i++)
		{
			// Taking lines from the head consumes them in order, so the next fill starts at the
			// first unprinted line.
			JRPrintText currentLine = (JRPrintText) lineElements.remove(0);
			// The margin comes before every line: with a top margin of 5 and a line height of 25,
			// lines sit at y 5, 30 and 55.
			currentLine.setY(melriniaUnderlineText.getTopMargin() + i * lineHeight);
			PrintTextUtils.copyProperties(element, currentLine);
			frame.addElement(currentLine);
		}

		frame.setX(element.getX());
		// The frame takes the element's x, the print y supplied by the fill context, and the same
		// height that prepare requested.
		frame.setY(fillContext.getElementPrintY());
		frame.setHeight(printLinesAmount * lineHeight);
		frame.setWidth(element.getWidth());

		return frame;
	}

	@Override
	public void rewind()
	{
		// A new list is built from the snapshot so that later removals in fill leave the snapshot
		// itself intact.
		lineElements = new ArrayList(lineElements4Restore);
	}

	/**
	 * Возвращает описание поля
	 */
	public MelriniaUnderlineTextComponent getMelriniaUnderlineText()
	{
		return melriniaUnderlineText;
	}

	/**
	 * Разбивает бизнес-параграф на строки.
	 *
	 * @param isFirstParagraph this is the first paragraph ever
	 */
	private List splitParagraph(String text, int fullWidth, boolean isFirstParagraph, int padding)
	{
		JasperReportsContext context = fillContext.getFiller().getJasperReportsContext();
		List result = new ArrayList();
		int width = fullWidth;
		int x = 0;
		if (isFirstParagraph)
		{
			width -= melriniaUnderlineText.getFirstLineIndent();
			x = melriniaUnderlineText.getFirstLineIndent();
		}

		// Проверяем, влезает ли целиком даже первая строка
		JRPrintText firstLine = createTextElement(text);
		firstLine.setWidth(width - padding);
		// The text is measured at the first-line width less padding, and only the first break
		// offset from this result is used.
		short[] lineBreakOffsets = PrintTextUtils.measureText(context, firstLine, Integer.MAX_VALUE / 2, true).getLineBreakOffsets();

		// No break offset means the whole paragraph fits on a single line.
		if (lineBreakOffsets.length == 0)
		{
			firstLine.setX(x);
			firstLine.setWidth(width);
			return Collections.singletonList(firstLine);
		}

		// Создаем первую строку
		short split = lineBreakOffsets[0];
		firstLine = createTextElement(text.substring(0, split));
		firstLine.setWidth(width);
		firstLine.setX(x);
		result.add(firstLine);

		// Остаток текста разбиваем на строки полной ширины, без отступа первой строки
		text = text.substring(split);
		firstLine = createTextElement(text);
		firstLine.setWidth(fullWidth - padding);
		lineBreakOffsets = PrintTextUtils.measureText(context, firstLine, Integer.MAX_VALUE / 2, true).getLineBreakOffsets();

		// Each offset is taken as the length of the next line and cut from the front of the
		// remaining text; offsets 30 and 28 give lines of 30 and 28 characters, then the rest.
		for (short newSplit : lineBreakOffsets)
		{
			// Тут надо делить построчно
			JRPrintText newLine = createTextElement(text.substring(0, newSplit));
			newLine.setWidth(fullWidth);
			newLine.setX(0);
			result.add(newLine);
			text = text.substring(newSplit);
		}

		// И наконец-то последняя строка без разделителей
		JRPrintText newLine = createTextElement(text);
		newLine.setWidth(fullWidth);
		newLine.setX(0);
		result.add(newLine);
		return result;
	}

	/**
	 * Создает JRPrintText с отдельной надписью
	 */
	private JRPrintText createLabel(String text)
	{
		JRComponentElement element = fillContext.getComponentElement();
		JRBasePrintText textElement = new JRBasePrintText(fillContext.getDefaultStyleProvider());
		textElement.setText(text);
		textElement.setX(0);
		textElement.setY(0);
		// The label fills the first-line indent, at x 0 with the height of a line, so it sits left
		// of the indented first text line; with an indent of 0 it has zero width.
		textElement.setWidth(melriniaUnderlineText.getFirstLineIndent());
		textElement.setHeight(element.getHeight());
		textElement.setTextHeight(element.getHeight());
		textElement.setVerticalTextAlign(VerticalAlignEnum.getVerticalTextAlignEnum(melriniaUnderlineText.getVerticalTextAlign()));

		JRFont labelFont = melriniaUnderlineText.getLabelFont();
		if (labelFont == null)
		{
			// Without a label font, a fresh print text built with the default style provider
			// supplies the font values.
			labelFont = new JRBasePrintText(fillContext.getDefaultStyleProvider());
		}

		// Установка шрифтовых свойств
		textElement.setFontName(labelFont.getFontName());
		textElement.setFontSize(labelFont.getOwnFontsize());
		textElement.setBold(labelFont.isBold());
		textElement.setItalic(labelFont.isItalic());
		textElement.setUnderline(labelFont.isUnderline());
		textElement.setStrikeThrough(labelFont.isStrikeThrough());
		textElement.setPdfFontName(labelFont.getPdfFontName());
		textElement.setPdfEncoding(labelFont.getPdfEncoding());
		textElement.setPdfEmbedded(labelFont.isPdfEmbedded());

		return textElement;
	}

	/**
	 * Создает JRPrintText одной подчеркнутой строки поля
	 */
	private JRPrintText createTextElement(String text)
	{
		JRComponentElement element = fillContext.getComponentElement();
		JRBasePrintText textElement = new JRBasePrintText(fillContext.getDefaultStyleProvider());
		textElement.setText(text);
		textElement.setHeight(element.getHeight());
		textElement.setTextHeight(element.getHeight());
		textElement.setVerticalTextAlign(VerticalAlignEnum.getVerticalTextAlignEnum(melriniaUnderlineText.getVerticalTextAlign()));

		JRLineBox lineBox = melriniaUnderlineText.getLineBox();
		// A null or zero bottom pen width becomes 1, so every line, padding lines included, is
		// underlined by its bottom border.
		Float bordePenWidth = lineBox.getBottomPen().getLineWidth();
		textElement.getLineBox().getBottomPen().setLineWidth(
				(bordePenWidth == null || bordePenWidth == 0) ?
						1 : bordePenWidth
		);
		// The paddings are copied so the text in each line is inset by the same amount that was
		// subtracted when measuring.
		textElement.getLineBox().setLeftPadding(lineBox.getLeftPadding());
		textElement.getLineBox().setRightPadding(lineBox.getRightPadding());
		textElement.getLineBox().setTopPadding(lineBox.getTopPadding());
		textElement.getLineBox().setBottomPadding(lineBox.getBottomPadding());

		JRFont font = melriniaUnderlineText.getFont();
		if (font == null)
		{
			// As with the label, a missing font falls back to a print text built with the default
			// style provider.
			font = new JRBasePrintText(fillContext.getDefaultStyleProvider());
		}

		// Установка шрифтовых свойств
		textElement.setFontName(font.getFontName());
		textElement.setFontSize(font.getOwnFontsize());
		textElement.setBold(font.isBold());
		textElement.setItalic(font.isItalic());
		textElement.setUnderline(font.isUnderline());
		textElement.setStrikeThrough(font.isStrikeThrough());
		textElement.setPdfFontName(font.getPdfFontName());
		textElement.setPdfEncoding(font.getPdfEncoding());
		textElement.setPdfEmbedded(font.isPdfEmbedded());

		// CSS-класс "nowrap" для HTML-экспорта
		textElement.getPropertiesMap().setProperty("net.sf.jasperreports.export.html.class", "nowrap");

		return textElement;
	}

}
