package com.melrinia.ui;

import com.melrinia.document.DocumentContent;

import java.util.List;

/**
 * Runs a query for the given session and document and returns the result rows.
 */
public interface ExportQuery {

    public abstract List query(DataSession datasession, DocumentContent documentcontent)
            throws Exception;
}
