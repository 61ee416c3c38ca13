package com.melrinia.xls;

import com.melrinia.ui.TermPair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.sf.jxls.transformer.XLSTransformer;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class ExportXls {

    /**
     * @param type           переключатель типа построителя контекста (report, doc_list)
     * @param data           данные
     * @param inTemplate     шаблон
     * @param out            выходное направление
     * @param columnsToHide  имена свойств через ";", которые нужно скрыть при генерации
     * @param headerDataType дополнительные значения заголовка
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    public static void export(String type, Object data, InputStream inTemplate, OutputStream out, String columnsToHide, Map headerDataType) throws IOException, InvalidFormatException {
        // The builder type is picked from the string type, and headerDataType is passed in as the
        // builder's params.
        Map context = BuilderFactory.getBuilder(data, type, headerDataType).build();

        XLSTransformer transformer = new XLSTransformer();

        // A null or empty columnsToHide hides no columns.
        if (null != columnsToHide && 0 != columnsToHide.length()) {
            transformer.setColumnPropertyNamesToHide(splitColumns(columnsToHide));
        }
        // The workbook is written to out; neither stream is closed here.
        transformer.transformXLS(inTemplate, context).write(out);
    }

    public static void export(String type, TermPair tp, InputStream inTemplate, OutputStream out, String columnsToHide) throws IOException, InvalidFormatException {
        export(type, tp, inTemplate, out, columnsToHide, null);
    }
    
    /**
     * Each name is wrapped in single quotes: "a;b" gives "'a'", "'b'". Empty parts stay as "''".
     */
    private static String[] splitColumns(String v) {
        final String[] res = v.split(";");
        for(int i = 0; i < res.length; i++) {
            res[i] = "'" + res[i] + "'";
        }
        return res;
    }
}
