/*
 * Looks up a client record by id through getClientInfo, then either returns its NAME field or
 * tests whether its TYPE field is the string "5".
 */
package com.melrinia.ui;

public class BankAccountInfo extends AbstractAccountService implements AccountInfoProvider{

    public String getAccountName(long id) {
        Record clientInfo = getClientInfo(id);
        return (String)clientInfo.getValue("NAME");
    }

    public boolean isSpecialAccount(long acc){
        Record clientInfo = getClientInfo(acc);
        return "5".equals(clientInfo.getValue("TYPE"));
    }
}
