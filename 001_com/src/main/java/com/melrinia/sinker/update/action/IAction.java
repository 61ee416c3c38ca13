/*
 * Defines the contract each update action implements and the attribute keys read from its context.
 */
package com.melrinia.sinker.update.action;

public interface IAction {
	final static String ID_ATTR = "id";
	final static String TARGET_FILE_ATTR = "tfile";
	final static String SOURCE_FILE_ATTR = "sfile";
	final static String REWRITE_ATTR = "rewrite";
	/**
	 * Lookups lower-case this key, so it matches the map key "cname".
	 */
	final static String CLASS_NAME_ATTR = "cName";
	final static String WINDOWS_ATTR = "win";
	
	ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception;
}
