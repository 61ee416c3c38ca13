/*
 * Bank-scheme reference record of type bank_branches. Its public fields hold a branch's bank
 * identifier, address, three forms of name and a numeric branch id.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * {@link PlainRef}<br/>
 * Таблица: {@code bank_branches}<br/>
 * Хранилище: {@link RefUpdateScheme#TUS_IBANK}
 * <p/>
 * Хранит информацию об отделениях банка
 */
@Ref(type = "bank_branches", scheme = RefUpdateScheme.TUS_IBANK)
public class BankBranchInfo extends PlainRef { 
    public String bik;
    public String address;
    public String name;
    public String shortName;
    public String engName;
    public long   branchId;
    
    @Override
    public String toString() {
        // Prints all six fields separated by commas; a null string field appears as "null".
        StringBuilder b = new StringBuilder()
        .append("bik=").append(bik)
        .append(", address=").append(address)
        .append(", name=").append(name)
        .append(", shortName=").append(shortName)
        .append(", engName=").append(engName)
        .append(", branchId=").append(branchId);
        return b.toString();
    }
}
