/*
 * Password step for a key kept in a file. apply checks the password length, then proves that the
 * password opens a private key matching the certificate by signing a test block and verifying the
 * signature. It then sends the certificate to RegistrationHelper.checkCertificate, fills the
 * scenario's check and certificate fields and chooses the next step. The next-step ids come from
 * processSteps, which loadSteps must fill beforehand. verifyPrivateKey sets the certificate that
 * every later method reads, so it must run first.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.ClientMode;
import com.melrinia.registrator.ClientSession;
import com.melrinia.registrator.MessageDialogs;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.Scenario;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.GepardManager;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.PrivateKey;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.NameAttribute;
import com.melrinia.security.pkix.x509.X500Name;
import com.melrinia.support.BankUtils;
import com.melrinia.support.ClientInfo;
import com.melrinia.util.XmlElement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class ImportTestKey extends PasswordField {

	/**
	 * Maps a process name such as "successClient" or "successNewClient" to a step id. It is filled
	 * by loadSteps, and a name that was never loaded gives null.
	 */
	protected Hashtable processSteps = new Hashtable();

	/**
	 * Assigned from client info inside verifyPrivateKey and null before that;
	 * checkClientCertificate and both fill methods dereference it.
	 */
	Certificate certificate = null;

	@Override
	public void apply() {
		// A short password throws here, so apply ends before any key is read.
		checkPasswordLength();
		Scenario scenario = Scenario.getInstance();
		if (!verifyPrivateKey()) {
			MessageDialogs.showMessage(scenario
					.getString("key_manager_error_attention"), scenario
					.getString("key_manager_error_wrong_password_or_invalid_cert"));
			// A wrong password or a key that does not match the certificate cancels the step and
			// leaves the next-step map unchanged.
			scenario.cancelStep();
			return;
		}
		if(checkClientCertificate()){
			fillCheckFields();
			fillCertificateFields();
			// Registered clients go to the "successClient" process and new clients to
			// "successNewClient"; the matching step id from processSteps is stored for the current
			// step.
			String nextStepKey = ClientMode.isRegisteredClient() 
					? "successClient" : "successNewClient";
			scenario.getNextSteps().put(scenario.getCurrentStep().getId(),processSteps.get(nextStepKey));
		}else{
			// The dialog text is the scenario string named by client info's "check_error" entry.
			final String key = (String) RegistrationHelper.getClientInfo()
			.getObject("check_error");
			MessageDialogs.showMessage(scenario.getString("key_manager_error_attention"),
					scenario.getString(key));
			scenario.cancelStep();
		}
	}

	private boolean checkClientCertificate() {
		// Builds a Client element with one CheckCert child whose certificate attribute is the hex
		// of the encoded certificate, and returns RegistrationHelper's verdict on it.
		XmlElement info = new XmlElement();
		info.setName("Client"); //$NON-NLS-1$
		XmlElement checkCert = new XmlElement();
		checkCert.setName("CheckCert"); //$NON-NLS-1$
		checkCert
				.setAttribute("certificate", BankUtils.toHex(certificate.encode())); //$NON-NLS-1$
		info.addChild(checkCert);
		return RegistrationHelper.checkCertificate(info);
	}

	/**
	 * Signs a test block with the private key and verifies the signature
	 * against the certificate.
	 * 
	 * @return <code>true</code>, if private key is valid, <code>false</code>
	 *         otherwise.
	 */
	protected boolean verifyPrivateKey() {
		final String key = (String) RegistrationHelper.getClientInfo()
				.getObject("key_alias"); //$NON-NLS-1$
		// Opens the key stored under client info's "key_alias" with the typed password and makes
		// it the current key in CryptoHelper before any check is made.
		final PrivateKey privateKey = KeyStorageHelper.getInstance().getFileStorage()
				.getPrivateKey(key, getPasswordField().getPassword());
		CryptoHelper.setPrivateKey(privateKey);

		byte[] data = new byte[32];
		byte[] signature = null;
		ClientInfo clientInfo = RegistrationHelper.getClientInfo();

		try {
			// Any exception while signing makes the method return false.
			signature = privateKey.getSignEngine().sign(data);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		certificate = (Certificate) clientInfo.getObject("certificate");

		try {
			// The signature goes through PKIXUtils.swap before the certificate's verify adapter
			// checks it against the same 32-byte block.
			boolean verified = GepardManager.getVerifyAdapter(certificate)
					.verify(data, PKIXUtils.swap(signature));
			if (!verified) {
				return false;
			}
		} catch (CryptoException e) {
			e.printStackTrace();
			return false;
		}

		// The password is stored in client info as "key_password" only after verification
		// succeeds.
		clientInfo.setObject("key_password", //$NON-NLS-1$
				String.valueOf(getPasswordField().getPassword()), "String"); //$NON-NLS-1$

		return true;
	}

	/**
	 * Fill certificate fields with test key information.
	 */
	private void fillCertificateFields() {
		// Dates are written as two-digit day and month followed by a four-digit year, separated by
		// dots.
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy"); //$NON-NLS-1$
		Scenario scenario = Scenario.getInstance();

		// fill certificate serial number
		scenario.setCertificateField("1", certificate.printSerialNumber() //$NON-NLS-1$
				.toUpperCase());
		scenario.setCertificateField("3", BankUtils.toHex(certificate.getInfo() //$NON-NLS-1$
				.getSubjectPublicKeyInfo().encode()));
		scenario.setCertificateField("4", df.format(certificate.getNotBefore())); //$NON-NLS-1$
		scenario.setCertificateField("5", df.format(certificate.getNotAfter())); //$NON-NLS-1$

		try {
			// fill certificate owner
			scenario.setCertificateField("6", certificate.getInfo().getSubject() //$NON-NLS-1$
					.getAttributeValue(NameAttribute.CN));
		} catch (DecodingException e) {
			e.printStackTrace();
		}

		// Certificate field 7 copies scenario field 0.
		scenario.setCertificateField("7", Scenario.getInstance().getFieldValue("0")); //$NON-NLS-1$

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

		// For file keys, field 3 holds a fixed name and field 4 a fixed class name; the device
		// variant puts the device vendor in field 3.
		scenario.setCheckField("3", "MELRINIA"); //$NON-NLS-1$

		scenario.setCheckField("4", //$NON-NLS-1$
		"com.melrinia.security.gost.server.GOSTPublicKeySpec"); //$NON-NLS-1$

		try {
			// Field 5 is the hex of the public key bit string converted for the signature
			// algorithm and passed through PKIXUtils.swap; a PKIXException leaves the field unset.
			scenario.setCheckField("5", BankUtils.toHex(PKIXUtils.swap(GepardManager //$NON-NLS-1$
							.convertPubKeyBitStringToBytes(
									certificate.getAlgorithmIdentifier()
											.getAlgorithm(), certificate
											.getInfo().getSubjectPublicKeyInfo()
											.getSubjectPublicKey()))));
		} catch (PKIXException e1) {
			e1.printStackTrace();
		}

		String subjectInfo = BankUtils.toHex(certificate.getInfo().getSubjectPublicKeyInfo()
				.encode());

		// subject Info field has two behaviours depends
		// on what mode we are in
		if (ClientSession.isMode("client")) { //$NON-NLS-1$
			X500Name subject = certificate.getInfo().getSubject();
			try {
				scenario.setCheckField("8", subject.getAttributeValue(NameAttribute.CN)); //$NON-NLS-1$
				scenario.setCheckField("11", subject //$NON-NLS-1$
						.getAttributeValue(NameAttribute.T));
				scenario.setCheckField("15", subject //$NON-NLS-1$
						.getAttributeValue(NameAttribute.OU));
				scenario.setValidityField("20", df //$NON-NLS-1$
						.format(certificate.getNotBefore()));
				scenario.setValidityField("21", df //$NON-NLS-1$
						.format(certificate.getNotAfter()));

			} catch (DecodingException e) {
				e.printStackTrace();
			}
			String inn = com.melrinia.util.security.CertificateExtensionUtils.getTaxNumber(certificate
					.getInfo().getExtensions());
			// A certificate without a tax number leaves field 14 empty.
			scenario.setCheckField("14", inn != null ? inn : "");  //$NON-NLS-1$
			scenario.setCheckField("13", subjectInfo);  //$NON-NLS-1$
		} else {
			scenario.setCheckField("8", subjectInfo); //$NON-NLS-1$
		}
		scenario.enableCheckFields();
	}

	/**
	 * Checking the length of password. In case of failure password field
	 * reinitialized.
	 */
	protected void checkPasswordLength() {
		final char[] password = getPasswordField().getPassword();
		// Fewer than 6 characters fails: the field is cleared and the IllegalArgumentException
		// stops apply.
		if (password.length < 6) {
			MessageDialogs.showMessage(Scenario.getInstance().getString(
							"key_manager_error_attention"), Scenario //$NON-NLS-1$
					.getInstance().getString("short_password")); //$NON-NLS-1$
			setValue(""); //$NON-NLS-1$
			throw new IllegalArgumentException("short_password"); //$NON-NLS-1$
		}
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
