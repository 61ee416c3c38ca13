/*
 * Gives JasperReports reports a scriptlet that formats tax numbers, trimming them and inserting
 * dashes only when exactly 15 characters remain.
 */
package com.melrinia.ibank.export.scriptlet;

import net.sf.jasperreports.engine.JRDefaultScriptlet;

public class CustomScriptlet extends JRDefaultScriptlet
{
    public static final String CUSTOM_SCRIPTLET_PARAMETER_NAME = "CUSTOM_GLOBAL_SCRIPTLET";

    public String formatTaxNumber(String taxNum)
    {
        // Null becomes an empty string, so callers never receive null.
        String res = taxNum == null? "" : taxNum.trim();
        // For example, "123456789012345" becomes "123-456-789012345"; other lengths are returned
        // trimmed but unchanged.
        if (res.length() == 15)
            res = res.substring(0,3)+"-"+res.substring(3,6)+"-"+res.substring(6);

        return res;   
    }
}
