/*
 * Holds one contract payer as an id and a name, both already text, for the payer list of a
 * ContractResponse.
 */
package com.melrinia.sinker.services.impl.contract.model;

class ContractPayerInfo
{
    private final String payerId;
    private final String payerName;

    ContractPayerInfo(final String payerId, final String payerName)
    {
        this.payerId = payerId;
        this.payerName = payerName;
    }

    public String getPayerId()
    {
        return payerId;
    }

    public String getPayerName()
    {
        return payerName;
    }
}
