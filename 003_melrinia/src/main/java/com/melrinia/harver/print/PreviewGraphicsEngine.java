package com.melrinia.harver.print;

import com.melrinia.ui.AppContext2;
import com.melrinia.util.CodecUtils;
import com.melrinia.util.HtmlParser;
import com.melrinia.util.InterpreterException;
import com.melrinia.util.Lexer;
import com.melrinia.util.PrintItem;
import com.melrinia.util.PrintItemFactory;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * Аналог {@link GraphicsEngine}, используемый для получения 
 * текстового представления отпечатываемых документов.
 * <p>Все вызовы (имя функции и аргументы) записываются постранично
 * в виде Lisp-текста для дальнейшего применения.
 */
 public class PreviewGraphicsEngine 
{
	/**
	 * Static fields shared by all instances: every getPreviewInstance call replaces the instance,
	 * and font() on any instance changes the metrics all of them use.
	 */
	private static PreviewGraphicsEngine instance;
	private static String moduleName;
	private static FontMetrics fontMetrics;
	private static Font currentFont;

	/**
	 * Declared but never read in this class.
	 */
	private static final double POINTS_PER_MM = 2.8346;	
	
    private StringBuffer output; //Буфер текущей страницы
    private Vector pages = new Vector(); //Хранилище всех страниц
    private int pageNumber; //Номер текущей страницы
	private String startScript;
	private String completedScript;
	private Hashtable startParams;
	private Hashtable completedParams;
	/**
	 * Page area in points. The x, y, width and height values match drawEkit's use below.
	 */
	private Rectangle pageArea = new Rectangle(36, 28, 530, 756);

    public PreviewGraphicsEngine() {
        newPage();
    }

    /**
     * Sets the module name before construction, because the constructor's first newPage writes
     * moduleName into the page header.
     */
    public static PreviewGraphicsEngine getPreviewInstance(String appName) {
        moduleName = appName;
        instance = new PreviewGraphicsEngine();
        return instance;
    }

    public static PreviewGraphicsEngine getInstance() {
        if (instance == null)
            throw new IllegalStateException("Engine not initialized !!!");
        return instance;
    }

    /**
     * Closes every page that lacks the terminator. The endsWith check keeps repeated calls from
     * appending it twice.
     */
    public Vector getPages() {
        for (int i=0; i<pages.size(); i++) {
            StringBuffer buf = (StringBuffer)pages.elementAt(i);
            if (!buf.toString().endsWith(";END-DOCUMENT"))
                buf.append("\n);END-DOCUMENT");
        }
    	return pages;
    }

    public void newPage() {
        newPage(false);
    }

    /**
     * forceTrunc discards the count: pageNumber is reset to 0 before the increment, so the new
     * page becomes page 1, and neither hook script runs.
     */
    public void newPage(boolean forceTrunc) {
        // Runs the start script before the new buffer exists, so anything it draws lands on the
        // page being left. Script errors are printed and do not stop the page switch.
        try {
            if (startScript != null && !forceTrunc) {
                startParams.put("PAGE-NUMBER", new BigDecimal(pageNumber));
                AppContext2.invokeScript(startScript, new Object[] {startParams});
            }
        } catch (InterpreterException il) {
            il.printStackTrace();
        }
        output = new StringBuffer();
        output.append("(module \"");
        output.append(moduleName);
        output.append("\"\n");
        output.append("(import-module \"print\")");
        output.append("(import-module \"thesaurus\")");
        output.append("(import-module \"common\")");
        // The reset must come before the increment so a truncated document restarts at page 1.
        if (forceTrunc) pageNumber = 0;
        pages.addElement(output);
        pageNumber++;
        try {
            // The completed script runs after the new buffer is installed, so its output lands on
            // the new page; PAGE-NUMBER is already the new number here.
            if (completedScript != null && !forceTrunc) {
                completedParams.put("PAGE-NUMBER", new BigDecimal(pageNumber));
                AppContext2.invokeScript(completedScript, new Object[] {completedParams});
            }
        } catch (InterpreterException il) {
            il.printStackTrace();
        }
    }


