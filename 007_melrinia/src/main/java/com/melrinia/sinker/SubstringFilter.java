package com.melrinia.sinker;

import com.melrinia.util.Predicate;

/**
 * Условие NOT_LIKE расширенного фильтра операций: принимает значения, не содержащие заданный
 * текст (без учета регистра, как и сам запрос операций).
 */
class SubstringFilter implements Predicate {

    private String text;

    public SubstringFilter( String text ) {
        this.text = text == null ? "" : text.toLowerCase();
    }

    public boolean matches( Object obj ) {
        return obj == null || obj.toString().toLowerCase().indexOf( text ) < 0;
    }
}
