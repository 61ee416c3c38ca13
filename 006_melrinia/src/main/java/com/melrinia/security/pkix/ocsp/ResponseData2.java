package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.DateValue;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.Version;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * Класс, описывающий данные ответа сервера OCSP (ResponseData).
 */
public class ResponseData2 extends PrimitiveBase {
	/**
	 * Версия. Поле является дополнительным.
	 */
	private Version version;
	/**
	 * Идентификатор ответчика.
	 */
	private ResponderID respID;
	/**
	 * Время создания ответа.
	 */
	private DateValue prodAt;
	
	/**
	 * Последовательность ответов об отдельных сертификатах.
	 */
	private GoodStatus responses; // SEQUENCE OF
	/**
	 * Расширения. Поле является дополнительным.
	 */
	private Extensions respExts;
	/**
	 * Декодер тела ответа, описанного в рамках данного класса.
	 */
	public static final Decoder2 DECODER = new TBSCertificate();
	
	/**
	 * Only respID must be non-null; a null version becomes v1, a null time becomes the current
	 * moment, and null responses become an empty list.
	 */
	public ResponseData2(Version version, ResponderID respID, DateValue prodAt, GoodStatus responses) {
		super(ResponseData2.class); // передача управления родительскому классу
		debug("version = " + version + ", respID = " + respID +
				", prodAt = " + prodAt + ", responses = " + responses);
		PKIXUtils.verifyNotNull(respID);
		this.version = version == null ? Version.v1 : version; // если версия не задана, то v1
		this.respID = respID; // идентификатор ответчика обязателен
		// A null prodAt is filled with the time of construction, not the time of encoding.
		this.prodAt = prodAt == null ? new DateValue(new Date()) : prodAt; // если время не задано, то текущая дата
		this.responses = responses == null ? new GoodStatus() : responses; // если список ответов не задан, то создаётся пустой
	}
	
	public Version getVersion() {
		return this.version;
	}
	
	/**
	 * Passing null restores v1, so version is never null after this call.
	 */
	public void setVersion(Version version) {
		debug("version = " + version);
		this.version = version == null ? Version.v1 : version;
	}
	
	public ResponderID getResponderId() {
		return respID;
	}
	
	public void setResponderId(ResponderID respID) {
		debug("respID = " + respID);
		PKIXUtils.verifyNotNull(respID);
		this.respID = respID;
	}
	
	public DateValue getProducedAt() {
		return prodAt;
	}
	
	/**
	 * A null value stamps the current time again, replacing any earlier value.
	 */
	public void setProducedAt(DateValue prodAt) {
		debug("prodAt = " + prodAt);
		this.prodAt = prodAt == null ? new DateValue(new Date()) : prodAt;
	}
	
	public GoodStatus getResponses() {
		return this.responses;
	}
	
	/**
	 * Null becomes a new empty list, so getResponses never returns null.
	 */
	public void setResponses(GoodStatus  responses) {
		debug("responses = " + responses);
		this.responses = responses == null ? new GoodStatus () : responses;
	}
	
	public Extensions getResponseExtensions() {
		return respExts;
	}
	
	public void setResponseExtensions(Extensions respExts) {
		debug("respExts = " + respExts);
		this.respExts = respExts;
	}
	
	@Override
	public void encode(Asn1Tag asn1Tag, OutputStream stream) throws IOException {
		final ASN1Sequence encoder = new ASN1Sequence(); // создание последовательности
		// v1 is the default value and is left out of the encoding; only other versions are written
		// with tag [0].
		if(version != null && version != Version.v1){ // версия v1 по умолчанию не кодируется
			encoder.add(new TaggedObject2(Asn1Tag.valueOf(0L), version.toAsn1Integer())); // поле версии с тэгом [0]
		}
		encoder.add(respID);
		encoder.add(prodAt);
		encoder.add(responses);
		
		// The extensions are optional; a null respExts leaves field [1] out.
		encoder.addTagged // расширения с тэгом [1]
		(Asn1Tag.valueOf(1L), respExts);
		encoder.encode(asn1Tag, stream); // кодирование с помощью данного тэга
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ResponseData [");
		builder.append("version=").append(version);
		builder.append(", respID=").append(respID);
		builder.append(", prodAt=").append(prodAt);
		builder.append(", responses=").append(responses);
		builder.append(", respExts=").append(respExts);
		builder.append("]");
		return builder.toString();
	}
}
