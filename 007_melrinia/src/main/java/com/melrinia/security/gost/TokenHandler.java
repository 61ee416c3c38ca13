/*
 * Chooses the handler for a smart-card applet by testing its name or version in a fixed order,
 * where the first match wins and RutokenCardReader is the fallback. Subclasses supply the
 * certificate, private key and byte encoding and decoding.
 */
package com.melrinia.security.gost;

abstract class TokenHandler
{
	TokenHandler() {}
	
	abstract byte[] getCertificate();
	abstract byte[] getPrivateKey();
	
	abstract String encodeBytes(byte[] data);
	abstract String decodeBytes(byte[] data);
	
	static TokenHandler forToken(SmartCardAppletBase applet)
    {
		String appletName = applet.getAppletName();
		
		// Lowercasing the name makes this substring test ignore case.
		if (applet.getAppletName().toLowerCase().indexOf("aktiv rutoken ecp") != -1)
        {
			return new RutokenInfo(applet);
        }
		if (CardSession.isMultisoft(appletName))
        {
			return new MskeyCardReader(applet);
        }
		if (CardSession.isTrustScreen(appletName))
        {
			return new St19Variant(applet);
        }
		// Unlike the other tests, this one looks at the applet version rather than its name.
		if (CardSession.isJaCartaGost(applet.getAppletVersion()))
        {
			return new JacartaCardReader(applet);
        }
		if (CardSession.isMelriniaAngara(appletName))
        {
			return new ReaderNameParser(applet);
        }

		return new RutokenCardReader(applet);
    }
}
