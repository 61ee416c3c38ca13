/*
 * Carries the parameters of a reference query: which fields to return, a query text, page number
 * and size, sorting fields and optional field name mappings. It can be filled by the full
 * constructor, by the no-argument constructor with every value null, or from a RequestParam.
 * RequestParam values are parsed once, in the constructor.
 */
package com.melrinia.sinker.services.impl.reference;

import com.melrinia.sinker.services.rest.validation.Valid;
import com.melrinia.sinker.web.protocol.RequestParam;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class ThesaurusRequest {

    private String[] fields;
    private String query;
    private Integer pageNumber;
    private Integer pageSize;
    private String[] sortingFields;

    /**
     * Сопоставления имён полей
     */
    @Valid
    private List<FieldNameMapping> fieldNameMappings;

    public ThesaurusRequest() {
    }

    public ThesaurusRequest(String[] fields, String query, Integer pageNumber, Integer pageSize, String[] sortingFields,
                            List<FieldNameMapping> fieldNameMappings) {
        this.fields = fields;
        this.query = query;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.sortingFields = sortingFields;
        this.fieldNameMappings = fieldNameMappings;
    }

    /**
     * This constructor never sets fieldNameMappings, so hasAliasMap returns false for requests
     * built from a RequestParam.
     */
    public ThesaurusRequest(RequestParam requestParam) {
        if (requestParam.containsKey("FIELDS")) {
            // Values are split on ';', e.g. "a;b" gives [a, b]; a missing key leaves the array
            // null rather than empty.
            this.fields = requestParam.getProperty("FIELDS").split(";");
        }
        this.query = requestParam.getProperty("QUERY");
        // An absent key gives null. A value that is not an integer makes Integer.valueOf throw
        // NumberFormatException out of the constructor.
        this.pageNumber = Optional.ofNullable(requestParam.getProperty("PAGE_NUMBER"))
                .map(Integer::valueOf)
                .orElse(null);
        this.pageSize = Optional.ofNullable(requestParam.getProperty("PAGE_SIZE"))
                .map(Integer::valueOf)
                .orElse(null);
        if (requestParam.containsKey("SORTING_FIELDS")) {
            this.sortingFields = requestParam.getProperty("SORTING_FIELDS").split(";");
        }
    }

    public String[] getFields() {
        return fields;
    }

    public String getQuery() {
        return query;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public String[] getSortingFields() {
        return sortingFields;
    }

    public List<FieldNameMapping> getFieldNameMappings() {
        return fieldNameMappings;
    }

    public boolean hasAliasMap() {
        // Null and empty lists are treated the same, so callers need no separate null check.
        if (this.fieldNameMappings == null || this.fieldNameMappings.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Arrays.toString prints a null array as "null", so unset arrays stay visible in the
        // output.
        return new StringBuilder("ThesaurusRequest{")
                .append("fields=").append(Arrays.toString(fields))
                .append(", query='").append(query).append('\'')
                .append(", pageNumber=").append(pageNumber)
                .append(", pageSize=").append(pageSize)
                .append(", sortingFields=").append(Arrays.toString(sortingFields))
                .append(", fieldNameMappings=").append(fieldNameMappings)
                .append('}')
                .toString();
    }


}
