package com.melrinia.ui;

/**
 * Columns of the budget report export, in output order; the constant names are the keys read
 * from each row.
 */
enum DataField {
    CODE("Код статьи"),
    DESCRIPTION("Наименование"),
    SUM_LIMIT("Лимит"),
    SUM_FACT("Исполнено"),
    SUM_PROCESSING("На обработке"),
    SUM_REMAINDER("Остаток"),
    PERCENT("% исполнения");

    final String caption;

    DataField(String caption) {
        this.caption = caption;
    }
}
