package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedObject2;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.Version;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * Тело запроса в {@link OcspRequest}.
 * </p>
 */
public class TbsRequest extends TaggedPrimitive {
    /** @exclude */
    public static final Decoder2 DECODER = new ResponseDataDecoder2();

    /** @see #getVersion() */
    private Version version;
    /** @see #getRequestorName() */
    private GeneralName requestorName;
    /** @see #getRequestList() */
    private RequestList requestList;
    /** @see #getExtensions() */
    private Extensions extensions;

    /**
     * Создание объекта.
     * 
     * @param version
     *            версия протокола.
     * @param requestorName
     *            имя подписавшего запрос.
     * @param requestList
     *            последовательность запросов.
     */
    public TbsRequest(final Version version, final GeneralName requestorName, final RequestList requestList) {
        super(TbsRequest.class);
        this.debug("version = " + version + ", reqName = " + requestorName + ", reqList = " + requestList);

        // A null version falls back to v1 so that encode never needs to check for it.
        this.version = version == null ? Version.v1 : version;
        this.requestorName = requestorName;
        // A null list is replaced with an empty RequestList, so getRequestList never returns null.
        this.requestList = requestList == null ? new RequestList() : requestList;
    }

    /**
     * @return версия протокола.
     */
    public Version getVersion() {
        return this.version;
    }

    /**
     * @param version
     *            версия протокола.
     */
    public void setVersion(final Version version) {
        this.debug("version = " + version);

        this.version = version == null ? Version.v1 : version;
    }

    /**
     * @return имя подписавшего запрос.
     */
    public GeneralName getRequestorName() {
        return this.requestorName;
    }

    /**
     * @param requestorName
     *            имя подписавшего запрос.
     */
    public void setRequestorName(final GeneralName requestorName) {
        this.debug("reqName = " + requestorName);
        this.requestorName = requestorName;
    }

    /**
     * @return последовательность запросов.
     */
    public RequestList getRequestList() {
        return this.requestList;
    }

    /**
     * @param requestList
     *            последовательность запросов.
     */
    public void setRequestList(final RequestList requestList) {
        this.debug("reqList = " + requestList);

        this.requestList = requestList == null ? new RequestList() : requestList;
    }

    /**
     * @return расширения запроса.
     */
    public Extensions getExtensions() {
        return this.extensions;
    }

    /**
     * @param exts
     *            расширения запроса.
     */
    public void setExtensions(final Extensions exts) {
        this.extensions = exts;
    }

    /**
     * Проверка на наличие имени подписавшего запрос.
     * 
     * @return имеется или нет.
     */
    public boolean hasRequestorName() {
        return this.requestorName != null;
    }

    /** Проверка на наличие расширений. */
    public boolean hasExtensions() {
        return this.extensions != null;
    }

    /** {@inheritDoc} */
    @Override
    public void encode(final Asn1Tag tag, final OutputStream os) throws IOException {
        final ASN1Sequence enc = new ASN1Sequence();

        // Version v1 is the default value and is left out of the encoding. Only other versions are
        // written as the explicit [0] element.
        if (this.version != Version.v1) {
            enc.add(new TaggedObject2(Asn1Tag.valueOf(0), this.version.toAsn1()));
        }

        // The optional requestor name [1] and extensions [2] may be null. The request list between
        // them is mandatory and is always present.
        enc.addTagged(Asn1Tag.valueOf(1), this.requestorName);
        enc.add(this.requestList);
        enc.addTagged(Asn1Tag.valueOf(2), this.extensions);

        enc.encode(tag, os);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "TBSRequest [version=" + this.version + ", reqName=" + this.requestorName + ", reqList=" + this.requestList + ", exts="
                + this.extensions + "]";
    }
}
