/*
 * Holds one allowed group of signing employees, keyed by branch and account or by document type,
 * as matched by the sign-record queries.
 */
package com.melrinia.sinker.core.sign;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SignCombination {

  public String branchId;

  public String account;

  public String docType;

  public Long[] employeeIds;

  public SignCombination() {
    super();
  }
  /**
   * Returns a fresh HashSet on each call, so repeated ids collapse and callers may change the
   * result without touching the array.
   */
  public Set getEmployeeIds() {
    return new HashSet(Arrays.asList(employeeIds));
  }

  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();
    s.append("SignCombination[");
    s.append("account=").append(account).append(", ");
    s.append("branchId=").append(branchId).append(", ");
    s.append("docType=").append(docType).append(", ");
    s.append("employeeIds=").append(getEmployeeIds()).append("]");
    return s.toString();
  }
}
