package com.melrinia.ui;

import java.util.StringTokenizer;

/**
 * Представляет выражение вида A IN ('V1', 'V2', ...)
 * 
 */
final class InExpression extends QueryExpression {
    // список параметров оператора in
    private String[] values;
    // наименование поля в выражении
    private String fieldName;

    /**
     * @param fieldName наименование поля в выражении
     * @param type всегда 7, операция in
     * @param values список парметров in
     */
    InExpression(String fieldName, int type, String values)
    throws DocumentQueryException {
        // Only code 7 denotes IN. Any other code is a caller error, so an unchecked exception is
        // thrown instead of a parse error.
        if (type != 7) {
            throw new IllegalArgumentException("Operation is not 'IN'");
        }
        this.values = parseValues(values);
        this.fieldName = fieldName;        
    }
    
    /**
     * @return наименование поля в выражении
     */
    @Override
    public String getFieldName() {
        return fieldName;
    }
    
    /**
     * @return список парметров in
     */
    @Override
    public Object getValues() {
        return values;
    }
    
    /**
     * Пропарсить список параметров оператора in
     * @param str строка параметров, разделенных запятой
     * @return массив строковых параметров
     */
    private String[] parseValues(String str) throws DocumentQueryException {
        // минимальный список параметров - 'A', то есть 3 знака
        if (str.length() < 3) {
            throw new DocumentQueryException(
               "query.parse.wronginexpr", new Object[] { str }        
            );        
        }        
        // Splitting on every comma means a quoted value that contains a comma is split apart and
        // then fails the quote check.
        StringTokenizer tokenizer = new StringTokenizer(str, ",");
        int count = tokenizer.countTokens();
        String[] values = new String[count];
        
        for (int i = 0; i < count; i++) {
            // для каждого параметра в списке проверяем наличие
            // одинарных кавычек с каждой стороны
            String value = tokenizer.nextToken().trim();
            
            // An unquoted NULL, in any letter case, is stored as a Java null, while 'NULL' in
            // quotes stays the literal text.
            if (value.equalsIgnoreCase("NULL")) {
                values[i] = null;
                continue;
            }
            
            // An empty value '' is rejected, because a value needs at least one character between
            // the quotes.
            if ((value.length() <= 2)
                || (value.charAt(0) != '\''
                    || value.charAt(value.length() - 1) != '\'')                    
            ) {
                throw new DocumentQueryException(
                    "query.parse.wronginexpr", new Object[] { str }
                );
            }
            
            values[i] = value.substring(1, value.length() - 1);
        }
        
        return values;
    }
    
    /**
     * @return строку вида 'A IN ("V1","V2")'
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        
        buf.append(fieldName);
        buf.append(" IN (");        
        
        for (int i = 0; i < values.length; i++) {
            if (i != 0) buf.append(',');
            // A null value is printed as "null" inside double quotes, so this string is not parsed
            // back the same way.
            buf.append('"' + values[i] + '"');
        }
        
        buf.append(')');
        return buf.toString();
    }

}
