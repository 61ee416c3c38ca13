/*
 * Configures and builds HTTP service requests for one service root, which defaults to "ibank" and
 * can be set from the config node's root attribute. configure marks every name in
 * SUPPORTED_OPERATIONS as not cached and turns auth off. createConnection then builds each request
 * with a URL, client fields, optional session credentials and the caller's parameters. The URL
 * comes from a caller-given URL property or is built as /root/id. The root also picks the handler
 * code and the service ids that canHandle accepts: "5" for "multiclient", "0" for any other root.
 * Client ids and the password given through the setters are kept on the instance and sent with
 * every later request.
 */
package com.melrinia.support;

import com.melrinia.util.SplashScreen;

import com.melrinia.util.XmlElement;

import com.melrinia.harver.core.IbtpTransportHandler;
import com.melrinia.harver.core.SessionHolder;
import com.melrinia.security.CryptoHelper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class BankService extends IbtpTransportHandler
{
	public static final String MULTI_CLIENT_KEY = "multiclient";
	public static final String IBANK_KEY = "ibank";

	/**
	 * Static list shared by all instances; configure copies each entry into noCacheOperations, so
	 * names added here afterwards do not reach a handler that is already configured.
	 */
	public static Vector SUPPORTED_OPERATIONS = new Vector();
	static{
		SUPPORTED_OPERATIONS.addElement("GET_DIAL_CONNECTIONS");
		SUPPORTED_OPERATIONS.addElement("DIAL_CONNECTION");
		SUPPORTED_OPERATIONS.addElement("HANG_UP_CONNECTION");
		SUPPORTED_OPERATIONS.addElement("LOAD_DOC");
		SUPPORTED_OPERATIONS.addElement("GET_CREDIT_OPERS");
		SUPPORTED_OPERATIONS.addElement("GET_DEPOSIT_OPERS");
		SUPPORTED_OPERATIONS.addElement("GET_BUDGET_ITEM_OPERATIONS");
		SUPPORTED_OPERATIONS.addElement("GET_CLIENT_KEY_IDS");
		SUPPORTED_OPERATIONS.addElement("GET_CLIENTS_LIST");
		SUPPORTED_OPERATIONS.addElement("STORE_OFFLINE_PROFILE");
		SUPPORTED_OPERATIONS.addElement("GET_SKS_OPERS");
	}

	private String subClientId;
	private String clientId;
	private String clientDbPassword;

	private final String defaultType = BankService.IBANK_KEY;

	@Override
	public void configure(XmlElement configNode, Hashtable propmap)
	{
		SplashScreen.getInstance().hide();
		// by default
		this.root = BankService.IBANK_KEY;

		// The root attribute overrides the default only when present and non-empty; only then does
		// setRoot also set customName.
		if (configNode != null) {
			String rootAttr = configNode.getAttribute("root");
			if (rootAttr != null && rootAttr.length() != 0) {
				setRoot(rootAttr);
			}
		}

		// With useAuth false, createConnection skips the LOGIN/PASS/SIG block unless useAuth is
		// set again later.
		useAuth = false;
		for (int i = 0; i < SUPPORTED_OPERATIONS.size(); i++) {
			String method = (String)SUPPORTED_OPERATIONS.elementAt(i);
			this.noCacheOperations.add(method);
		}

		this.configured = true;
	}

	@Override
	protected ServiceRequest createConnection(String id, Properties params) {


		//allow to use custom URL
		HttpServiceRequest srq = new HttpServiceRequest(host, port);
		String url = null;
		// A URL property replaces the built /root/id path; the loop below also sends it as an
		// ordinary parameter, like every other property.
		if(params != null && params.getProperty("URL")!=null){
			url = (String)params.getProperty("URL");
		}
		srq.setUrl(url != null ? url : buildServicePath(id));

		srq.setCharset("Cp1251");

		if (useAuth && this.clientId != null && CryptoHelper.getPrivateKey(root) != null) {
			CryptoHelper crypto = CryptoHelper.getInstance(root);
			// A session password is generated and signed only when the CryptoHelper has none yet;
			// while one exists, requests carry LOGIN and PASS without SIG.
			if (!(crypto.getSessionPassword() != null)) {
				crypto.nextSessionPassword();
				srq.addParameter("SIG", 
					BankUtils.toHex(CryptoHelper.getPrivateKey(root).getSignEngine().sign
					(crypto.getSessionPassword()))
				); 
			}

			srq.addParameter("LOGIN", CryptoHelper.getPrivateKey(root).getStringKeypairId());
			srq.addParameter("PASS", BankUtils.toHex(crypto.getSessionPassword()));
		}

		if(this.subClientId != null){
			srq.addParameter("SUBCLIENTID", this.subClientId);
		}
		if(this.clientId != null){
			srq.addParameter("CLIENTID", this.clientId);
		}
		if(this.clientDbPassword != null){
			srq.addParameter("CLIENTDBPASSWORD", this.clientDbPassword);
		}
		srq.addParameter("ENCODING", "Cp1251");
		srq.addParameter("LOC", SessionHolder.getInstance().getLocale());
		
		// Caller properties are added after the fixed parameters, so a caller key such as LOC or
		// ENCODING is added a second time.
		if(params != null){
			Enumeration e = params.keys();
			while(e.hasMoreElements()){
				String key = (String)e.nextElement();
				srq.addParameter(key, params.getProperty(key));
			}
		}
		// Building a connection also switches the shared service manager's handler to match this
		// root, which changes global state for other callers.
		if ("multiclient".equals(root)) {
			ServiceRegistry.getInstance().getServiceManager().setHandler("5");
		} else {
			ServiceRegistry.getInstance().getServiceManager().setHandler("0");
		}
		return srq;
	}

	@Override
	public boolean canHandle(String id, Properties params){
		if(params != null){
			String url = params.getProperty("URL");
			if(url!=null){
				// When a URL is given, only its prefix decides and the id is not checked: with
				// root "ibank", "/ibank/PAY" matches but "/ibankx/PAY" does not.
				return url.startsWith("/" + root + "/");
			}
		}

		// Without a URL, id must equal one of the service ids for this root's client type; a null
		// id throws on equals here.
		Enumeration e = getServiceIds();
		while(e.hasMoreElements()){
			String sid = (String)e.nextElement();
			if(id.equals(sid)){
				return true;
			}
		}
		return false;
	}

	@Override
	public Enumeration getServiceIds() {
		if ("multiclient".equals(root)) {
			return ServiceRegistry.getInstance().getServiceManager().getServicesByClienType("5");
		} else {
			return ServiceRegistry.getInstance().getServiceManager().getServicesByClienType("0");
		}
	}

	public void setSubClientId(String subClientId)
	{
		this.subClientId = subClientId;
	}

	public void setClientId(String clientId)
	{
		this.clientId = clientId;
	}

	public void setClientDbPassword(String clientDbPassword)
	{
		this.clientDbPassword = clientDbPassword;
	}

	public void setRoot(String r)
	{
		this.root = r;
		// For example, root "multiclient" gives "com.melrinia.support.BankService:multiclient".
		this.customName = getClass().getName() + ":" + this.root;
	}

	@Override
	public String getCustomName()
	{
		return (this.customName != null ? this.customName : getClass().getName());
	}

	/**
	 * For root "ibank" and id "LOAD_DOC" the path is "/ibank/LOAD_DOC".
	 */
	@Override
	protected String buildServicePath(String id)
	{
		return "/" + this.root + "/" + id;
	}
}
