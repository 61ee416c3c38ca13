/*
 * Lists the supported cryptography modes, each with a string id, a display name and the transport
 * Protocol it uses. The first eight constants use FILE_PROTOCOL and the other nine use
 * MSKEY_PROTOCOL. The static helpers find a constant by a linear scan over values() and return
 * null for an unknown id, so callers must handle null. Id matching is exact and case-sensitive.
 */
package com.melrinia.sinker.transport;

public enum Crypto {
	STANDART		("std",			"",																					Protocol.FILE_PROTOCOL),
	AGAVA			("agava",		"ПБЗИ \"Агава-С 5.0\"", 															Protocol.FILE_PROTOCOL),
	CRC				("crc",			"ПБЗИ \"Крипто-Си 1.0\"", 															Protocol.FILE_PROTOCOL),
	CRC2			("crc2",		"ПБЗИ \"Крипто-Си\" Версия 2.0", 													Protocol.FILE_PROTOCOL),
	CCOM			("ccom",		"СКЗИ \"Крипто-КОМ 3.2\"", 															Protocol.FILE_PROTOCOL),
	CCOM33			("ccom33",		"СКЗИ \"Крипто-КОМ 3.3\"", 															Protocol.FILE_PROTOCOL),
	CCOM34			("ccom34",		"СКЗИ \"Крипто-КОМ 3.4\"", 															Protocol.FILE_PROTOCOL),
	CCOM341			("ccom341",		"СКЗИ \"Крипто-КОМ 3.4\" (вариант исполнения 42, 43)",								Protocol.FILE_PROTOCOL),
	IBANK2KEY		("ibank2key",   "USB-токен/смарт-карта \"iBank 2 Key\" (СКЗИ \"Криптомодуль-С\")",					Protocol.MSKEY_PROTOCOL),
	RUTOKEN			("rutoken",		"СКЗИ \"РУТОКЕН ЭЦП\"", 															Protocol.MSKEY_PROTOCOL),
    RUTOKEN2		("rutoken_2",	"СКЗИ \"Рутокен ЭЦП 2.0\"", 														Protocol.MSKEY_PROTOCOL),
    RUTOKEN2100		("rutoken_2100","СКЗИ \"Рутокен ЭЦП 2.0 2100\"", 													Protocol.MSKEY_PROTOCOL),
	JACARTA			("jacarta",		"СКЗИ \"Криптотокен\" в составе изделия JaCarta ГОСТ", 								Protocol.MSKEY_PROTOCOL),
	CRYPTOKENEP		("cryptokenep",	"Персональное средство электронной подписи \"Криптотокен ЭП\"", 						Protocol.MSKEY_PROTOCOL),
	MSKEY5			("mskey5",		"СКЗИ \"MS_KEY K\" Исп.5.1.1",				 										Protocol.MSKEY_PROTOCOL),
	MSKEY5_ANGARA	("angara",		"СКЗИ \"MS_KEY K\" - \"АНГАРА\" Исп.8.1.1",			 								Protocol.MSKEY_PROTOCOL),
	TRUSTSCREEN_VERSION_1("trustscreen_1", "Трастскрин версии 1.0",                                          			Protocol.MSKEY_PROTOCOL);

	/**
	 * These fields are set only in the constructor, which makes each constant's data fixed.
	 */
	private String id;
	private String name;
	private Protocol protocol;

	private Crypto(String id, String name, Protocol protocol) {
		this.id = id;
		this.name = name;
		this.protocol = protocol;
	}

	public final String getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	public final Protocol getProtocol() {
		return protocol;
	}

	/**
	 * Returns null both for an unknown id and for a null id.
	 */
	public static Protocol getProtocolForCryptography(final String id) {
		final Crypto crypto = getCryptographyById(id);
		if (crypto != null) {
			return crypto.getProtocol();
		}
		return null;
	}

	public static String getCryptographyNameById(final String id) {
		final Crypto crypto = getCryptographyById(id);
		if (crypto != null) {
			return crypto.getName();
		}
		return null;
	}

	/**
	 * A null id never matches, because getId().equals(null) is false, so the result is null.
	 */
	public static Crypto getCryptographyById(final String id) {
		for (Crypto crypto : Crypto.values()) {
			if (crypto.getId().equals(id)) {
				return crypto;
			}
		}
		return null;
	}
}
