/*
 * Matches content objects whose field "1" value, cut before its last slash, equals the
 * CONTRACT_NUM query parameter read at construction.
 */
package com.melrinia.sinker;

import com.melrinia.document.DefaultContent;
import com.melrinia.util.Predicate;

import java.util.Map;

class ContractNumberFilter implements Predicate
{
	private String contractNumber;
	
	ContractNumberFilter(Map queryParams) {
		this.contractNumber = (String) queryParams.get("CONTRACT_NUM");
	}
	
    @Override
    public boolean matches(Object obj)
    {
        String  link = ((DefaultContent) obj).getValue("1");
        int idx = link.lastIndexOf('/');
        // For example, "12/7" is cut to "12" and so matches contract "12".
        return contractNumber.equals(link.substring(0, idx));
    }
}
