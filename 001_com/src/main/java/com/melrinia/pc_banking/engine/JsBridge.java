/*
 * Calls out from the engine to a host UI layer. These cover loading XML definitions, resources and
 * server metadata, asking the user through auth, password and update dialogs, and showing or
 * hiding a splash. Every method may throw any exception.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.util.XmlElement;

import java.util.Map;

public interface JsBridge {
	public XmlElement getXmlDef(String s) throws Exception;
	public Map getResource(String type, String ref) throws Exception;
	public String getResourceAsString(String type, String ref) throws Exception;
	public Map getMeta(String server) throws Exception;
	public Map<String, Object> showExtAuthDialog(String bankId, String bankName, Map<String, Object> params)
			throws Exception;
	public Map<String, String> showDbPassDialog(String mode, String msg) throws Exception;
	public boolean showUpdateConfirmDialog() throws Exception;
	public void showSplashWorker(String message) throws Exception;
	public void hideSplashWorker() throws Exception;
	public void finishGeneration() throws Exception;
}
