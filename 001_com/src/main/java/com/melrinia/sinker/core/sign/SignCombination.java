package com.melrinia.sinker.core.sign;

import com.melrinia.sinker.core.JeevesOrm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds one allowed set of signing employees, tied either to an account and branch or to a
 * document type, as loaded through the DAO.
 */
public class SignCombination extends JeevesOrm {
    public String account;
    public String branchId;
    public String docType;
    public Long[] employeeIds;

    /**
     * Builds a new set on each call, so changing it leaves the array intact; repeated IDs
     * collapse, so {5, 5, 7} gives size 2.
     */
    public Set<Long> getEmployeeIds() {
        return new HashSet<Long>(Arrays.asList(employeeIds));
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(SignCombination.class.getSimpleName()).append("[");
        sb.append("account=").append(account).append(", ");
        sb.append("branchId=").append(branchId).append(", ");
        sb.append("docType=").append(docType).append(", ");
        sb.append("employeeIds=").append(getEmployeeIds()).append("]");
        return sb.toString();
    }
}
