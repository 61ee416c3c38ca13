/*
 * Names a key, generates a key pair in the device's storage, and registers it through the
 * scenario. commit checks whether an old key or alias would be replaced, then generates the pair.
 * It fills scenario fields with the date, algorithm name, vendor, public key and serial, and in
 * client mode it may also add an encoded certification request. After submit, the key is stored
 * under the id the response returns. encodeRequest builds that request from a subject name that
 * createSubjectName takes either from input fields or from response and client fields.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.util.CertificationRequestInfo;
import com.melrinia.support.Configuration;
import com.melrinia.util.CertificationRequest;
import com.melrinia.support.BankUtils;
import com.melrinia.awtx.MessageDialog;
import com.melrinia.registrator.MessageDialogs;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.ClientSession;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.security.ApplicationException;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.GepardManager;
import com.melrinia.security.KeyStorage;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.PrivateKey;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.DecodingException;
import com.melrinia.security.asn1.ASN1Utf8String;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.NameAttribute;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;
import com.melrinia.security.pkix.x509.ext.SubjectKeyIdentifier;
import com.melrinia.security.pkix.x509.ext.SubjectDirectoryAttributes;
import com.melrinia.security.pkix.x509.X500Name;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.DevicePrivateKey;
import com.melrinia.security.token.LoginContext;

import java.io.CharConversionException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class USBKey extends TextField {
		
	/**
	 * Read once, when the object is built.
	 */
	LoginContext loginContext = ClientSession.getLoginContext();
		
	@Override
	public void loadValue() {
		// Devices that hold many keys start empty so the user types an alias; other devices show
		// the device name.
		if (!loginContext.getDevice().canContainManyKeys()) {
			setValue(loginContext.getDevice().getName());				
		}
	}

	@Override
	public boolean isValid() {
		String value = getValue();
		// Unlike the base class, this ignores required, and whitespace-only text is invalid.
		return value.trim().length() > 0;
	}
	
			
	@Override
	public void commit() {
		String name = getValue().trim();		
		try {
			if (!loginContext.getDevice().canContainManyKeys()) {
				// A single-key device holding exactly two keys asks the user to confirm replacing
				// the one at index 1, with its keypair id shown. Any answer other than 0 aborts
				// the step.
				DevicePrivateKey keys[] = loginContext.getPrivateKeyList();
				if (keys != null && keys.length == 2) {
					PrivateKey l = loginContext.getPrivateKeyList()[1];
					int result = showConfirm(
							Scenario.getInstance().getMessage("error_attention"),
							MessageFormat.format(
								Scenario.getInstance().getMessage("warn_change_key"),
								new Long(l.getKeypairId()).toString()));
									
					if (result != 0) {
						throw new IllegalArgumentException(
							Scenario.getInstance().getMessage("warn_change_key"));
					}	
				}
			}			
			
			//получаем хранилище, доступное на данном устройстве (токен/ключевой носитель)
			KeyStorage storage = KeyStorageHelper.getInstance().getKeyStorage();
			// On a device that holds many keys, an existing alias is deleted after confirmation so
			// the new key can take the name.
			if (loginContext.getDevice().canContainManyKeys() && storage.containsKey(name)) {						
				int result = MessageDialogs.showConfirm(
						Scenario.getInstance().getMessage("key_manager_error_attention"), 
						Scenario.getInstance().getMessage("key_manager_error_key_whith_alias") 
						+ " " + name + " "
						+ Scenario.getInstance().getMessage("key_manager_error_already_contented"));
				if (result != 0) {
					throw new IllegalArgumentException(
							Scenario.getInstance().getMessage("error_alias_exists"));
				}
				storage.deleteKeyByName(name);
			}			
			//генерируем секретный ключ в хранилище на токене
			// параметры генерации ключа (если заданы)
			byte[] l = RegistrationHelper.getKeyParameters();
			// Null parameters select the storage's default generation.
			if (l == null) {
				storage.generateKeypair();
			} else {
				storage.generateKeypair(l);
			}

			//получаем секретный ключ, созданный на предыдущем шаге			
			PrivateKey privKey = storage.getGeneratedPrivateKey(); 
			CryptoHelper.setPrivateKey(privKey);			
			
			Scenario scenario = Scenario.getInstance();
			// The date is written dot-separated: two-digit day and month, four-digit year.
			SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
			scenario.setField("1", df.format(new Date()));
							
			SubjectPublicKeyInfo aa = null;
			try {
				byte[] pb_b = privKey.getSubjectPublicKeyBytes();
				aa = SubjectPublicKeyInfo.getInstance(pb_b);
			} catch (PKIXException e) {
				e.printStackTrace();
			}
			
						
		    // The DSTU 4145 branch is checked first, then GOST 34.10. Any other algorithm shows a
		    // message and aborts before submit, so nothing is stored.
		    if(aa.getAlgorithmIdentifier().getAlgorithm().checkParentBranch(OidUA.PKI_DSTU4145_WITH_GOST3411)) {			
		    	scenario.setField("2", "DSTU 4145-2002");
			}
			else{
				if (aa.getAlgorithmIdentifier().getAlgorithm().checkParentBranch(OidUA.PKI_GOST34310_WITH_GOST34311)) {				
					scenario.setField("2", "GOST R 34.10-94");					
				}else{
					MessageDialogs.showMessage(
						Scenario.getInstance().getMessage("key_manager_error_attention"),
						Scenario.getInstance().getMessage("check_cert_structure"));
					throw new IllegalArgumentException(		
							Scenario.getInstance().getMessage("check_cert_structure"));			
				}
			}						
			scenario.setField("3", loginContext.getDevice().getVendor());
					
			scenario.setField("4", "com.melrinia.security.gost.server.GOSTPublicKeySpec");						
			// Field "5" gets the raw public key as hex, and t holds the subject public key info as
			// hex.
			scenario.setField("5", BankUtils.toHex(privKey.getPublicKeyBytes()));
									
			scenario.setField("7", loginContext.getDevice().getSerialNumber());			
			String t = BankUtils.toHex(privKey.getSubjectPublicKeyBytes());
			// Client mode puts t in field "13"; any other mode puts it in field "8".
			if (ClientSession.isMode("client")) {
				scenario.setField("13", t);				
			
				Object _pki  	= RegistrationHelper.getProperty("pki.enable");
				Object _cerIss  = RegistrationHelper.getProperty("pki.certificate_issue");
				// parseBoolean is true only for "true" in any case. The request is built only when
				// both properties are true.
				boolean pkiEnabled = Boolean.parseBoolean(_pki.toString());
				boolean issue = Boolean.parseBoolean(_cerIss.toString());
				if (pkiEnabled && issue) {			
					byte[] invokeGenString = encodeRequest(storage.getGeneratedPrivateKey());
					// A failed request returns null and only leaves field "16" unset.
					if (invokeGenString != null) {
						scenario.setField("16", BankUtils.toHex(invokeGenString));										
					}
				}	
			} else {
				scenario.setField("8", t);
			}
			// submit must come before response field "0" is read. That field is parsed as a long
			// keypair id, and a non-numeric value throws NumberFormatException. store comes last,
			// so a key is saved only after registration succeeds.
			Scenario.getInstance().submit();
			String nextId = Scenario.getInstance().getResponseField("0");
			privKey.setSystemId(Integer.parseInt((String)Configuration.getInstance().
				getSection("init").getProperties("props").get("ibank.system.id")));
			privKey.setKeypairId(Long.parseLong(nextId));
			privKey.setName(name);
			privKey.store();			
		} catch (DeviceException e) {			
			e.printStackTrace();
			ApplicationException e1 = new ApplicationException(e);
			e1.show(getComponent());	
			throw e1;				
		}
	}

	protected int showConfirm(String title, String message) {
		// Callers treat a result of 0 as consent.
		return MessageDialog.showConfirmDialog(getComponent(), title, message, 
			3, 1);
	}
	
	private byte[] encodeRequest(PrivateKey key) {
					
			// == compares references, so this is true only if the setting holds the Boolean.TRUE
			// instance; a String "true" gives false.
			boolean requestToYava = (Boolean.TRUE == RegistrationHelper.getSettings().get("createKeyFromClient"));	
			// okpo comes from input field OKPO in that mode, otherwise from client field "3"; a
			// null value leaves out the directory attribute.
			String okpo = 	( requestToYava == true)?
					Scenario.getInstance().getInputField("OKPO") : Scenario.getInstance().getClientField("3");			
			
			PolicyOid oid = new PolicyOid("1.2.804.2.1.1.1.11.1.4.2.1");			    
	        try {
	        	X500Name sbj_name = createSubjectName();
	        	SubjectPublicKeyInfo pb = SubjectPublicKeyInfo.getInstance(key.getSubjectPublicKeyBytes());
				// The subject key identifier is built from a digest of the public key info and
				// always goes into the extensions. okpo, when present, is added as a subject
				// directory attribute, the extensions are wrapped in one request attribute, and
				// the request is signed with the key's signature adapter.
				SubjectKeyIdentifier attr_skid = new SubjectKeyIdentifier(
						pb, 
						GepardManager.getDigestAdapter(pb));				
				CertificationRequestInfo iinfo = new CertificationRequestInfo(
						sbj_name,
						pb);
				Extensions ext = new Extensions(attr_skid.getExtension(false));
				if (okpo != null) {			
					Attribute attr_okpo = new Attribute(oid, new ASN1Utf8String(okpo));
					SubjectDirectoryAttributes attr_da = new SubjectDirectoryAttributes(attr_okpo);	
					ext.addElement(attr_da.getExtension(false));			
				}
				Attribute a = new Attribute(new PolicyOid("1.2.840.113549.1.9.14"), ext);
				iinfo.addAttribute(a);
				
				CertificationRequest reqst = new CertificationRequest(iinfo, key.getSignEngine().getSignatureAdapter());
				
			    return reqst.encode();
				
			} catch (Exception e) {				
				e.printStackTrace();
			} 
	        
	        return null;
	}
	    
    /**
     * Collects the name parts from one of two sources, picked by the same setting that
     * encodeRequest tests.
     */
    private X500Name createSubjectName() {		    	    	
    	
    	Scenario scenario = Scenario.getInstance();
    	
    	String C = null;
		String O = null; 
		String L = null;   	    		    			   	
		String OU = null; 
		String ST = null;
		String T = null;
		
		String N = null; //GIVEN NAME
		String SN = null; //SUR NAME
		String F = null; //FATHER NAME
    	
		boolean requestToYava = (Boolean.TRUE == RegistrationHelper.getSettings().get("createKeyFromClient"));
		if(requestToYava == true){
    		
    		C = "UA";
    		
    		// In this branch O is never set, so the name gets no O attribute.
    		N  = scenario.getInputField("FIRST_NAME");
    		SN = scenario.getInputField("LAST_NAME");
    		F  = scenario.getInputField("MIDDLE_NAME");
    		  		
    		L  = scenario.getInputField("L");    		    		    			   	
			OU = scenario.getInputField("OU");
			ST = scenario.getInputField("ST");
			T = scenario.getInputField("T");
    	}else{
    		C = "UA";
    		N = scenario.getResponseField("8"); //FIRST_NAME
    		SN = scenario.getResponseField("9"); //LAST_NAME
    		F = scenario.getResponseField("10"); //MIDDLE_NAME    			    			    		
    		O = scenario.getClientField("1");    		    		    		
    		L = scenario.getClientField("17");    		    		    			   	
			OU = scenario.getResponseField("15");
			ST = scenario.getClientField("16");
			T = scenario.getResponseField("11");
    	}
		
		StringBuilder name = new StringBuilder();				
		// CN takes the form "surname N.F."; e.g. "Shevchenko", "Taras", "Hryhorovych" gives
		// "Shevchenko T.H.". An empty or null first or middle name throws, and encodeRequest then
		// leaves the request out.
		name.append(SN).append(' ').
			append(N.charAt(0)).append('.')
			.append(F.charAt(0)).append('.');
		String CN = name.toString();
		name.delete(0, name.length());
	    // GIVENNAME joins the first and middle names, e.g. "Taras Hryhorovych".
	    name.append(N).append(' ').append(F);
	    String GIVENNAME = name.toString();
	    
	    X500Name subject_name = new X500Name();
		try {
			// CN, C, OU, GIVENNAME and SURNAME are always added; O, L, ST and T only when
			// non-null. An encoding error is printed and the partly filled name is still returned.
			subject_name.addAttribute(NameAttribute.CN, CN);
			subject_name.addAttribute(NameAttribute.C, C);    	
			if (O != null) {
				subject_name.addAttribute(NameAttribute.O, O);
			}
			if (L != null) {
				subject_name.addAttribute(NameAttribute.L, L);
			}
			if (ST != null) {
				subject_name.addAttribute(NameAttribute.ST, ST);
			}
			subject_name.addAttribute(NameAttribute.OU, OU);
			subject_name.addAttribute(NameAttribute.GIVENNAME, GIVENNAME);
			subject_name.addAttribute(NameAttribute.SURNAME, SN);
			if (T != null) {
				subject_name.addAttribute(NameAttribute.T, T);
			}
		} catch (CharConversionException e) {			
			e.printStackTrace();
		} catch (DecodingException e) {			
			e.printStackTrace();
		}
	    return subject_name;
    }    				    
}
