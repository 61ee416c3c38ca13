/*
 * Generates a key pair in the key storage and fills the scenario with data about the new key. On a
 * device that holds a single key, loadValue shows the device name as the alias. saveValue asks for
 * confirmation before a second key on such a device, and settles alias clashes on devices that
 * hold many keys. It then records the key's algorithm, vendor, public key and serial number under
 * numbered scenario entries, and for PKI-enabled clients adds an encoded certification request.
 * Finally it stores the scenario key content, reads back entry "0" as the key-pair id and stores
 * the private key under the alias.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.util.ExtensionRequest;
import com.melrinia.util.CertificationRequestInfo;
import com.melrinia.util.CodecUtils;
import com.melrinia.util.BerCharString;
import com.melrinia.util.CertificationRequest;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.AppContext;
import com.melrinia.awtx.MessageDialog;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.AppConfig;
import com.melrinia.security.ApplicationException;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.GepardManager;
import com.melrinia.security.KeyStorage;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.PrivateKey;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.security.pkix.x509.NameAttribute;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;
import com.melrinia.security.pkix.x509.ext.SubjectKeyIdentifier;
import com.melrinia.security.pkix.x509.ext.SubjectDirectoryAttributes;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.DevicePrivateKey;
import com.melrinia.security.token.LoginContext;

import java.io.CharConversionException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

/**
 * Скрипт-примитив. Он предназначен для ввода псевдонима ключа
 * и генерации ключа на USB-носителе
 */
public class USBKey extends TextField {
	/**
	 * Login context shared by loadValue and saveValue; it is read once, when the primitive is
	 * created.
	 */
	LoginContext loginContext = AppConfig.getLoginContext2();;
	
	/**
	 * @see com.melrinia.registrator.primitives.TextField#loadValue()
	 * Для носителя, который не может содержать несколько ключей,
	 * отображает имя носителя.
	 */
	@Override
	public void loadValue() {		
		// -------------------- Общая информация о носителе ----------		
		if (!loginContext.getDevice().canContainManyKeys()){
			// On a single-key device the device name becomes the alias, so isValid passes without
			// typing; on a multi-key device the field is left as it is.
			setValue(loginContext.getDevice().getName());
		}		
	}
	
	/**
	 * @see TextField#isValid()
	 */
	@Override
	public boolean isValid() {
		// Проверка валидности для поля Псевдоним для ключа
		return ((String) getValue2()).trim().length() > 0;
	}	

