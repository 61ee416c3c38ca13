/*
 * Groups the signature values of one statement operation. The key id is fixed at construction,
 * while the sign, sign time, owner key info and operator id are set afterwards through setters
 * that return this, so the calls can be chained.
 */
package com.melrinia.sinker.services.impl.statement.model;

class StatementSignInfo {

    private final String keyId;
    private String signTime;
    private String sign;
    private String ownerKeyInfo;
    private String operatorId;

    /**
     * Package-private, so only code in this package creates instances, and keyId is the only value
     * required up front.
     */
    StatementSignInfo(String keyId) {
        this.keyId = keyId;
    }

    String getKeyId() {
        return keyId;
    }

    String getSignTime() {
        return signTime;
    }

    StatementSignInfo setSignTime(String signTime) {
        this.signTime = signTime;
        return this;
    }

    String getSign() {
        return sign;
    }

    StatementSignInfo setSign(String sign) {
        this.sign = sign;
        return this;
    }

    String getOwnerKeyInfo() {
        return ownerKeyInfo;
    }

    StatementSignInfo setOwnerKeyInfo(String ownerKeyInfo) {
        this.ownerKeyInfo = ownerKeyInfo;
        return this;
    }

    String getOperatorId() {
        return operatorId;
    }

    StatementSignInfo setOperatorId(String operatorId) {
        this.operatorId = operatorId;
        return this;
    }
}
