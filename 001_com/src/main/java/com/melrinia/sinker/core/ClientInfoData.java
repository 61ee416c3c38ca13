/*
 * Wraps three caller-supplied structures (a main info map, a permission map and a list of bank
 * maps) and looks values up in them without copying them. Nested values are read by casting
 * untyped entries: SalaryProject as a string map, Multiclients as a list of string maps, and each
 * bank's Accounts as a list of account maps.
 */
package com.melrinia.sinker.core;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClientInfoData {

	private Map<String, Object> mainClientInfo;
	private Map<String, String> permissions;
	private List<Map<String, Object>> banks;

	public ClientInfoData(Map<String, Object> mainClientInfo, Map<String, String> permissions, List<Map<String, Object>> banks) {
		this.mainClientInfo = mainClientInfo;
		this.permissions = permissions;
		this.banks = banks;
	}

	public String getMainProperty(String prop){
		return (String)mainClientInfo.get(prop);
	}

	public String getPermission(String permissionCode){
		return permissions.get(permissionCode);
	}

	public String getSalaryProjectProperty(String prop) {
		// Throws NullPointerException when the main info has no SalaryProject entry, and
		// ClassCastException when that entry is not a Map.
		Map<String, String> salaryProject = (Map<String, String>) mainClientInfo.get("SalaryProject");
		return salaryProject.get(prop);
	}

	public List<Map<String, String>> getMulticlients() {
		return (List<Map<String, String>>) mainClientInfo.get("Multiclients");
	}

	public List<Map<String, Object>> getBanks(){
		return banks;
	}

	/**
	 * Returns the first bank whose entry under key prefix + "_CODE" equals value; a prefix P
	 * compares against key P_CODE. A miss gives an immutable empty map rather than null, and value
	 * must be non-null because equals is called on it.
	 */
	public Map<String, Object> getBank(String value, String prefix){
		String field = prefix + "_CODE";
		for (Map<String, Object> bank : getBanks()) {
			if(value.equals(bank.get(field))){
				return bank;
			}
		}
		return Collections.emptyMap();
	}
	public Map<String, String> getAccountFromIbankCode(String ibankCode){
		if(ibankCode != null){
			// Scans every account of every bank in list order and returns the first whose
			// IBANK_CODE equals ibankCode. A null code or no match gives an immutable empty map,
			// and each bank is expected to carry an Accounts list.
			for (Iterator i1 = getBanks().iterator(); i1.hasNext(); ) {
				Map<String, Object> bank = (Map<String, Object>) i1.next();
				List<Map<String, String>> accounts = (List<Map<String, String>>) bank.get("Accounts");
				for (Map<String, String> acc : accounts) {
					if(ibankCode.equals(acc.get("IBANK_CODE"))){
						return acc;
					}
				}
			}
		}
		return Collections.emptyMap();
	}

	public Map<String, Object> getMainClientInfo() {
		return mainClientInfo;
	}

}