    public void label(String strText, Number x, Number y) {
        if (strText != null) {
            output.append("    (label ");
            output.append(x.intValue()).append(" ");
            output.append(y.intValue()).append(" ");
            output.append(quoteString(strText)).append(")\n");
        }
    }

    public void line(Number x1, Number y1, Number x2, Number y2) {
        output.append("    (line ");
        output.append(x1.intValue()).append(" ");
        output.append(y1.intValue()).append(" ");
        output.append(x2.intValue()).append(" ");
        output.append(y2.intValue()).append(")\n");
    }

    public void rect(Number x, Number y, Number w, Number h) {
        output.append("    (rect ");
        output.append(x.intValue()).append(" ");
        output.append(y.intValue()).append(" ");
        output.append(w.intValue()).append(" ");
        output.append(h.intValue()).append(")\n");
    }


    /**
     * 
     * @param x X координата
     * @param y Y координата
     * @param h высота поля
     * @param w ширина поля
     */
	@SuppressWarnings("unused")
    public void _textarea(Number x, Number y, Number w, Number h) {
        output.append("    (_textarea ");
        output.append(x.intValue()).append(" ");
        output.append(y.intValue()).append(" ");
        output.append(w.intValue()).append(" ");
        output.append(h.intValue()).append(")\n");
    }

    /**
     *
     * @param x Координата левого края поля
     * @param y Координата верхнего края поля
     * @param h Высота поля
     * @param w Ширина поля
     * @param text Текст для помещения в поле
     * @return Итоговая высота поля (достаточная для размещения всего текста)
     */
	@SuppressWarnings("unused")
    public BigDecimal textbox(Number x, Number y, Number w, Number h, String text) {
        // Records the call in the Lisp text and also returns the measured height, so callers can
        // lay out the following elements.
        output.append("    (textbox ");
        output.append(x.intValue()).append(" ");
        output.append(y.intValue()).append(" ");
        output.append(w.intValue()).append(" ");
        output.append(h.intValue()).append(" ");
        output.append(quoteString(text)).append(")\n");
        return _textbox(x, y, w, h, text);
    }

	/**
	 * 
	 * @param x Координата левого края поля
	 * @param y Координата верхнего края поля
	 * @param h высота поля
	 * @param w ширина поля
	 * @return Итоговая высота поля
	 */
	@SuppressWarnings("unused")
    public BigDecimal textbox(Number x, Number y, Number w, Number h, String text, Number alignLine) {
        // Records the call as "atextbox"; alignLine appears only in the output and does not affect
        // the returned height.
        output.append("    (atextbox ");
        output.append(x.intValue()).append(" ");
        output.append(y.intValue()).append(" ");
        output.append(w.intValue()).append(" ");
        output.append(h.intValue()).append(" ");
        output.append(quoteString(text)).append(" ");
        output.append(alignLine.intValue()).append(")\n");
        return _textbox(x, y, w, h, text);
    }

    /**
     *
     * @param origin
     * Координата левого верхнего угла отображения
     * @param spanWidth
     * Ширина отображения в точках
     * @param maxLines
     * Максимальное количество строк, в которые разрешено разбить текст при печати.
     * @param text
     * Текст для помещения в поле
     * @return Итоговое положение точки, соответствующей концу возвращенного
     * текста
     */
    @SuppressWarnings("unused")
    public Point span(Point origin, Number spanWidth, Number maxLines, String text, boolean omitOutput) {
        TextSpan span = new TextSpan(origin, spanWidth, maxLines);
        return span(span, text, omitOutput);
    }
    
