package com.melrinia.harver.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrinia.util.XmlElement;
import org.junit.jupiter.api.Test;

/** The client's accounts as the local services read them from its client info (MiniStatementLoader's balance). */
class AccountRegistryTest {

    @Test
    void aBankAccountAndACardAccountAreFoundByTheirNumbers() {
        AccountRegistry registry = new AccountRegistry(new XmlElement().parse("<ClientInfo>"
                + "<Bank name=\"Bank\"><ClientAccounts><Account number=\"26001\" current_balance=\"10.00\"/></ClientAccounts></Bank>"
                + "<ClientCardsAccounts><acc acc_id=\"7\" acc_number=\"26250\" current_balance=\"5.00\"/></ClientCardsAccounts>"
                + "</ClientInfo>"));
        assertEquals("10.00", registry.getAccount("26001").getFieldValue("CURRENT_BALANCE"));
        assertEquals("5.00", registry.getAccount("26250").getFieldValue("CURRENT_BALANCE"));
    }
}
