/*
 * Holds parameters for exporting documents of several operations on one account. validate requires
 * non-empty hash and operation code lists plus account and organization ids, and the two lists
 * must have the same length.
 */
package com.melrinia.sinker.export.json;

import java.util.List;

public class OperationDocumentsRequest {
    public List<String> hashs;
    public List<String> operCodes;
    public Long accountId;
    public Long organizationId;
    /**
     * Primitive, so an absent value reads as false and validate never rejects it.
     */
    public boolean isExternal;

    public void validate() {
        if (hashs == null || hashs.isEmpty())
            throw new RuntimeException("Отсутствуют хэш-коды операций");
        if (operCodes == null || operCodes.isEmpty())
            throw new RuntimeException("Отсутствуют коды операций");
        if (accountId == null)
            throw new RuntimeException("Отсутствует идентификатор счета");
        if (organizationId == null)
            throw new RuntimeException("Отсутствует идентификатор организации");
        // Reached only after both lists are known to be non-null. Three hashes with two codes fail
        // here.
        if (hashs.size() != operCodes.size())
            throw new RuntimeException("Передаваемое количество хэш-кодов операций и количество кодов операций должно совпадать");
    }
}