    /**
     * Measures with a limit one lower than maxLines, then restores it, so span.maxLines is
     * unchanged after the call. The original maxLines is still what gets written. Only the
     * consumed part of the text is written, text[0, startIndex - initIndex), after any prefix,
     * because GraphicsEngine.span advances startIndex.
     */
    public Point span(TextSpan span, String text, boolean omitOutput) {
        int x = (int)span.origin.getX();
        int y = (int)span.origin.getY();
        int spanWidth = span.spanWidth.intValue();
        int maxLines = span.maxLines.intValue();
        //определяем количество напечатанных символов
        int initIndex = span.startIndex;

        span.maxLines = span.maxLines.intValue() - 1;
        Point res = GraphicsEngine.span(null, currentFont, span, text);
        span.maxLines = span.maxLines.intValue() + 1;

        if (!omitOutput) {
            output.append("    (span (make-POINT ");
            output.append(x).append(" ");
            output.append(y).append(") ");
            output.append(spanWidth).append(" ");
            output.append(maxLines).append(" ");
            if (span.prefix == null)
                output.append(quoteString(
                        text.substring(0, span.startIndex - initIndex))).append(")\n");
            else               
                output.append(quoteString(span.prefix +
                        text.substring(0, span.startIndex - initIndex))).append(")\n");
        }

        return res;
    }

    /**
	 * 
	 * @param iCurrentY Текущая вертикальная позиция
	 * @param sDocument Текст документа для разбора и печати
	 * @return Итоговая позиция
	 */
    @SuppressWarnings("unused")
    public BigDecimal drawEkit(Number iCurrentY, String sDocument) {
        int iHeight;
        
        Lexer lexer = new Lexer( new StringReader(sDocument) );
        HtmlParser parser = new HtmlParser(lexer, new PrintItemFactory(this));

        iHeight = iCurrentY.intValue();
        // Each item is laid out from the current height. While it does not fit, the loop opens a
        // page, writes the current font again on it, and lays the item out again from pageArea.y.
        // The font must be re-emitted because every page's text is replayed independently.
        try {
            PrintItem printItem = (PrintItem)parser.parse();
            while (printItem != null) {
                printItem.setOffsetX(pageArea.width);
                printItem.setOffsetY(pageArea.x);
                printItem.setPadding(iHeight);
                printItem.onStart();
                iHeight = printItem.computeWidth();
                while (!printItem.isReady()) {
                    newPage();
                    font(currentFont.getName(), currentFont.getStyle(), currentFont.getSize());
                    printItem.setPadding(pageArea.y);
                    iHeight = printItem.computeWidth();
                }
                printItem = (PrintItem)parser.parse();
            }
        } catch (Exception ex) {
        	printErrorMessage(sDocument, lexer.getPosition());
            ex.printStackTrace();
        }
        return new BigDecimal(iHeight);
    }
	  /**
	 * Print error message from parser
	 * @param parseLine - Parse line (html)
	 * @param lastPosition - Parser last position
	 */
	public static void printErrorMessage(String parseLine, int lastPosition) {
		int row = 0;
		int col = 0;

		boolean prevIsEOL = false;
		for (int i = 0; i < lastPosition; i++) {
			char c = parseLine.charAt(i);

			boolean isEOL = ((c == '\n') || (c == '\r'));

			if (isEOL && !prevIsEOL) {
				row++;
				col = 0;
			} else if (!isEOL) {
				col++;
			}
			prevIsEOL = isEOL;
		}
		 
		System.err.println( "Exception after parsing symbol at [" + row + ":" + col + "]" );
	}

	/**
     * Текстовое поле. Текст разбивается по разделителям, перечисленным
     * в fieldName через '&amp;', и по ширине поля.
     *
     * @param x
     * @param y
     * @param w
     * @param h
     * @param text
     * @param fieldName
     * @return Итоговая высота поля
     */
    @SuppressWarnings("unused")
    public BigDecimal textbox(Number x, Number y, Number w, Number h, String text, String fieldName) {
        output.append("    (dtextbox ");
        output.append(x.intValue()).append(" ");
        output.append(y.intValue()).append(" ");
        output.append(w.intValue()).append(" ");
        output.append(h.intValue()).append(" ");
        output.append(quoteString(text)).append(" ");
        output.append(quoteString(fieldName)).append(")\n");
        return _textbox(x, y, w, h, text, fieldName);
    }

