/*
 * BIC entry that carries only a bank name, whose named content uses the keys BIK and BANK_NAME
 * rather than SWIFTInfo's BIC and NAME.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;

public class UkrainSWIFTInfo extends BIC {

    public String name;

    @Override
    public String toString() {
        return "bic=" + bic + ", name=" + name;
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        DefaultContent result = new DefaultContent("");
        result.add("BIK", this.bic);
        result.add("BANK_NAME", name);
        return result;
    }

}
