package com.melrinia.security.pkix.cms;

import com.melrinia.util.BerUtil;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.log.LogEntry;
import com.melrinia.security.pkix.log.LogKey;
import com.melrinia.security.pkix.primitive.PKIXObject;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Объект представляет собой содержимое типа TaggedEncodable закодированный в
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
	private PolicyOid contentType; // ContentType
	private OctetStringValue content; // [0] EXPLICIT ANY DEFINED BY contentType
										// OPTIONAL
	public static final TagTypeMap TEMPLATE = new IdentifierTemplate();

	/**
	 * Create contentInfo instance.
	 * 
	 * @param _contentType
	 *            asn1 object identifier of content type
	 */
	public ContentInfo(PolicyOid _contentType) {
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
	public PolicyOid getContentType() {
		return contentType;
	}

	/**
	 * Set content type
	 * 
	 * @param _contentType
	 *            the contentType object identifier value
	 */
	public void setContentType(PolicyOid _contentType) {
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
	public OctetStringValue getContent() {
		return content;
	}

	/**
	 * Set embedded content.
	 * 
	 * @param _content
	 *            the content to set
	 */
	public void setContent(OctetStringValue _content) {
		debug(new LogEntry(LogKey.CONTENT, _content).toString());
		content = _content;
	}

	/**
	 * Set embedded ASN1 encodable value
	 * 
	 * @param _content
	 *            the content to set
	 */
	public void setContent(TaggedEncodable _content) {
		debug(new LogEntry(LogKey.CONTENT, _content).toString());
		// The value is encoded at once, so later changes to _content do not reach this
		// ContentInfo.
		content = new OctetStringValue(_content.encode());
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
			return (ContentInfo) BerUtil.decode(TEMPLATE, content);
		} catch (DecodingException e) {
			throw new PKIXException(2,e);
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		// content is [0] EXPLICIT and may be null when no content has been set.
		ASN1Sequence encoder = new ASN1Sequence();
		encoder.add(contentType);
		encoder.addExplicit(Asn1Tag.valueOf(0), content);
		encoder.encode(tag, out);
	}
}
