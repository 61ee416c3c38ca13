/*
 * Names the report's columns, each carrying a Russian header label.
 */
package com.melrinia.ui;

enum ReportColumn {
    CLIENT_NAME( "Клиент" ),
    CLIENT_INN( "ИНН клиента" ),
    MESSAGES( "Количество сообщений" ),
    PARTS( "Количество SMS" );
    
    final String label;

    ReportColumn( String label ) {
        this.label = label;
    }
}
