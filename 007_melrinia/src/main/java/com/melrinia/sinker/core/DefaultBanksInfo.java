/*
 * Holds one default-banks row as a numeric code plus a JSON context string. It converts that row
 * to a "ref/default_banks" key-value form or a "default_banks" record, and fills it back from
 * key-value content.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class DefaultBanksInfo {

    //CODE        = код системы
    //CONTEXT     = Json = {"BANK_BIC":"000000000","BANK_OUR_ACC":"40000000000000000000","BANK_CONT_ACC":"30000000000000000000"}

    public long code;
    public String context;

    public DefaultBanksInfo() {
    }

    public DefaultBanksInfo(KeyValueContent dc) {
        fromDefaultContent(dc);
    }

    public KeyValueContent toDefaultContent() {
        final KeyValueContent dc = new KeyValueContent("ref/default_banks");
        dc.putField("CODE", Long.toString(code));
        dc.putField("CONTEXT", context);
        return dc;
    }

    public DocumentContent toDocumentContent() {
        // Columns are positional: the code as decimal text first, then the context.
        return RecordConverter.buildRecord("default_banks", new Object[]
                {
                    Long.toString(code), context
                });
    }

    public void fromDefaultContent(KeyValueContent dc) {
        this.context = dc.getString("1");
        this.code = Long.parseLong(dc.getString("0"));
    }

}
