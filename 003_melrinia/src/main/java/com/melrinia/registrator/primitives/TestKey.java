/*
 * Handles a password step that creates a new key pair and then proves possession of a key by
 * signing a test message. saveValue runs in a fixed order: a password length check, key
 * generation, storing the key content, then submission. Key generation writes numbered key values
 * into the Scenario: date, algorithm, provider, spec class and public key. By user type it also
 * writes the subject public key, and for clients an optional signed PKCS#10 certificate request.
 * buildRequest loads the private key from a file store with this field's password, signs a 32-byte
 * message, and wraps identifier, message and signature in XML for authentication.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.AppConfig;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.GepardManager;
import com.melrinia.security.KeyStorage;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.PrivateKey;
import com.melrinia.security.file.FileStorageLoader;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.security.pkix.x509.NameAttribute;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;
import com.melrinia.security.pkix.x509.ext.SubjectKeyIdentifier;
import com.melrinia.security.pkix.x509.ext.SubjectDirectoryAttributes;
import com.melrinia.util.BerCharString;
import com.melrinia.util.CertificationRequest;
import com.melrinia.util.CertificationRequestInfo;
import com.melrinia.util.CodecUtils;
import com.melrinia.util.ExtensionRequest;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.XmlElement;

import java.io.CharConversionException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TestKey extends PasswordField
{
    /**
     * Attribute type under which OKPO is placed in the subject directory attributes of the
     * certificate request.
     */
    private static final PolicyOid attributeOid = new PolicyOid("1.2.804.2.1.1.1.11.1.4.2.1");
    
	@Override
	public void saveValue() 
	{
		// A short password throws before any key is generated. storeKeyContent must follow
		// generateKeys, which fills the key values it stores.
		checkPassword();
		
		generateKeys();
		Scenario.getInstance().storeKeyContent();
		
		submit();
	}
	
	protected void submit()
	{
		try
		{
			RegistrationHelper.authenticateClient(buildRequest());
		}
		catch(Exception e)
		{
			// Any failure while building or authenticating is rethrown as IllegalArgumentException
			// carrying only the original message.
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	
	protected void checkPassword()
	{
		char[] password = getPasswordField().getPassword();
		
		// Six characters is the minimum. A five-character password shows a warning, clears the
		// field and aborts with "short_password".
		if(password.length < 6)
		{
			WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("key_manager_error_attention"), 
					                Scenario.getInstance().getLocalizedString("short_password"));
    		setValue("");
    		throw new IllegalArgumentException("short_password");
		}
	}
	
	private void generateKeys()
	{
		Scenario scp = Scenario.getInstance();
		byte[] p = RegistrationHelper.getPrefParams();
		KeyStorageHelper ksh = KeyStorageHelper.getInstance();
		
		KeyStorage ks = ksh.getKeyStorage();
		// Without preferred parameters the storage generates with its own defaults; otherwise the
		// parameters are passed through.
		if (p == null)
		{
			ks.generateKeypair();
		}
		else
		{
			ks.generateKeypair(p);
		}
		

		//key generation date
		scp.setKeyValue("1", new SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date()));
		
		//algorithm
		SubjectPublicKeyInfo subjectPublicKeyInfo = null;

		try
		{
			subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(ks.getGeneratedPrivateKey().getSubjectPublicKeyBytes());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// The algorithm name is chosen by the key's algorithm OID. DSTU 4145 with GOST 34.311 maps
		// to "DSTU 4145-2002", and GOST 34.310 maps to "GOST R 34.10-94". Any other OID warns and
		// throws, so storeKeyContent and submit never run.
		if (subjectPublicKeyInfo.getAlgorithmIdentifier().getAlgorithm().isEqualTo(OidUA.PKI_DSTU4145_WITH_GOST3411))
		{
			scp.setKeyValue("2", "DSTU 4145-2002");
		}
		else if (subjectPublicKeyInfo.getAlgorithmIdentifier().getAlgorithm().isEqualTo(OidUA.PKI_GOST34310_WITH_GOST34311))
		{
			scp.setKeyValue("2", "GOST R 34.10-94");
		}		
		else
		{
			WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("key_manager_error_attention"),
                    				Scenario.getInstance().getLocalizedString("check_cert_structure"));
			throw new IllegalArgumentException(Scenario.getInstance().getLocalizedString("check_cert_structure"));
		}
		
		//provider
		scp.setKeyValue("3", "MELRINIA");
		//class name for decoding public key
		scp.setKeyValue("4", "com.melrinia.security.gost.server.GOSTPublicKeySpec");
		//public key
		scp.setKeyValue("5",CodecUtils.bytesToHex(ks.getGeneratedPrivateKey().getPublicKeyBytes()));
		
		String subjectPublicKey = CodecUtils.bytesToHex(ks.getGeneratedPrivateKey().getSubjectPublicKeyBytes());

		// The hex subject public key goes to key value 13 for "client" and to 8 for other types
		// except "pclient", which stores neither.
		if(AppConfig.isUserType("client"))
		{
			//для ключа генерируемого на клиенте отправляем запрос на сертификат
			scp.setKeyValue("13", subjectPublicKey);
			
			// Both init properties must parse as true, case-insensitively, for a certificate
			// request to be built.
			boolean pki = Boolean.parseBoolean(RegistrationHelper.getInitProperty("pki.enable").toString());
			boolean cert_issue = Boolean.parseBoolean(RegistrationHelper.getInitProperty("pki.certificate_issue").toString());
			if(pki && cert_issue)
			{
				byte[] p10 = signCertificateRequest(ks.getGeneratedPrivateKey());
				// A null request leaves key value 16 unset without stopping key generation.
				if(p10 != null)
				{
					scp.setKeyValue("16", CodecUtils.bytesToHex(p10));
				}
			}
		}
		else if(!AppConfig.isUserType("pclient"))
		{
			scp.setKeyValue("8", subjectPublicKey);
		}

		// The generated key becomes CryptoHelper's current key. buildRequest later replaces it
		// with the key loaded from the keystore file.
		CryptoHelper.setPrivateKey(ks.getGeneratedPrivateKey());
	}
	
	protected XmlElement buildRequest()
	{
		// The message is 32 bytes as newly allocated. Both message and signature are sent in hex,
		// so the receiver can verify over exactly these bytes.
		byte[] message = new byte[32];
		byte[] signature = null;
		
		String keyStorePath = (String) RegistrationHelper.getClientInfo().getValue("keystore_path");
		String alias = (String) RegistrationHelper.getClientInfo().getValue("key_alias");
		char[] keyPassword = ((String)getValue2()).toCharArray();
		
		// The keystore path and alias come from client info, and the password is this field's
		// text. The loaded key's keypair id becomes the "identificator" attribute.
		CryptoHelper.setPrivateKey(FileStorageLoader.getFileStorage(keyStorePath,null).getPrivateKey(alias, keyPassword));
		
		try
		{
			signature = CryptoHelper.getPrivateKey().getSignEngine().sign(message);
		}
		catch(Exception ex)
		{
			 ex.printStackTrace();
		}
		
		// Result shape: a Client element with one TestKey child carrying identificator, message
		// and signature attributes.
		XmlElement clientel = new XmlElement();
		clientel.setName("Client");
		
		XmlElement testel = new XmlElement();
		testel.setName("TestKey");
		
		testel.setAttribute("identificator", CryptoHelper.getPrivateKey().getStringKeypairId());
		testel.setAttribute("message", CodecUtils.bytesToHex(message));
		testel.setAttribute("signature", CodecUtils.bytesToHex(signature));
		
		clientel.addChild(testel);
		
		return clientel;
	}
	
	/**
	 * Builds and signs a PKCS#10 request for the given key. Its parts are the subject name, the
	 * key's SPKI, and an extension request with the optional OKPO attribute plus a subject key
	 * identifier. It returns null when no subject name can be built or when any step throws.
	 */
	private byte[] signCertificateRequest(PrivateKey pk)
	{
		String OKPO = null;
		
		Object createKey = RegistrationHelper.getClientInfo().getValue("createKeyFromClient");
		// Only the Boolean.TRUE object itself selects the P10 source. Any other value, including
		// null, reads OKPO from client value 3.
		if(createKey == Boolean.TRUE)
		{
			OKPO = Scenario.getInstance().getP10Value("OKPO");
		}
		else
		{
			OKPO = Scenario.getInstance().getClientValue("3");
		}
		
		try
		{
			Name subject = buildSubjectName();
			if(subject == null)
			{
				return null;
			}
			SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(pk.getSubjectPublicKeyBytes());
			
			// The key identifier is computed from the SPKI with a digest adapter chosen for that
			// SPKI.
			SubjectKeyIdentifier sks = new SubjectKeyIdentifier(spki,GepardManager.getDigestAdapter(spki));
			
			CertificationRequestInfo reqInfo = new CertificationRequestInfo(subject, spki);
    	    
    	    ExtensionRequest extensionRequest = new ExtensionRequest(reqInfo);
    	    
    	    if(OKPO != null)
    	    {
    	    	//передаем ОКПО только, если оно введено
    	    	Attribute a = new Attribute(attributeOid, new BerCharString(OKPO));
    	    	SubjectDirectoryAttributes sda = new SubjectDirectoryAttributes(a);
		        extensionRequest.addExtension(sda.toExtension(false));
    	    }
    	    
    	    // Both extensions are added as non-critical. The key identifier is always present;
    	    // OKPO only when found.
    	    extensionRequest.addExtension(sks.toExtension(false));
    	    
    	    // Extensions go into the request info as a single attribute before signing, because
    	    // the signature covers the request info.
    	    reqInfo.addAttribute(extensionRequest.toAttribute());
    	    
    	    CertificationRequest certificationRequest = new CertificationRequest(reqInfo, pk.getSignEngine().getSignatureAdapter());
    	    
    	    byte[] p10 = certificationRequest.encode();
    	    
    	    return p10;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Collects subject name parts from one of two sources. When creating from client, the parts
	 * are P10 values and O stays null. Otherwise the parts come from key values 8, 9, 10, 15 and
	 * 11 and client values 1, 17 and 16. C is always "UA".
	 */
	private Name buildSubjectName()
	{
		String CN = null;
		String FN = null;
		String SN = null;
		String SRN = null;
		String T = null;
		String C = null;
		String O = null;
		String OU = null;
		String L = null;
		String S = null;
		
		Scenario scp = Scenario.getInstance();
		
		Object createKey = RegistrationHelper.getClientInfo().getValue("createKeyFromClient");
		if(createKey == Boolean.TRUE)
		{
			FN = scp.getP10Value("FIRST_NAME");
	        SN = scp.getP10Value("LAST_NAME");
	        SRN = scp.getP10Value("MIDDLE_NAME");
	        L = scp.getP10Value("L");
	        S = scp.getP10Value("ST");
	        OU = scp.getP10Value("OU");
	        T = scp.getP10Value("T");
		} 
		else
		{
		    FN = scp.getKeyValue("8");
	        SN = scp.getKeyValue("9");
	        SRN = scp.getKeyValue("10");
	        O = scp.getClientValue("1");
	        L = scp.getClientValue("17");
	        S = scp.getClientValue("16");
	        OU = scp.getKeyValue("15");
	        T = scp.getKeyValue("11");
		}
		
		C = "UA"; 
		
		StringBuilder CNbuilder = new StringBuilder();
		// CN is "surname F.M.", for example "Shevchenko T.H."; first and middle names must be
		// non-empty, or charAt(0) throws and the request is left out.
		CNbuilder.append(SN).append(' ').append(FN.charAt(0)).append('.').append(SRN.charAt(0)).append('.');
		CN = CNbuilder.toString();
		
		StringBuilder FNbuilder = new StringBuilder();
		// GN holds first and middle name, as in "Taras Hryhorovych", while SRN holds the surname.
		FNbuilder.append(FN).append(' ').append(SRN);
		FN = FNbuilder.toString();
		
		Name subject = new Name();
		
		try
		{
			// CN, C, OU, GN and SRN are always added in this order. O, L, ST and T are added only
			// when non-null.
			subject.addNameAttribute(NameAttribute.CN, CN);
			subject.addNameAttribute(NameAttribute.C, C);
			if(O != null)
			{
			  subject.addNameAttribute(NameAttribute.O, O);
			}
			if(L != null)
			{
			  subject.addNameAttribute(NameAttribute.L, L);
			}
            if(S != null)
            {
              subject.addNameAttribute(NameAttribute.ST, S);
            }
			subject.addNameAttribute(NameAttribute.OU, OU);
			subject.addNameAttribute(NameAttribute.GN, FN);
			subject.addNameAttribute(NameAttribute.SRN, SN);
			if(T != null)
			{
			  subject.addNameAttribute(NameAttribute.T, T);
			}
		}
		catch(CharConversionException ccex)
		{
			ccex.printStackTrace();
			// A value that cannot be encoded yields null, so signCertificateRequest returns null
			// and key value 16 stays unset.
			return null;
		}
		
		return subject;
	}
}
