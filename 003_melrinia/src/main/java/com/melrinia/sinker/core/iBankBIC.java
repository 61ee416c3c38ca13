/*
 * Extends BIC with a branch id, a branch name and a name as plain public fields.
 */
package com.melrinia.sinker.core;

public class iBankBIC extends BIC {

    public String branchId;
    public String branchName;
    public String name;

}
