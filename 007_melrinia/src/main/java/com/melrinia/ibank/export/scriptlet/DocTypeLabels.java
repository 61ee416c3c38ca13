/*
 * Maps document type keys to short printed labels; GlobalScriptlet shares one instance as
 * IN_CATALOG_DOC_TYPES.
 */
package com.melrinia.ibank.export.scriptlet;

import java.util.HashMap;

/**
 * A raw HashMap, so lookups return Object and callers cast to String.
 */
final class DocTypeLabels extends HashMap {
    DocTypeLabels() {
        put("doc/payment", "Пл. поруч.");
        put("doc/incoming_payment_request", "Пл. треб.");
        put("doc/incoming_encashed_contract", "Инк. поруч.");
        put("ext_payment", "Вн. плат. поруч.");
        put("memorial_order", "Мем. орд.");
    }
}
