package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Choice;
import com.melrinia.util.Decoder2;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedObject2;
import com.melrinia.security.pkix.log.Logger;
import com.melrinia.security.pkix.log.LoggerFactory;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.X500Name;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Класс, описывающий идентификатор респондента. Может задаваться двумя способами: по имени и по хешу ключа.
 */
public class ResponderID extends ASN1Choice {
	
	/**
	 * Имя респондента. Если задано, то поле хеша ключа пусто.
	 */
	private X500Name name;
	
	/**
	 * Хеш ключа респондента. Если задан, то поле имени пусто.
	 */
	private OctetStringValue keyHash;
	
	public static final Decoder2 DECODER = new ResponderIdDecoder();
	
	/**
	 * Журнал класса.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(ResponderID.class);
	
	/**
	 * Each constructor fills exactly one of name and keyHash and rejects null, so one alternative
	 * is always set.
	 */
	public ResponderID(X500Name name) {
		LOG.debug("name = " + name);
		PKIXUtils.verifyNotNull(name);
		this.name = name;
	}
	
	public ResponderID(OctetStringValue keyHash) {
		LOG.debug("keyHash = " + keyHash);
		PKIXUtils.verifyNotNull(keyHash);
		this.keyHash = keyHash;
	}
	
	public X500Name getName() {
		return this.name;
	}
	/**
	 * The setters clear the other field to keep only one alternative set.
	 */
	public void setName(X500Name name) {
		LOG.debug("name = " + name);
		PKIXUtils.verifyNotNull(name); // при null будет исключение
		this.name = name;
		this.keyHash = null; // задано имя, поэтому хеш ключа сбрасывается
	}
	public OctetStringValue getKeyHash() {
		return keyHash;
	}
	public void setKeyHash(OctetStringValue keyHash) {
		LOG.debug("keyHash = " + keyHash);
		PKIXUtils.verifyNotNull(keyHash);
		this.keyHash = keyHash;
		this.name = null; // задан хеш ключа, поэтому имя сбрасывается
	}
	/**
	 * Writes nothing when both fields are set or both are null; the setters prevent either case.
	 */
	@Override
	public void encode(OutputStream out) throws IOException {
		if(this.name != null && this.keyHash == null) { // если задано только имя
			new TaggedObject2(Asn1Tag.valueOf(1L), this.name).encode(out); // то закодировать имя с тэгом [1]
		}
		else if (this.keyHash != null && this.name == null) { // если задан только хеш ключа
			new TaggedObject2(Asn1Tag.valueOf(2L), this.keyHash).encode(out); // то закодировать хеш с тэгом [2]
		}
	}
	@Override
	public void encode(Asn1Tag asn1Tag, OutputStream out) throws IOException {
		this.encode(out); // тэг определяется выбранным вариантом, переданный игнорируется
	}
	/**
	 * Any state other than name-only reports [2], including the case where both fields are null.
	 */
	@Override
	public Asn1Tag getTag() {
		Asn1Tag tag;
		if (this.name != null && this.keyHash == null) {
			tag = Asn1Tag.valueOf(1L);
		} else {
			tag = Asn1Tag.valueOf(2L);
		}
		return tag;
	}
	
	/**
	 * When name is null, keyHash is assumed set; if both were null, getValue would throw.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		if (this.name == null) {
			builder.append("ResponderID [");
			builder.append("keyHash=").append(PKIXUtils.arrayToString(this.keyHash.getValue()));
		} else {
			builder.append("ResponderID [");
			builder.append("name=").append(this.name);
		}
		builder.append("]");
		return builder.toString();
	}
}
