/*
 * Holds the to-be-signed part of a request: a version, an optional requester name, a Requests list
 * and optional extensions, encoded as one sequence in that order. The constructor and setters
 * replace a null version with v1 and a null list with a new Requests, so encode can rely on both
 * being set. reqName and exts may be null, as hasReqName and hasExts report. Signature2 signs and
 * verifies the bytes this encode produces.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedValue;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.Version;

import java.io.IOException;
import java.io.OutputStream;

public class TbsRequest extends PrimitiveBase {

	private Version version;

	private GeneralName reqName;

	private Requests reqList;

	private Extensions exts;

	public static final Decoder2 DECODER = new TbsRequestDecoder();

	public TbsRequest(Version version, GeneralName reqName, Requests reqList) {
		super(TbsRequest.class);

		debug("version = " + version + ", reqName = " + reqName + ", reqList = "+ reqList);
		
		this.version = (version == null) ? Version.v1 : version;
		this.reqName = reqName;
		this.reqList = (reqList == null) ? new Requests() : reqList;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		
		debug ("version = " + version);
		this.version = (version == null) ? Version.v1 : version;
	}

	public GeneralName getReqName() {
		return reqName;
	}

	public void setReqName(GeneralName reqName) {
		
		debug("reqName = " + reqName);
		this.reqName = reqName;
	}

	public Requests getReqList() {
		return reqList;
	}

	public void setReqList(Requests reqList) {
		
		debug("reqList = " + reqList);
		this.reqList = (reqList == null) ? new Requests() : reqList;
	}

	public Extensions getExts() {
		return exts;
	}

	public void setExts(Extensions exts) {
		this.exts = exts;
	}

	public boolean hasReqName() {
		return (reqName != null);
	}

	public boolean hasExts() {
		return (exts != null);
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream os) throws IOException {
		ASN1Sequence seq = new ASN1Sequence();

		// version is never null here, because every path that sets it maps null to v1. v1 is
		// omitted as the default, so any other version adds a leading element tagged 0.
		if (this.version != Version.v1) {
			seq.add(new TaggedValue(Asn1Tag.valueOf(0L), this.version.toAsn1Integer()));
		}

		// Tags 1 and 2 wrap the optional name and extensions, and TbsRequestDecoder expects these
		// same tags at these same positions.
		seq.addExplicitOptional(Asn1Tag.valueOf(1L), this.reqName);
		seq.add(this.reqList);
		seq.addExplicitOptional(Asn1Tag.valueOf(2L), this.exts);

		seq.encode(tag, os);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TBSRequest");
		sb.append(" [version=").append(version);
		sb.append(", reqName=").append(reqName);
		sb.append(", reqList=").append(reqList);
		sb.append(", exts=").append(exts);
		sb.append("]");

		return sb.toString();
	}

}
