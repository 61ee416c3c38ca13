/*
 * Holds a request for operation documents given as parallel arrays, where hashs[i] and
 * operCodes[i] describe the same operation. validate rejects null arrays and ids first, so the
 * length comparison never touches a null array.
 */
package com.melrinia.sinker.export.json;

public class OperationDocumentsRequest {

    public String[] hashs;
    public String[] operCodes;
    public Long accountId;
    public Long organizationId;
    public boolean isExternal;

    public void validate() {
        if (hashs == null) {
            throw new RuntimeException("Отсутствуют хэш-коды операций");
        }
        if (operCodes == null) {
            throw new RuntimeException("Отсутствуют коды операций");
        }
        if (accountId == null) {
            throw new RuntimeException("Отсутствует идентификатор счета");
        }
        if (organizationId == null) {
            throw new RuntimeException("Отсутствует идентификатор организации");
        }
        // For example, three hashes with two codes throw. Two empty arrays pass.
        if (hashs.length != operCodes.length) {
            throw new RuntimeException("Передаваемое количество хэш-кодов операций и количество кодов операций должно совпадать");
        }
    }
    
}
