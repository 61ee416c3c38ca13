/*
 * Contract for a query that takes a database session and a document content and returns a list of
 * results.
 */
package com.melrinia.ui;

import com.melrinia.util.DatabaseSession;

import com.melrinia.document.DocumentContent;

import java.util.List;

public interface ExportQuery {

    public abstract List query(DatabaseSession datasession, DocumentContent documentcontent)
            throws Exception;
}
