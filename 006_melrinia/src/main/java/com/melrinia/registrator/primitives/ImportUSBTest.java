/*
 * Password step for a private key held on a hardware device. apply lets verifyPrivateKey reopen
 * the device session with the entered value and sign a test block, then verifies the signature
 * against the certificate from client info. It sends the certificate to
 * RegistrationHelper.checkCertificate, fills the check and certificate fields and chooses the next
 * step. Blocked-PIN and blocked-PUK states come back as DeviceExceptions and change the route.
 * processSteps must be filled by loadSteps beforehand.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.ClientMode;
import com.melrinia.registrator.ClientSession;
import com.melrinia.registrator.MessageDialogs;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.Scenario;
import com.melrinia.security.ApplicationException;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.GepardManager;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.PrivateKey;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.NameAttribute;
import com.melrinia.security.pkix.x509.X500Name;
import com.melrinia.security.token.DeviceException;
import com.melrinia.support.BankUtils;
import com.melrinia.support.ClientInfo;
import com.melrinia.util.XmlElement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class ImportUSBTest extends PasswordField {

	/**
	 * Maps process names such as "blockPIN", "successClient" and "successNewClient" to step ids.
	 * It is filled by loadSteps, and an unknown name gives null.
	 */
	protected Hashtable processSteps = new Hashtable();

	/**
	 * Read from client info at the start of verifyPrivateKey, before the device session is
	 * touched, so it is already set when signing throws.
	 */
	Certificate certificate = null;

	@Override
	public void apply() {
		Scenario scenario = Scenario.getInstance();
		try{
			if (!verifyPrivateKey()) {
				MessageDialogs.showMessage(
						scenario.getString("key_manager_error_attention"),
						scenario.getString("invalid_cert_for_privkey"));
				scenario.cancelStep();
				return;
			}
		} catch (Exception e) {
			// A blocked PIN with a PUK available sends the flow to the "blockPIN" step and skips
			// the certificate check; a blocked PUK without a PUK code marks the key blocked and
			// goes on to the certificate check below.
			if (e instanceof DeviceException
					&& ((DeviceException) e).isBlockedPIN()
					&& KeyStorageHelper.getInstance().getDeviceStorage()
							.hasPUKCode()) {
				scenario.getNextSteps().put(scenario.getCurrentStep().getId(),
						processSteps.get("blockPIN"));
				return;
			}else if(e instanceof DeviceException
					&& ((DeviceException) e).isBlockedPUK()
					&& !KeyStorageHelper.getInstance().getDeviceStorage()
					.hasPUKCode()){
				// The certificate was read before the exception, so the certificate check below
				// still has a certificate to send.
				scenario.setKeyBlocked(true);
			} else {
				throw (DeviceException) e;
			}
		}

		if (checkClientCertificate()) {
			fillCheckFields();
			fillCertificateFields();
			if (scenario.getCertificateField("1") == null) {
				scenario.createCertificateFields();
			}
			// Registered clients go to the "successClient" process and new clients to
			// "successNewClient"; the matching step id is stored for the current step.
			String nextStepKey = ClientMode.isRegisteredClient() ? "successClient"
					: "successNewClient";
			scenario.getNextSteps().put(scenario.getCurrentStep().getId(),
					processSteps.get(nextStepKey));
		} else {
			// The dialog text is the scenario string named by client info's "check_error" entry.
			final String key = (String) RegistrationHelper.getClientInfo()
					.getObject("check_error");
			MessageDialogs.showMessage(scenario
					.getString("key_manager_error_attention"), scenario
					.getString(key));
			scenario.cancelStep();
		}
	}

	private boolean checkClientCertificate() {
		// Same request as for file keys: a Client element with one CheckCert child carrying the
		// hex of the encoded certificate.
		XmlElement info = new XmlElement();
		info.setName("Client"); //$NON-NLS-1$
		XmlElement checkCert = new XmlElement();
		checkCert.setName("CheckCert"); //$NON-NLS-1$
		checkCert.setAttribute("certificate", BankUtils.toHex(certificate
				.encode()));
		info.addChild(checkCert);
		return RegistrationHelper.checkCertificate(info);
	}

	/**
	 * Signs a test block with the device private key and verifies the
	 * signature against the certificate.
	 * 
	 * @return <code>true</code>, if private key is valid, <code>false</code>
	 *         otherwise.
	 * @throws DeviceException if the device session or signing fails
	 */
	protected boolean verifyPrivateKey() {
		// The key comes ready-made from client info's "private_key" entry; the entered value is
		// used only to open the device session.
		final PrivateKey privateKey = (PrivateKey) RegistrationHelper
				.getClientInfo().getObject("private_key");
		CryptoHelper.setPrivateKey(privateKey);

		byte[] data = new byte[32];
		byte[] signature = new byte[32];
		ClientInfo clientInfo = RegistrationHelper.getClientInfo();
		certificate = (Certificate) clientInfo.getObject("certificate");

		try {
			try{
				// Any open session is closed first; an IllegalStateException from closing is
				// ignored, so the session is opened either way.
				KeyStorageHelper.getInstance().getDeviceStorage().getLoginContext().closeSession();
			}catch (java.lang.IllegalStateException ex) {
				// ignored
			}
			// The field value is cast to String and passed to openSession before signing, so
			// signing runs inside the new session.
			KeyStorageHelper.getInstance().getDeviceStorage().getLoginContext().openSession((String) getValue());
			signature = privateKey.getSignEngine().sign(data);
			
		} catch (DeviceException e) {
			getPasswordField().setText("");
			ApplicationException ex = new ApplicationException(e);
			ex.show(MessageDialogs.getParentFrame());
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The signature goes through PKIXUtils.swap before the certificate's verify adapter
			// checks it against the same 32-byte block.
			final boolean verified = GepardManager.getVerifyAdapter(certificate)
					.verify(data, PKIXUtils.swap(signature));
			if (!verified) {
				return false;
			}
		} catch (CryptoException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Fill certificate fields with test key information.
	 */
	private void fillCertificateFields() {
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy"); //$NON-NLS-1$
		Scenario scenario = Scenario.getInstance();
		// fill certificate serial number
		scenario.setCertificateField("1", certificate.printSerialNumber() //$NON-NLS-1$
				.toUpperCase());

		scenario.setCertificateField("3", BankUtils.toHex(certificate.getInfo() //$NON-NLS-1$
				.getSubjectPublicKeyInfo().encode()));
		// Dates are written as two-digit day and month followed by a four-digit year, separated by
		// dots.
		scenario.setCertificateField("4", df.format(certificate.getNotBefore())); //$NON-NLS-1$
		scenario.setCertificateField("5", df.format(certificate.getNotAfter())); //$NON-NLS-1$
		try {
			scenario.setCertificateField("6", certificate.getInfo().getSubject() //$NON-NLS-1$
					.getAttributeValue(NameAttribute.CN));
		} catch (DecodingException e) {
			e.printStackTrace();
		}
		// Certificate field 7 copies scenario field 0.
		scenario.setCertificateField("7", scenario.getFieldValue("0")); //$NON-NLS-1$
		// set certificate hex string
		scenario.setCertificateField("10", BankUtils.toHex(certificate.encode())); //$NON-NLS-1$

		scenario.enableCertificateFields();
	}

	/**
	 * Fill check fields with test key information.
	 */
	private void fillCheckFields() {
		Scenario scenario = Scenario.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy"); //$NON-NLS-1$

		// set current date
		scenario.setCheckField("1", df.format(new Date())); //$NON-NLS-1$

		// determine certificate signature and keys algorithms by the OID
		if (certificate.getAlgorithmIdentifier().getAlgorithm()
				.checkParentBranch(OidUA.PKI_DSTU4145_WITH_GOST3411)) {

			scenario.setCheckField("2", "DSTU 4145-2002"); //$NON-NLS-1$

		} else if (certificate.getAlgorithmIdentifier().getAlgorithm()
				.checkParentBranch(OidUA.PKI_GOST34310_WITH_GOST34311)) {

			scenario.setCheckField("2", "GOST R 34.10-94"); //$NON-NLS-1$
		} else {
			MessageDialogs.showMessage(scenario
					.getString("key_manager_error_attention"), scenario
					.getString("check_cert_structure"));
			throw new IllegalArgumentException(scenario
					.getString("check_cert_structure"));
		}
		// set device vendor
		scenario.setCheckField("3", KeyStorageHelper.getInstance().getDeviceStorage()
				.getVendor());

		scenario.setCheckField("4", //$NON-NLS-1$
		"com.melrinia.security.gost.server.GOSTPublicKeySpec"); //$NON-NLS-1$

		scenario.setCheckField("5", BankUtils.toHex(CryptoHelper //$NON-NLS-1$
				.getPrivateKey().getPublicKeyBytes()));
		// Field 7 holds the device serial number; the file-key variant leaves it unset.
		scenario.setCheckField("7", KeyStorageHelper.getInstance().getDeviceStorage()
				.getSerialNumber());
		String subjectInfo = BankUtils.toHex(certificate.getInfo().getSubjectPublicKeyInfo()
				.encode());
		// subject Info field has two behaviours depends
		// on what mode we are in
		if (ClientSession.isMode("client")) { //$NON-NLS-1$
			X500Name subject = certificate.getInfo().getSubject();
			try {
				scenario.setCheckField("9", subject //$NON-NLS-1$
						.getAttributeValue(NameAttribute.SURNAME));
				// The given name is split on single spaces. For example, "A B" gives "A" in field
				// 8 and "B" in field 10, while a single word, or three or more words, go whole
				// into field 8.
				String name = subject.getAttributeValue(NameAttribute.GIVENNAME);
				String[] family_parts = name.split(" ");
				if(family_parts.length == 2){
					scenario.setCheckField("8", family_parts[0]); //$NON-NLS-1$
					scenario.setCheckField("10", family_parts[1]); //$NON-NLS-1$
				}else{
					scenario.setCheckField("8", name); 
				}
				// A decoding failure on any attribute skips the remaining attributes in this
				// block, but the tax number, public-key info and validity dates below are still
				// set.
				scenario.setCheckField("11", subject //$NON-NLS-1$
						.getAttributeValue(NameAttribute.T));
				scenario.setCheckField("15", subject //$NON-NLS-1$
						.getAttributeValue(NameAttribute.OU));
			} catch (DecodingException e) {
				e.printStackTrace();
			}
			String inn = com.melrinia.util.security.CertificateExtensionUtils.getTaxNumber(certificate
					.getInfo().getExtensions());
			// A certificate without a tax number leaves field 14 empty.
			scenario.setCheckField("14", inn != null ? inn : ""); //$NON-NLS-1$
			scenario.setCheckField("13", subjectInfo); //$NON-NLS-1$
			scenario.setValidityField("20", df //$NON-NLS-1$
					.format(certificate.getNotBefore()));
			scenario.setValidityField("21", df //$NON-NLS-1$
					.format(certificate.getNotAfter()));
		} else {
			// Outside client mode, field 8 holds the hex of the public-key info instead of a name.
			scenario.setCheckField("8", subjectInfo); //$NON-NLS-1$
		}
		scenario.enableCheckFields();
	}

	/**
	 * Load accord between step and process.
	 */
	public void loadSteps(Enumeration xmlNo) {
		// Each node maps its "process" attribute to its "nextStep" attribute, both defaulting to
		// empty strings; a repeated process overwrites the earlier entry.
		while (xmlNo.hasMoreElements()) {
			XmlElement node = (XmlElement) xmlNo.nextElement();
			String step = node.getAttribute("process", ""); //$NON-NLS-1$
			String nextStep = node.getAttribute("nextStep", ""); //$NON-NLS-1$

			// add next step
			processSteps.put(step, nextStep);
		}
	}
}