	/**
	 * Инициализирует ключ на выбранном носителе
	 * @see TextField#saveValue()
	 */
	@Override
	public void saveValue() {
		// The trimmed alias is used both for the clash check and as the name the generated key is
		// stored under.
		String alias = ((String) getValue2()).trim();
		
		try {
			if (!loginContext.getDevice().canContainManyKeys()){
				DevicePrivateKey [] p = loginContext.getPrivateKeyList();
				if(p != null ){				
					// When a single-key device already lists two keys, the one at index 1 supplies
					// the key-pair id shown in the prompt; any answer but Yes throws before
					// anything is generated.
					if(p.length == 2){
						PrivateKey pk = loginContext.getPrivateKeyList()[1]; // сохраняемый ключ
						int result = showConfirmDialog(
								Scenario.getInstance().getLocalizedString("error_attention"),
								MessageFormat.format(Scenario.getInstance().getLocalizedString("warn_change_key"), new Long(pk.getKeypairId()).toString()));
						if (result != JOptionPane.YES_OPTION)
							throw new IllegalArgumentException(
									Scenario.getInstance().getLocalizedString("warn_change_key"));
					}
				}
			}
			
			KeyStorage keyStore = KeyStorageHelper.getInstance().getKeyStorage();
			
			// Clashes are checked only on multi-key devices; Yes deletes the existing key of that
			// name, No aborts the step.
			if (loginContext.getDevice().canContainManyKeys() && keyStore.containsKey(alias)) {
				int result = WizardFrame.askYesNo(
						Scenario.getInstance().getLocalizedString("key_manager_error_attention"),
						Scenario.getInstance().getLocalizedString("key_manager_error_key_whith_alias") + " "
							+ alias + " " + Scenario.getInstance().getLocalizedString("key_manager_error_already_contented"));
				
				if (result == JOptionPane.YES_OPTION) {
					keyStore.deleteKeyByName(alias);//Удаление ключа
				} else {
					throw new IllegalArgumentException(Scenario.getInstance().getLocalizedString("error_alias_exists"));
				}			
			}
			
			// Preferred parameters, when present, choose the generateKeypair overload that takes
			// them.
			byte [] pref = RegistrationHelper.getPrefParams();
			
			if (pref==null) {
				keyStore.generateKeypair();//Генерация ключа
			}else{
				keyStore.generateKeypair(pref);//Генерация ключа
			}
			PrivateKey pk = keyStore.getGeneratedPrivateKey();//Получаем созданный ключ				
			// The generated key is installed in CryptoHelper before any scenario entries are
			// written.
			CryptoHelper.setPrivateKey(pk);// организуем криптографический сервис
			Scenario scenario = Scenario.getInstance();
			
			// Entry "1" gets today's date as two-digit day, two-digit month and four-digit year,
			// separated by periods.
			scenario.setKeyValue("1", (new SimpleDateFormat("dd.MM.yyyy")).format(new Date()));
			
			SubjectPublicKeyInfo info = null;
			try {
				info = SubjectPublicKeyInfo.getInstance(pk.getSubjectPublicKeyBytes());				
			} catch (Exception e) {
				e.printStackTrace();
			}												

			// The algorithm OID of the subject public key info picks the text for entry "2"; any
			// other algorithm shows a warning and throws, so no later entries are written.
			if (info.getAlgorithmIdentifier().getAlgorithm().isOid(OidUA.PKI_DSTU4145_WITH_GOST3411))
			{
				scenario.setKeyValue("2", "DSTU 4145-2002" );							
			}else if (info.getAlgorithmIdentifier().getAlgorithm().isOid(OidUA.PKI_GOST34310_WITH_GOST34311)){
				scenario.setKeyValue("2", "GOST R 34.10-94" );				
			}else{
				WizardFrame.showWarning(
						Scenario.getInstance().getLocalizedString("key_manager_error_attention"),
						Scenario.getInstance().getLocalizedString("check_cert_structure"));
				throw new IllegalArgumentException(Scenario.getInstance().getLocalizedString("check_cert_structure"));																				
			}
			
			scenario.setKeyValue("3", loginContext.getDevice().getVendor() );
			scenario.setKeyValue("4", "com.melrinia.security.gost.server.GOSTPublicKeySpec" );
			
			scenario.setKeyValue("5", CodecUtils.bytesToHex(pk.getPublicKeyBytes()) );
			
			
			scenario.setKeyValue("7", loginContext.getDevice().getSerialNumber());
			
			
			// The same hex string goes to entry "13" for client users and to entry "8" otherwise.
			String pubKeyBytes = CodecUtils.bytesToHex(pk.getSubjectPublicKeyBytes());
			if(AppConfig.isUserType("client")){
				scenario.setKeyValue("13", pubKeyBytes );
				
				// parseBoolean yields true only for the text "true" in any letter case; both
				// properties must be true to build a request.
				boolean isPkiEnable = Boolean.parseBoolean(RegistrationHelper.getInitProperty("pki.enable").toString());
				boolean isCertIssue = Boolean.parseBoolean(RegistrationHelper.getInitProperty("pki.certificate_issue").toString());
				if (isPkiEnable &&  isCertIssue){
					byte [] p10 = buildCertificateRequest(keyStore.getGeneratedPrivateKey());
						// A null request leaves entry "16" unset instead of failing the step.
						if (p10 != null) {
							scenario.setKeyValue("16", CodecUtils.bytesToHex(p10) );
						}
				}
			}else{
				scenario.setKeyValue("8", pubKeyBytes );	
			}
			
			// storeKeyContent must run first, because entry "0" is read right after it and parsed
			// as the long key-pair id; a non-numeric value throws NumberFormatException.
			Scenario.getInstance().storeKeyContent();
			String keypairId = Scenario.getInstance().getKeyValue("0");
			pk.setSystemId(Integer.parseInt((String) AppContext.getInstance().lookup("init").getEntry("props").getValue("ibank.system.id")));
			pk.setKeypairId(Long.parseLong(keypairId));
			pk.setName(alias);
			pk.store();
		} catch (DeviceException e) {
			e.printStackTrace();
			// The device error is wrapped, shown over this field's component, and rethrown to the
			// caller.
			ApplicationException e_1 = new ApplicationException(e);
			e_1.show(this.getComponent());
			throw e_1;					
		}	
	}
	
	//---------------------- Window ------------------------------------------
	protected int showConfirmDialog(String title, String warning){
		// The int returned here is compared with JOptionPane.YES_OPTION in saveValue.
		return	MessageDialog.showConfirmDialog(getComponent(), title, warning, 
				3,
				1);
	}
	
