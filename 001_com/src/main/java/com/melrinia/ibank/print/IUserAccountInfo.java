/*
 * Read-only client account details, where the bank name, BIC and correspondent account depend on
 * the value date passed in.
 */
package com.melrinia.ibank.print;

import java.util.Date;

public interface IUserAccountInfo {

    String getBankName(Date valueDate);

    String getBankBic(Date valueDate);

    String getCorrAccount(Date valueDate);

    boolean isBankCorrespondent();

    String getClientName();

    String getClientInn();

    String getClientKpp();

    String getClientAccount();

    String getCurrency();
}
