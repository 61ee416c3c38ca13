/*
 * Flattens a Contract and its ContractPayer list into a read-only response object. The constructor
 * copies each contract field under a response name, converts the ids to text and the sum-control
 * flag to a boolean, and wraps every payer in a ContractPayerInfo. The getters only return stored
 * values, so everything the response exposes is fixed at construction time.
 */
package com.melrinia.sinker.services.impl.contract.model;

import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.ContractPayer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContractResponse
{
    // Идентификатор договора
    private final String contractId;
    // Идентификатор клиента
    private final String clientId;
    // состояние
    private final int status;
    // версия
    private final long version;
    // номер договора
    private final String contractNum;
    // дата заключения
    private final Date concludeDate;
    // дата начала действия договора
    private final Date beginDate;
    // дата окончания действия договора
    private final Date endDate;
    // сумма (начальное состояние) исполнения договора
    private final BigDecimal startingExecutedSum;
    // сумма исполнения договора
    private final BigDecimal executed;
    // сумма обрабатываемых документов
    private final BigDecimal onProcessing;
    // сумма договора
    private final BigDecimal contractSum;
    // контрагент
    private final String partner;
    // ИНН контрагента
    private final String partnerInn;
    // КПП Контрагента
    private final String partnerKpp;
    // описание договора
    private final String details;
    // контролировать исполнение
    private final Boolean sumControl;

    // плательщики по договору
    private final List<ContractPayerInfo> payers = new ArrayList<ContractPayerInfo>();

    /**
     * Both arguments are dereferenced, so neither the contract nor the payer list may be null; an
     * empty payer list gives an empty payers list.
     */
    public ContractResponse(final Contract contract, final List<ContractPayer> contractPayers)
    {
        this.contractNum = contract.contractNum;
        this.concludeDate = contract.contractConcludeDate;
        this.beginDate = contract.contractBeginDate;
        this.endDate = contract.contractEndDate;
        this.startingExecutedSum = contract.startingExecutedSum;
        this.contractSum = contract.contractSum;
        // The contract's counteragent fields are exposed under partner names.
        this.partner = contract.counteragent;
        this.partnerInn = contract.counteragentInn;
        this.partnerKpp = contract.counteragentKpp;
        this.details = contract.details;
        // Only the exact string "1" gives true; "0", any other text or null gives false, so this
        // field is never null even though it is a Boolean.
        this.sumControl = "1".equals(contract.isSumControl);
        this.status = contract.status;
        this.version = contract.version;
        // Both ids are turned into text with String.valueOf, so a numeric id 42 is returned as
        // "42".
        this.contractId = String.valueOf(contract.id);
        this.clientId = String.valueOf(contract.mclientId);
        this.onProcessing = contract.onProcessing;
        this.executed = contract.executed;

        for (final ContractPayer cp : contractPayers)
        {
            // Each payer's id is also converted to text, while the payer name is copied as is;
            // payers keep the order of the input list.
            payers.add(new ContractPayerInfo(String.valueOf(cp.payerId), cp.payer));
        }
    }

    public String getContractId()
    {
        return contractId;
    }

    public String getClientId()
    {
        return clientId;
    }

    public int getStatus()
    {
        return status;
    }

    public long getVersion()
    {
        return version;
    }

    public String getContractNum()
    {
        return contractNum;
    }

    public Date getConcludeDate()
    {
        return concludeDate;
    }

    public Date getBeginDate()
    {
        return beginDate;
    }

    public Date getEndDate()
    {
        return endDate;
    }

    public BigDecimal getStartingExecutedSum()
    {
        return startingExecutedSum;
    }

    public BigDecimal getExecuted()
    {
        return executed;
    }

    public BigDecimal getOnProcessing()
    {
        return onProcessing;
    }

    public BigDecimal getContractSum()
    {
        return contractSum;
    }

    public String getPartner()
    {
        return partner;
    }

    public String getPartnerInn()
    {
        return partnerInn;
    }

    public String getPartnerKpp()
    {
        return partnerKpp;
    }

    public String getDetails()
    {
        return details;
    }

    public Boolean getSumControl()
    {
        return sumControl;
    }

    /**
     * Returns the list held by this object rather than a copy.
     */
    public List<ContractPayerInfo> getPayers()
    {
        return payers;
    }
}