    /**
     * Текстовое поле для ввода. Используется как textbox с разделителями,
     * но дополнительно передает флаг removeEOL.
     * 
     * @param x
     * @param y
     * @param w
     * @param h
     * @param text
     * @param removeEOL
     * ставьте true если переносы строк недопустимы
     * @param fieldName
     * @return Итоговая высота поля
     */
    @SuppressWarnings("unused")
    public BigDecimal textbox(Number x, Number y, Number w, Number h, String text,
                              boolean removeEOL, String fieldName) {
        output.append("    (ftextbox ");
        output.append(x.intValue()).append(" ");
        output.append(y.intValue()).append(" ");
        output.append(w.intValue()).append(" ");
        output.append(h.intValue()).append(" ");
        output.append(quoteString(text)).append(" ");
        output.append(String.valueOf(removeEOL)).append(" ");
        output.append(quoteString(fieldName)).append(")\n");
        return _textbox(x, y, w, h, text, fieldName);
    }


    /**
     *
     * @param x Координата левого края поля
     * @param y Координата верхнего края поля
     * @param h Высота поля
     * @param w Ширина поля
     * @param text Текст для помещения в поле
     * @return Итоговая высота поля (достаточная для размещения всего текста)
     */
    @SuppressWarnings("unused")
	public BigDecimal _textbox(Number x, Number y, Number w, Number h, String text) {
        // A null text takes no height. Otherwise the height is the line count times the font size,
        // for example 3 lines at 10 pt give 30.
        if (text == null) return new BigDecimal(0);
        return computeHeight(x, y, w, h, formatString(fontMetrics, text, w.intValue()));
    }

    /**
     *
     * @param x Координата левого края приямоугольной области
     * @param y Координата верхнего края приямоугольной области
     * @param h Высота области
     * @param w Ширина области
     * @param text текст для вывода
     * @param divs разделители, перечисленные через '&amp;'
     * @return итоговая высота
     */

    @SuppressWarnings("unused")
	public BigDecimal _textbox(Number x, Number y, Number w, Number h, String text,
			String divs) {
		if (text == null) return new BigDecimal(0);
		// Delimiters come as one string joined with '&', for example "A&B" gives {"A","B"}.
		StringTokenizer tokenizer = new StringTokenizer(divs, "&");
		Vector v = new Vector();
		while (tokenizer.hasMoreTokens()) {
			v.addElement(tokenizer.nextToken());
		}
		String[] divsArray = new String[v.size()];
		v.copyInto(divsArray);
		return computeHeight(x, y, w, h, formatString(fontMetrics, text, w.intValue(), divsArray, false));
	}

    /**
     * Only the number of lines matters: x, w and h are not used, and the result is text.size() *
     * font size.
     */
    protected BigDecimal computeHeight(Number x, Number y, Number w, Number h, Vector text) {
    	int yStart = y.intValue();
    	int localY = yStart;
    	int rowHeight = getFontSize(); 
    	for (int i = 0; i < text.size(); i++) {
    		localY += rowHeight;
    	}
    	return new BigDecimal(localY - yStart);
    }

    /**
     * Заполняет все точки в заданной области, используя указанный цвет.
     *
     * @param x Х-координата прямоугольной области для заполнения.
     * @param y Y-координата прямоугольной области для заполнения.
     * @param w Ширина прямоугольной области
     * @param h Высота прямоугольной области
     * @param colorDef Цвет заполнения
     */
    @SuppressWarnings("unused")
	public void fillRect(Number x, Number y, Number w, Number h, String colorDef) {
        output.append("    (fill-rect ");
        output.append(x.intValue()).append(" ");
        output.append(y.intValue()).append(" ");
        output.append(w.intValue()).append(" ");
        output.append(h.intValue()).append(" ");
        output.append("\"");
        output.append(colorDef).append("\")\n");
    }

    /**
     * Does nothing; use {@link #drawImage(Number, Number, Image)} instead.
     */
    @SuppressWarnings("unused")
	public void drawImage(Number w, Number h, String url) {
    }

