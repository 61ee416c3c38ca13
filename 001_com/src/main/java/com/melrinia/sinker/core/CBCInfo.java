package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * {@link PlainRef}<br/>
 * Таблица: {@code cbc}<br/>
 * Хранилище: {@link RefUpdateScheme#TUS_IBANK}
 * <p/>
 * Информация о кодах бюджетной классификации
 */
@Ref(type = "cbc", scheme = RefUpdateScheme.TUS_IBANK)
public class CBCInfo extends PlainRef { 

    public String cbc;
    public String description;
    
    @Override
    public String toString() {
        // The output label is kbk although the field is cbc.
        StringBuilder b = new StringBuilder()
        .append("kbk=").append(cbc)
        .append(", description=").append(description);
        return b.toString();
    }
}