	//--------------------------------------------------------------------------------
	private byte[] buildCertificateRequest(PrivateKey pk)
	{
		String okpo;
		// When the client-info value is Boolean.TRUE, OKPO comes from the P10 values; otherwise it
		// comes from client entry "3".
		if (Boolean.TRUE == RegistrationHelper.getClientInfo().getValue("createKeyFromClient")){
			okpo = Scenario.getInstance().getP10Value("OKPO");
		}else{
			okpo = Scenario.getInstance().getClientValue("3");
		}		
		// This policy OID is the attribute type under which OKPO is placed in the request.
		PolicyOid certPolicy = new PolicyOid("1.2.804.2.1.1.1.11.1.4.2.1");	

		try
		{
			// create subject name
			Name name = buildSubjectName();
			SubjectPublicKeyInfo pki = SubjectPublicKeyInfo.getInstance(pk.getSubjectPublicKeyBytes());
			// The key identifier is computed from the public key info with the digest adapter
			// GepardManager returns for that key.
			SubjectKeyIdentifier ski = new SubjectKeyIdentifier(pki, GepardManager.getDigestAdapter(pki));
			// create p10
			CertificationRequestInfo cri = new CertificationRequestInfo(name, pki);
			ExtensionRequest erq = new ExtensionRequest(cri);
			// additional attributes
			if (okpo != null) {
				// OKPO goes in as a subject directory attribute only when it is non-null; the key
				// identifier extension is always added.
				Attribute attr = new Attribute(certPolicy, new BerCharString(okpo));
				erq.addExtension(new SubjectDirectoryAttributes(attr).toExtension(false));
			}
			// add key identifier
			erq.addExtension(ski.toExtension(false));
			// All extensions travel as a single extension-request attribute of the request info,
			// which is then signed with the private key's signature adapter.
			cri.addAttribute(erq.toAttribute());
			// create request
			CertificationRequest p10 = new CertificationRequest(cri, pk.getSignEngine().getSignatureAdapter());
			// return
			return p10.encode();
		}
		catch (Exception e)
		{
			// Any failure, including one from buildSubjectName, makes the method return null,
			// which the caller treats as no request.
			e.printStackTrace();
			return null;			
		}
	}
	
	private Name buildSubjectName()
	{
		Scenario scenario = Scenario.getInstance();
		// Country is fixed to "UA"; o stays null on the P10 path, so O is added only from client
		// data.
		String c = "UA", o = null, l = null, st = null, cn, ou, gn, mn, srn, t;
		// Names come either from the P10 values or from numbered key and client entries, so the
		// same key entry "8" can supply the first name here.
		if (Boolean.TRUE == RegistrationHelper.getClientInfo().getValue("createKeyFromClient")){
			gn = scenario.getP10Value("FIRST_NAME");
			srn = scenario.getP10Value("LAST_NAME");
			mn = scenario.getP10Value("MIDDLE_NAME");
			l = scenario.getP10Value("L");
			st = scenario.getP10Value("ST");
			ou = scenario.getP10Value("OU");
			t = scenario.getP10Value("T");
		}
		else {
			gn = scenario.getKeyValue("8");
			srn = scenario.getKeyValue("9");
			mn = scenario.getKeyValue("10");
			o = scenario.getClientValue("1");
			l = scenario.getClientValue("17");
			st = scenario.getClientValue("16");
			ou = scenario.getKeyValue("15");
			t = scenario.getKeyValue("11");
		}

		StringBuilder sb = new StringBuilder();
		sb.append(srn);
		sb.append(' ');
		// charAt(0) fails on an empty first or middle name, and the request is then left out.
		// Example: Ivanenko, Petro, Ivanovych give CN "Ivanenko P.I."
		sb.append(gn.charAt(0));
		sb.append('.');
		sb.append(mn.charAt(0));
		sb.append('.');
		cn = sb.toString();
		// GN = firstName + 1 space + midName
		sb = new StringBuilder();
		// GN is rebuilt as the first name, one space and the middle name, e.g. "Petro Ivanovych";
		// the first name alone is used only for the CN initial.
		sb.append(gn);
		sb.append(' ');
		sb.append(mn);
		gn = sb.toString();
		Name name = new Name();
		try
		{
			// Attributes are added in the order CN, C, O, L, ST, OU, GN, SRN, T; O, L, ST and T
			// are skipped when null, while OU is always added.
			name.addNameAttribute(NameAttribute.CN, cn);
			name.addNameAttribute(NameAttribute.C, c);
			// set organization if given
			if (o != null)
				name.addNameAttribute(NameAttribute.O, o);
			if (l != null)
				name.addNameAttribute(NameAttribute.L, l);
			if (st != null)
				name.addNameAttribute(NameAttribute.ST, st);
			name.addNameAttribute(NameAttribute.OU, ou);
			// given & surname
			name.addNameAttribute(NameAttribute.GN, gn);
			name.addNameAttribute(NameAttribute.SRN, srn);
			if (t != null)
				name.addNameAttribute(NameAttribute.T, t);

		}
		catch (CharConversionException e)
		{
			// A CharConversionException from any attribute is printed, and the partly filled name
			// is still returned.
			e.printStackTrace();
		}
		return name;
	}
	
	
}
