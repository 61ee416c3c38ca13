package com.melrinia.sinker;

import java.util.Date;

/**
 * Фильтр для выбора записей, не являющихся датами
 */
final class NotDateFilter extends AbstractObjectFilter {

    @Override
    public boolean accept( Object obj ) {
        // null is not an instance of Date, so null is accepted.
        return !( obj instanceof Date );
    }
}
