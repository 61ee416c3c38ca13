package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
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
 * Класс, описывающий запрос к серверу OCSP (ASN-структура OCSPRequest).
 */
public class OCSPRequest extends PrimitiveBase {
	
	/**
	 * Тело запроса (tbsRequest).
	 */
	private TbsRequest tbsRequest;
	
	/**
	 * Информация об электронной подписи запроса. Этот элемент является опциональным и может отсутствовать в запросе.
	 */
	private Signature2 signature;
	
	/**
	 * Декодер ASN-последовательности, описывающей запрос.
	 */
	public static final Decoder2 DECODER = new SingleResponseParser();
	
	/**
	 * Builds a request with a mandatory body; a null body is rejected by PKIXUtils.verifyNotNull,
	 * so tbsRequest is never null after construction.
	 */
	public OCSPRequest(TbsRequest tbsRequest) {
		super(OCSPRequest.class); // инициализация родителя
		debug("tbsReq = " + tbsRequest); // запись состояния класса в журнал
		PKIXUtils.verifyNotNull(tbsRequest); // проверка на наличие тела запроса
		this.tbsRequest = tbsRequest; // заполнение поля
	}
	/**
	 * Метод, возвращающий тело запроса.
	 * @return объект-структура, соответствующий секции tbsRequest ASN-последовательности запроса к серверу OCSP.
	 */
	public TbsRequest getTbsRequest() {
		return tbsRequest;
	}
	
	/**
	 * Replaces the body; null is rejected, which keeps findExtension and encode able to read
	 * tbsRequest without checks.
	 */
	public void setTbsRequest(TbsRequest tbsRequest) {
		debug("tbsReq = " + tbsRequest);
		PKIXUtils.verifyNotNull(tbsRequest); // если поле установлено в null, то генерируется исключение
		this.tbsRequest = tbsRequest;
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
		return signature != null;
	}
	
	/**
	 * Returns null both when the body has no extensions and when the OCSP request extension is
	 * absent among them.
	 */
	public Extension findExtension() {
		final Extensions exts = tbsRequest.getExts(); // выделяем из тела запроса расширения
		if (exts == null) return null; // если отсутствуют, то возвращаем значение null
		return exts.findExtension(Nonce.OID); // возвращается расширение с этим идентификатором
	}
	@Override
	public void encode(Asn1Tag asn1Tag, OutputStream out) throws IOException {
		final ASN1Sequence encoder = new ASN1Sequence(); // создаём последовательность
		encoder.add(this.tbsRequest); // обязательное поле tbsRequest
		
		// The signature is optional; with a null value addTagged is expected to leave the [0]
		// field out.
		encoder.addTagged(Asn1Tag.valueOf(0L), this.signature); // опциональное поле signature с тэгом [0]
		encoder.encode(asn1Tag, out); // кодируем последовательность и пишем её в поток out
	}
	
	/**
	 * Any DecodingException from parsing is wrapped with code 2, so callers see only PKIXException.
	 */
	public static OCSPRequest decode(byte[] der) throws PKIXException { // метод декодирования запроса
		try {
			return (OCSPRequest)BerUtil.decode(DECODER, der);
		} catch(DecodingException error) {
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, error); // бросаем исключение с кодом 2
		}
	}
	
	/**
	 * Parse failures are rewrapped as IOException, so file and decoding errors reach the caller
	 * through one exception type.
	 */
	public static OCSPRequest decode(File file) throws IOException { // метод декодирования запроса из файла
		try {
			return OCSPRequest.decode(PKIXUtils.readFile(file)); // декодирование делегировано методу для массива байт
		} catch(PKIXException exc) {
			throw new IOException("Error reading OCSP request", exc);
		}
	}
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("OCSPRequest [");
		builder.append("tbsReq=").append(this.tbsRequest);
		builder.append(", signature=").append(this.signature);
		builder.append("]");
		return builder.toString();
	}
}
