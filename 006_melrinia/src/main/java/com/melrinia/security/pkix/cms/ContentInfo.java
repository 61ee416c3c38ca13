package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Sequence;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Template;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.log.LogEntry;
import com.melrinia.security.pkix.log.LogKey;
import com.melrinia.security.pkix.primitive.PKIXObject;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Объект представляет собой содержимое типа ASN1Parameters закодированный в
 * ASN1OctetString
 * 
 * <pre>
 *    ContentInfo ::= SEQUENCE {
 *    contentType ContentType,
 *    content
 *    [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
 * </pre>
 * 
 */
public class ContentInfo extends PKIXObject {
	private ASN1ObjectIdentifier contentType; // ContentType
	private Asn1OctetString content; // [0] EXPLICIT ANY DEFINED BY contentType
										// OPTIONAL
	public static final ASN1Template TEMPLATE = new IdentifierTemplate();

	/**
	 * Create contentInfo instance.
	 * 
	 * @param _contentType
	 *            asn1 object identifier of content type
	 */
	public ContentInfo(ASN1ObjectIdentifier _contentType) {
		super(ContentInfo.class);
		// _contentType.toString() runs before the null check, so a null argument fails here with
		// NullPointerException rather than in verifyNotNull.
		debug(new LogEntry(LogKey.OID, _contentType.toString()).toString());
		PKIXUtils.verifyNotNull(_contentType);
		contentType = _contentType;
	}

	/**
	 * @return the contentType
	 */
	public ASN1ObjectIdentifier getContentType() {
		return contentType;
	}

	/**
	 * Set content type
	 * 
	 * @param _contentType
	 *            the contentType object identifier value
	 */
	public void setContentType(ASN1ObjectIdentifier _contentType) {
		// Logs before the null check, as in the constructor, so null fails while logging.
		debug(new LogEntry(LogKey.OID, _contentType.toString()).toString());
		PKIXUtils.verifyNotNull(_contentType);
		contentType = _contentType;
	}

	/**
	 * Return embedded content
	 * 
	 * @return the content
	 */
	public Asn1OctetString getContent() {
		return content;
	}

	/**
	 * Set embedded content.
	 * 
	 * @param _content
	 *            the content to set
	 */
	public void setContent(Asn1OctetString _content) {
		debug(new LogEntry(LogKey.CONTENT, _content).toString());
		content = _content;
	}

	/**
	 * Set embedded ASN1 encodable value
	 * 
	 * @param _content
	 *            the content to set
	 */
	public void setContent(ASN1Parameters _content) {
		debug(new LogEntry(LogKey.CONTENT, _content).toString());
		// The value is encoded at once, so later changes to _content do not reach this
		// ContentInfo.
		content = new Asn1OctetString(_content.encode());
	}

	/**
	 * Return hasContent
	 * 
	 * @return <code>true</code> if content exist
	 */
	public boolean hasContent() {
		if (content != null)
			return true;
		return false;
	}

	/**
	 * Decode contentInfo content
	 */
	public static ContentInfo decode(byte[] content) throws PKIXException {
		try {
			return (ContentInfo) ASN1Decoder2.decode(TEMPLATE, content);
		} catch (ASN1Exception e) {
			throw new PKIXException(2,e);
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void encode(ASN1Tag tag, OutputStream out) throws IOException {
		// content is [0] EXPLICIT and may be null when no content has been set.
		ASN1Sequence encoder = new ASN1Sequence();
		encoder.add(contentType);
		encoder.addExplicit(ASN1Tag.contextSpecific(0), content);
		encoder.encode(tag, out);
	}
}
