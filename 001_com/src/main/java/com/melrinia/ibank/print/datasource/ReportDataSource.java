package com.melrinia.ibank.print.datasource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * Объект данных для печати
 * Содержит заголовок, данные по форме, список данных в табличной части.
 */
public class ReportDataSource implements JRDataSource {

	/**
	 * Field names starting with this prefix are read from the header map, with the prefix
	 * stripped: "HEADER_NAME" looks up "NAME".
	 */
	private static final String HEADER_FIELD_PREFIX = "HEADER_";
	
	/**
	 * Field names starting with this prefix are read from the current data row, with the prefix
	 * stripped.
	 */
	private static final String TOPIC_FIELD_PREFIX = "TOPIC_";

    private final Map<String, ?> header;
    private final Iterator<? extends Map<String, ?>> data;
    /**
     * Current row; stays null until next() has returned true once.
     */
    private Map<String, ?> element;
    private final Map<String, Object> additionalFields;
    /**
     * True until next() is first called, so an empty iterator still yields exactly one empty row.
     */
    private boolean firstIteration;

    public ReportDataSource(Map<String, ?> header,
                            Iterator<? extends Map<String, ?>> data,
                            Map<String, Object> additionalFields) {
        this.header = header;
        this.data = data;
        // A null map of additional fields becomes an empty map, so getFieldValue never has to
        // check it.
        this.additionalFields = (additionalFields != null) ? additionalFields : new HashMap<String, Object>();
        firstIteration = true;
    }

    /**
     * Осуществляем перемещение к следующему элементу строки данных
     *
     * Если строка пуста, то тоже позволяем отработать next внутри тела отчета.
     * Это позволяет обрабатывать пустой список оповещений, например
     */
    public boolean next() throws JRException {
       if (data.hasNext()) {
          this.element = data.next();
          firstIteration = false;

          return true;
       } else {
          // With no data at all, one empty row is returned so the report body still runs once;
          // TOPIC_ fields then come out null.
          if (firstIteration) {
             this.element = new HashMap<String, Object>();
             firstIteration = false;

             return true;
          }

          return false;
       }
    }
    
    /**
	 * Метод предназначен для получения значений полей: из заголовка, текущей строки данных
	 * или дополнительных полей
	 */
	public Object getFieldValue(JRField field) throws JRException {
		String fieldName = field.getName();
		if (fieldName.startsWith(HEADER_FIELD_PREFIX)) {
			fieldName = fieldName.substring(HEADER_FIELD_PREFIX.length());
			return header.get(fieldName);
		} else if (fieldName.startsWith(TOPIC_FIELD_PREFIX)) {
			fieldName = fieldName.substring(TOPIC_FIELD_PREFIX.length());
			// Calling this before next() has returned true fails, because element is still null.
			return element.get(fieldName);
		} else { // остальные поля берутся из дополнительных полей
			return additionalFields.get(fieldName);
		}
	}

}
