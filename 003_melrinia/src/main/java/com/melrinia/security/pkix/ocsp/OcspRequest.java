package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.ext.Nonce;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * OCSP request: the to-be-signed part plus an optional signature, which is encoded under context
 * tag [0].
 */
public class OcspRequest extends PrimitiveBase {

	private TbsRequest tbsReq;

	private Signature2 signature;

	public static final Decoder2 DECODER = new ResponseTemplate();

	/**
	 * The to-be-signed part is mandatory, so null is rejected here and in the setter. The
	 * signature starts unset.
	 */
	public OcspRequest(TbsRequest tbsRequest) {
		super(OcspRequest.class);

		debug("tbsReq = " + tbsRequest);
		
		PKIXUtils.verifyNotNull(tbsRequest);

		this.tbsReq = tbsRequest;
	}

	public TbsRequest getTbsReq() {
		return tbsReq;
	}

	public void setTbsReq(TbsRequest tbsRequest) {
		
		debug("tbsReq = " + tbsRequest);
		PKIXUtils.verifyNotNull(tbsRequest);

		this.tbsReq = tbsRequest;
	}

	public Signature2 getSignature() {
		return signature;
	}

	/**
	 * Null is accepted and means the request is unsigned; hasSignature then returns false.
	 */
	public void setSignature(Signature2 signature) {
		
		debug("signature = " + signature);
		this.signature = signature;
	}

	public boolean hasSignature() {
		return (signature != null);
	}

	/** Возвращает расширение Nonce если оно присутствует в запросе или null иначе*/
	public Extension getNonceExtension() {
		// A request without an extensions block has no nonce, so this returns null instead of
		// searching.
		Extensions exts = tbsReq.getExts();
		if(exts == null)
			return null; 
		return exts.findExtension(Nonce.OID); 
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream os) throws IOException {
		// Field order follows the ASN.1 SEQUENCE: the to-be-signed part first, then the [0]
		// signature.
		ASN1Sequence seq = new ASN1Sequence();

		seq.add(tbsReq);
		seq.addExplicitOptional(Asn1Tag.valueOf(0L), signature);
		seq.encode(tag, os);
	}
	
	
	/**
	 * Decodes binary array in DER format into OCSP request
	 * @param data binary array in DER format
	 * @return OCSP request
	 * @throws PKIXException
	 */
	public static OcspRequest decode(byte[] data) throws PKIXException {
		try { 
			return (OcspRequest) BerUtil.decode(DECODER, data); 
		} 
		catch (DecodingException decEx) { 
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, decEx); 
		}
	}
	
	/** 
	 * Decodes DER binary for OCSP request from the file 
	 * 
	 * @param file - File containing binary array in DER with request
	 * @return - Request object
	 * @throws IOException
	 * */
	public static OcspRequest decode(File file) throws IOException {
		try {
			// Both read and parse errors surface as IOException, the parse cause kept as the
			// nested exception.
			return OcspRequest.decode(PKIXUtils.readFile(file));
		} 
		catch (PKIXException e) {
			throw new IOException("Error reading OCSP request", e);
		}
	}	

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("OCSPRequest");
		sb.append(" [tbsReq=").append(tbsReq).append(", signature=").append(signature);
		sb.append("]");

		return sb.toString();
	}

}
