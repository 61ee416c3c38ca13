package com.melrinia.support;

import java.util.HashMap;

/**
 * Таблица числовых значений для типов документов, представлен как Map <String, Integer>
 */
final class DocTypeWeights extends HashMap {

    DocTypeWeights() {
        // Keys are document type paths; values are Integer weights.
        put("doc/letter", 8);
        put("doc/ua_currency_convert", 28);
        put("doc/ua_currency_payment", 59);
        put("doc/ua_currency_purchase", 38);
        put("doc/ua_currency_sale", 25);
        put("doc/pay_sheet", 18);
        put("doc/card_prolongation", 7);
        put("doc/fire_staff_order", 6);
        put("doc/assign_card_order", 6);
    }
}
