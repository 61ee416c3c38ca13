/*
 * Lists the limit report columns in declaration order, each carrying the header label shown for
 * it.
 */
package com.melrinia.ui;

enum LimitReportColumn
{
    CODE( "Код статьи" ),
    DESCRIPTION( "Наименование" ),
    SUM_LIMIT( "Лимит" ),
    SUM_FACT( "Исполнено" ),
    SUM_PROCESSING( "На обработке" ),
    SUM_REMAINDER( "Остаток" ),
    PERCENT( "% исполнения" );

    final String label;

    LimitReportColumn( String label )
    {
        this.label = label;
    }
}
