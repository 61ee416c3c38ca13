/*
 * Looks up accounts by filter.
 */
package com.melrinia.imp.core.source;

import com.melrinia.imp.core.content.InfAccount;
import com.melrinia.imp.core.content.InfAccountFilter;

import java.util.List;

public interface IAccountSource {

    List<InfAccount> getAccounts(InfAccountFilter filter);

    /**
     * Takes the first account in getAccounts order, or null when nothing matches.
     */
    default InfAccount findAccount(InfAccountFilter filter) {
        List<InfAccount> list = getAccounts(filter);
        return !list.isEmpty() ? list.get(0) : null;
    }
}
