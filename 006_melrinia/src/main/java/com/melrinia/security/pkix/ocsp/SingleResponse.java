package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DateValue;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extensions;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * Индивидуальный статус сертификата.
 * </p>
 * <p>
 * (в {@link ResponseData})
 * </p>
 * 
 * <p>
 * Описание полей:
 * </p>
 * <ol>
 * <li>certId - идентификатор сертификата, которого касается данное сообщение.</li>
 * <li>certStatus - статус сертификата.</li>
 * <li>thisUpdate - время формирования данного сообщения.</li>
 * <li>nextUpdate - время грядущего обновления актуальной информации о сертификате.</li>
 * <li>extensions - расширения.</li>
 * </ol>
 * 
 */
public class SingleResponse extends TaggedPrimitive {
    /** @exclude */
    public static final Decoder2 DECODER = new SingleResponseDecoder();

    /** @see #getCertId() */
    private CertId certId;
    /** @see #getCertStatus() */
    private CertStatus certStatus;
    /** @see #getThisUpdate() */
    private DateValue thisUpdate;
    /** @see #getNextUpdate() */
    private DateValue nextUpdate;
    /** @see #getExtensions() */
    private Extensions extensions;

    /**
     * Создание объекта.
     * 
     * @param certId
     *            идентификатор сертификата.
     * @param certStatus
     *            статус сертификата.
     * @param thisUpdate
     *            время формирования данного сообщения.
     */
    public SingleResponse(final CertId certId, final CertStatus certStatus, final DateValue thisUpdate) {
        super(SingleResponse.class);
        debug("certID = " + certId + ", certStatus = " + certStatus + ", thisUpdate = " + thisUpdate);
        // certId, certStatus and thisUpdate are required. nextUpdate and extensions are optional
        // and may stay null.
        PKIXUtils.verifyNotNull(certId, certStatus, thisUpdate);

        this.certId = certId;
        this.certStatus = certStatus;
        this.thisUpdate = thisUpdate;
    }

    /**
     * @return the certID
     */
    public CertId getCertId() {
        return this.certId;
    }

    /**
     * @param certID
     *            the certID to set
     */
    public void setCertId(final CertId certID) {
        this.debug("certID = " + certID);
        PKIXUtils.verifyNotNull(certID);

        this.certId = certID;
    }

    /**
     * @return the certStatus
     */
    public CertStatus getCertStatus() {
        return this.certStatus;
    }

    /**
     * @param certStatus
     *            the certStatus to set
     */
    public void setCertStatus(final CertStatus certStatus) {
        this.debug("certStatus = " + certStatus);
        PKIXUtils.verifyNotNull(certStatus);

        this.certStatus = certStatus;
    }

    /**
     * @return the thisUpdate
     */
    public DateValue getThisUpdate() {
        return this.thisUpdate;
    }

    /**
     * @param thisUpdate
     *            the thisUpdate to set
     */
    public void setThisUpdate(final DateValue thisUpdate) {
        this.debug("thisUpdate = " + thisUpdate);
        PKIXUtils.verifyNotNull(thisUpdate);

        this.thisUpdate = thisUpdate;
    }

    /**
     * @return the nextUpdate
     */
    public DateValue getNextUpdate() {
        return this.nextUpdate;
    }

    /**
     * @param nextUpdate
     *            the nextUpdate to set
     */
    public void setNextUpdate(final DateValue nextUpdate) {
        this.debug("nextUpdate = " + nextUpdate);
        // Null is accepted and means nextUpdate is omitted when encoding.
        this.nextUpdate = nextUpdate;
    }

    /**
     * @return the extensions
     */
    public Extensions getExtensions() {
        return this.extensions;
    }

    /**
     * @param extensions
     *            the extensions to set
     */
    public void setExtensions(final Extensions extensions) {
        this.debug("extensions = " + extensions);
        // Null is accepted and means no [1] extensions element is written.
        this.extensions = extensions;
    }

    /** {@inheritDoc} */
    @Override
    public void encode(final Asn1Tag tag, final OutputStream os) throws IOException {
        final ASN1Sequence enc = new ASN1Sequence();

        // Element order is certId, status, thisUpdate, then [0] nextUpdate and [1] extensions. The
        // decoder depends on this positional layout.
        enc.add(this.certId);
        enc.add(this.certStatus);

        enc.add(this.thisUpdate);
        // addTagged is used for the optional fields, so a null nextUpdate or extensions value is
        // expected to be left out instead of being encoded as an empty element.
        enc.addTagged(Asn1Tag.valueOf(0), this.nextUpdate);
        enc.addTagged(Asn1Tag.valueOf(1), this.extensions);

        enc.encode(tag, os);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "SingleResponse [certID=" + this.certId + ", certStatus=" + this.certStatus + ", thisUpdate=" + this.thisUpdate + ", nextUpdate="
                + this.nextUpdate + ", extensions=" + this.extensions + "]";
    }
}
