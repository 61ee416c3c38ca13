package com.melrinia.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Services of the local server whose answers a client must not cache: ServiceListHandler marks
 * them cache="off" in the service list. They are the ones harver.core.ServerRequestHandler keeps
 * out of its cache, as their answers follow the local database.
 */
public final class CacheConfig {
	public static final Set uncachedServices = new HashSet(Arrays.asList(new String[] {
			"SIGN_DOC", "SAVE_RECIPIENT", "SAVE_DOC", "DEL_DOC", "CREATE_DOCUMENT", "GET_DOC_RCPT",
			"GET_RECIPIENT_HIST", "GET_DOC_HIST", "DOC_LIST", "FDOC_LIST", "CREATE_VIP", "CREATE_PVIP",
			"GET_MULTI_OVERTURNS", "CREATE_CARDS_VIP", "CHANGE_DOC_STATE", "GET_TOPIC", "GET_TIME",
			"SAVE_TOPIC", "DEL_TOPIC", "CREATE_OBR", "GET_PROPERTIES", "GET_THESAURUS",
			"GET_CURRENCY_LIST", "GET_EQUARING_OPERS", "GET_AQUIRING_OPERS", "GET_MINI_STATEMENT",
			"HANDLE_DOC_LINKS", "LOAD_PROFILE", "CLIENT_INFO", "GET_CC_SALDO", "GET_CC_OPERS",
			"GET_MULTI_CC_OVERTURNS", "GET_CURRENT_BALANCE", "GET_ATTACH", "SAVE_ATTACH", "DEL_ATTACH"
	}));

	private CacheConfig() {
	}
}