    /**
     * Draw image from {@link java.awt.Image}
     * @param x image Ox Coordinate
     * @param y image Oy Coordinate
     * @param image image to draw
     */
    @SuppressWarnings("unused")
	public void drawImage(Number x, Number y, Image image) {
        output.append("    (draw-image ");
        output.append(x.intValue()).append(" ");
        output.append(y.intValue()).append(" ");
        output.append("\"");
        // The image is wrapped in an ImageIcon, Java-serialized and encoded with CodecUtils, so it
        // fits in a quoted Lisp string.
        ImageIcon icon = new ImageIcon(image);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(icon);
            String encodedObject = CodecUtils.bytesToHex(baos.toByteArray());
            output.append(encodedObject).append("\")\n");
        } catch (IOException e) {
            throw new RuntimeException("Ошибка преобразования объекта");
        }
    }

    public static Vector formatString(String text, int width) {
        return formatString(fontMetrics, text, width);
    }

    public static Vector formatString(String text,
                                      int width,
                                      String[] divs,
                                      boolean removeDelimiters) {
        return formatString(fontMetrics, text, width, divs, removeDelimiters);
    }

    /**
     * Форматирует строку для отображения с заданной шириной
     *
     * @param text Строка для печати.
     * @param width Ширина поля печатания.
     * @return Вектор, содержащий информацию о каждом печатаемом куске текста.
     */
    public static Vector formatString(String text, int width, Vector delimiters, boolean removeDel) {
        String[] dels = new String[delimiters.size()];
        delimiters.copyInto(dels);
        return formatString(fontMetrics, text, width, dels, removeDel);
    }

    /**
     * Разбивает текст на строки заданной ширины и возвращает вектор строк.
     */
    public static Vector formatString(FontMetrics fm, String text, int width) {
        if (text == null) {
            return new Vector();
        }
        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(text, "\t\r\n");
        if (st.hasMoreTokens()) {
            sb.append(st.nextToken());
        }
        while (st.hasMoreTokens()) {
            sb = sb.append(" ").append(st.nextToken());
        }
        String string = sb.toString();
        Vector components = new Vector();
        if (string.length() == 0) {
            return components;
        }
        //оценочная-минимальная прикидка кол-ва символов в строке
        //с помощью некоторых ухищрений получаем округленную вниз длину в символах
        int fullCharsInLine = width / Math.max(1, fm.stringWidth(string) / string.length());
        int ibegin = 0;
        while (string.length() > 0) {
            int eind =
                    (string.length() < fullCharsInLine) ?
                    string.length() : fullCharsInLine;
            String snext = string.substring(ibegin, eind);
            while (fm.stringWidth(snext) > width && eind > ibegin) {
                eind--;
                snext = string.substring(ibegin, eind);
            }
            if (snext.length() == 0) {
                eind = ibegin + 1;
                snext = string.substring(ibegin, eind);
            }
            //в этой точке snext содержит подстроку не шире допустимой
            //и ее необходимо подрезать к границе слова
            ibegin = snext.length();
            // If the cut falls inside a word, the code steps back to the last space; with no
            // space, the whole fitted piece is kept.
            if (ibegin < string.length()) {
                if (string.charAt(ibegin) != ' ') {
                    ibegin = snext.lastIndexOf(" ");
                }
                if (ibegin != -1) {
                    snext = snext.substring(0, ibegin);
                    if (string.charAt(ibegin) == ' ') {
                        ibegin++;
                    }
                } else {
                    ibegin = snext.length();
                }
            }
            components.addElement(snext);
            string = string.substring(ibegin);
            ibegin = 0;
        }
        return components;
    }

    public static Vector formatString(FontMetrics fm,
                                      String text,
                                      int width,
                                      String[] divs,
                                      boolean removeDelimiters) {
        Vector vv = new Vector();
        // In removal mode each delimiter is replaced by the next one, so all of them collapse into
        // the last, and the text is split on that last delimiter with the delimiters dropped.
        // Otherwise only the first listed delimiter found splits the text, once, and the delimiter
        // stays at the start of the second part.
        if (removeDelimiters) {
            String sOneDelimiter = new String(text);
            for (int j = 0; j < divs.length - 1; j++) {
                int iBegin = 0;
                int iPos;
                while ((iPos = sOneDelimiter.indexOf(divs[j], iBegin)) != -1) {
                    sOneDelimiter = sOneDelimiter.substring(0, iPos) + divs[j +
                            1] +
                            sOneDelimiter.substring(iPos + divs[j].length());
                    iBegin = iPos + divs[j + 1].length();
                }
            }
            String last = divs[divs.length - 1];
            int iBegin = 0;
            int iPos;
            while ((iPos = sOneDelimiter.indexOf(last, iBegin)) != -1 && last.length() > 0) {
                if (iPos > iBegin) {
                    vv.addElement(sOneDelimiter.substring(iBegin, iPos));
                }
                iBegin = iPos + last.length();
            }
            if (iBegin < sOneDelimiter.length()) {
                vv.addElement(sOneDelimiter.substring(iBegin));
            }
        } else {
            boolean breaked = false;
            for (int j = 0; j < divs.length && !breaked; j++) {
                int iBegin = 0;
                int iPos;
                if ((iPos = text.indexOf(divs[j], iBegin)) != -1) {
                    vv.addElement(text.substring(iBegin, iPos));
                    vv.addElement(text.substring(iPos));
                    breaked = true;
                }
            }
            //если ни одного разделителя не совпало, то добавляем в вектор вызодной строки всю исходную строку
            if (!breaked) {
                vv.addElement(text);
            }
        }
        Vector v = new Vector();
        for (Enumeration en = vv.elements(); en.hasMoreElements();) {
            Vector lines = formatString(fm, (String) en.nextElement(), width);
            for (Enumeration en2 = lines.elements(); en2.hasMoreElements();) {
                v.addElement((String) en2.nextElement());
            }
        }
        return v;
    }

    /**
     * Выбирает новый шрифт для рисования.
     * @param logName Имя шрифта
     * @param style The new font style
     * @param pointSize Новый размер шрифта, в точках
     */
    public void font(String logName, Number style, Number pointSize) {
        output.append("    (font ");
        output.append(quoteString(logName)).append(" ");
        output.append(style.intValue()).append(" ");
        output.append(pointSize.intValue()).append(")\n");
        // The command is recorded first, then the font used for measuring is updated; later
        // measurements use this font.
        Toolkit tk = Toolkit.getDefaultToolkit();
        currentFont = GraphicsEngine.getFontByLogicName(logName, style.intValue(),
                pointSize.intValue());
        fontMetrics = tk.getFontMetrics(currentFont);
    }

    /**
     * Escapes quotes, backslashes, CR and LF so the text reads back as one Lisp string literal. A
     * null string becomes "".
     */
    private String quoteString(String s) {
        //Экранируем кавычки, обратную косую черту и переводы строк

        if (s == null) {
            return "\"\"";
        }
        StringBuffer sb = new StringBuffer("\"");
        int len = s.length();
        for (int idx = 0; idx < len; idx++) {
            char c = s.charAt(idx);
            switch (c) {
                case '\"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\r': sb.append("\\r"); break;
                case '\n': sb.append("\\n"); break;
                default: sb.append(c);
            }
        }
        sb.append("\"");
        return sb.toString();
    }

	protected int getFontSize() {
		return fontMetrics.getFont().getSize();
	}
    
    public Number getTextWidth(String s) {
        return fontMetrics.stringWidth(s);
    }
    
    public static Font getFont() {
    	return currentFont;
    }

	public Rectangle getPageArea() {
		return pageArea;
	}

	public void setPageArea(Rectangle pageArea) {
		this.pageArea = pageArea;
	}

	/**
	 * A null params table is replaced with an empty one, because newPage puts PAGE-NUMBER into it.
	 */
	public void onPageSwitchingStart(String script, Hashtable params) {
		startScript = script;
		if (params == null) {
			params = new Hashtable();
		}
		startParams = params;
	}
	
	public void onPageSwitchingCompleted(String script, Hashtable params) {
		completedScript = script;
		if (params == null) {
			params = new Hashtable();
		}
		completedParams = params;
	}
}
