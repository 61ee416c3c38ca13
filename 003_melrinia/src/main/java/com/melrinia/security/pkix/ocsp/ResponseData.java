/*
 * Holds the fields of a response body and encodes them as one sequence. Decoding goes through the
 * ResponseDataDecoder held in DECODER. The constructor and setters replace null values with
 * defaults: version becomes v1, prodAt becomes the current time, and responses becomes a new
 * GoodStatus. respID must not be null, and respExts may stay null. encode writes version only when
 * it differs from v1, followed by respID, prodAt, responses and respExts under explicit tag 1.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DateValue;
import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedValue;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.Version;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class ResponseData extends PrimitiveBase {

	private Version version;

	private ResponderID respID;

	private DateValue prodAt;

	private GoodStatus responses;

	private Extensions respExts;

	public static final Decoder2 DECODER = new ResponseDataDecoder();

	public ResponseData(Version version, ResponderID respID, DateValue prodAt, GoodStatus responses) {
		super(ResponseData.class);


		debug ("version = " + version + ", respID = " + respID + ", prodAt = " + prodAt + ", responses = " + responses);		

		PKIXUtils.verifyNotNull(respID);

		// Mapping null to v1 here and in setVersion means version is never null after
		// construction, and encode can omit it as the default.
		this.version = (version == null) ? Version.v1 : version;
		this.respID = respID;
		// A null prodAt takes the clock time at construction, so two objects built from the same
		// arguments can encode different times.
		this.prodAt = (prodAt == null) ? new DateValue(new Date()) : prodAt;
		this.responses = (responses == null) ? new GoodStatus() : responses;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		
		debug ("version = " + version);
		
		this.version = (version == null) ? Version.v1 : version;
	}

	public ResponderID getRespID() {
		return respID;
	}

	public void setRespID(ResponderID respID) {
		
		debug("respID = " + respID);
		
		PKIXUtils.verifyNotNull(respID);

		this.respID = respID;
	}

	public DateValue getProdAt() {
		return prodAt;
	}

	public void setProdAt(DateValue prodAt) {
		
		debug("prodAt = " + prodAt);
		
		this.prodAt = (prodAt == null) ? new DateValue(new Date()) : prodAt;
	}

	public GoodStatus getResponses() {
		return responses;
	}

	public void setResponses(GoodStatus responses) {
		
		debug ("responses = " + responses);
		
		this.responses = (responses == null) ? new GoodStatus() : responses;
	}

	public Extensions getRespExts() {
		return respExts;
	}

	public void setRespExts(Extensions respExts) {
		
		debug ("respExts = " + respExts);
		this.respExts = respExts;
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream os) throws IOException {
		ASN1Sequence seq = new ASN1Sequence();

		// Only a non-v1 version is written, as an integer under context tag 0; with the default v1
		// the sequence starts directly with respID.
		if ((version != null) && (version != Version.v1)) {
			seq.add(new TaggedValue(Asn1Tag.valueOf(0L), version.toAsn1Integer()));
		}

		seq.add(respID);
		seq.add(prodAt);
		seq.add(responses);
		// respExts is the only field the setters leave nullable, and it goes through the
		// optional-add call under tag 1.
		seq.addExplicitOptional(Asn1Tag.valueOf(1L), respExts);

		seq.encode(tag, os);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ResponseData");
		sb.append(" [version=").append(version);
		sb.append(", respID=").append(respID);
		sb.append(", prodAt=").append(prodAt);
		sb.append(", responses=").append(responses);
		sb.append(", respExts=").append(respExts);
		sb.append("]");

		return sb.toString();
	}

}
