/*
 * Builds the report's related-document settings from the "contract_report" resource
 * "ref/related_docs" and keeps them in a static field for later calls. Plain entries name a
 * document type and a top-level field to search. List entries also name a list field whose
 * subfield is searched. Entries that do not fit the document definitions are filtered out while
 * the lists are built. CurmRelatedDocs, Doc and DocWithListField only carry the results, and
 * callers reach them through getContractReportDocTypes.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.util.Messages;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds related-document settings, built once from the "contract_report" resource and then reused.
 * The lazy init is not synchronized, so two threads may both build it, with the same result.
 */
class CurmRelatedDocsHolder {
    /**
     * Stays null until a build completes. A thrown exception leaves it null, so the next call
     * tries again.
     */
    private static CurmRelatedDocs curmCurmRelatedDocs;

    private CurmRelatedDocsHolder() {
    }

    /**
     * The settings map must contain "docs" and "docsWithListFields", each a list of string maps.
     * If either key is absent, the stream call on null throws.
     */
    static CurmRelatedDocs getContractReportDocTypes() throws SinkerException {
        if (curmCurmRelatedDocs == null) {
            Map settings = Handler.getResource("contract_report", "ref/related_docs");
            if (settings == null) {
                throw new SinkerException(4, Messages.get("ResourceNotFound"));
            }
            // Entries whose searchField (upper-cased) is not a field of the document type are
            // dropped, not reported.
            List<Doc> docs = ((List<Map<String, String>>) settings.get("docs")).stream()
                .filter(doc -> {
                    ContentMeta docDef = ContentConverter.getDocDef(doc.get("docType"));
                    return docDef.getField(doc.get("searchField").toUpperCase()) != null;
                })
                .map(doc -> new Doc(doc.get("docType"), doc.get("searchField")))
                .collect(Collectors.toList());

            // Keeps entries only when searchField names a subfield of listField; a listField
            // missing from the definition throws instead of being skipped.
            List<DocWithListField> docsWithListFields = ((List<Map<String, String>>) settings.get("docsWithListFields"))
                .stream()
                .filter(doc -> {
                    ContentMeta docDef = ContentConverter.getDocDef(doc.get("docType"));
                    String listFieldName = doc.get("listField").toUpperCase();
                    ContentField listField = docDef.getField(listFieldName);
                    List<String> listSubfieldNames = listField.getFields()
                        .stream()
                        .map(ContentField::getName)
                        .collect(Collectors.toList());
                    return listSubfieldNames.contains(doc.get("searchField").toUpperCase());
                })
                .map(doc -> new DocWithListField(doc.get("docType"), doc.get("searchField"), doc.get("listField")))
                .collect(Collectors.toList());

            // The field is assigned only after both lists are fully built, so a failure in either
            // filter caches nothing.
            curmCurmRelatedDocs = new CurmRelatedDocs(docs, docsWithListFields);
        }
        return curmCurmRelatedDocs;
    }

    static class CurmRelatedDocs {
        private List<Doc> docs;
        private List<DocWithListField> docsWithListFields;

        CurmRelatedDocs(List<Doc> docs, List<DocWithListField> docsWithListFields) {
            this.docs = docs;
            this.docsWithListFields = docsWithListFields;
        }

        List<Doc> getDocs() {
            return docs;
        }

        List<DocWithListField> getDocsWithListFields() {
            return docsWithListFields;
        }
    }

    static class Doc {
        private String docType;
        private String searchField;

        Doc(String docType, String searchField) {
            this.docType = docType;
            this.searchField = searchField;
        }

        String getDocType() {
            return docType;
        }

        String getSearchField() {
            return searchField;
        }
    }

    /**
     * Adds the name of the list field whose rows hold searchField, for documents where the value
     * is kept inside a list rather than in a top-level field.
     */
    static class DocWithListField extends Doc {
        private String listField;

        DocWithListField(String docType, String searchField, String listField) {
            super(docType, searchField);
            this.listField = listField;
        }

        String getListField() {
            return listField;
        }
    }
}
