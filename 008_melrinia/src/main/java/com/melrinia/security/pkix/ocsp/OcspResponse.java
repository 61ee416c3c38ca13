package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TagTypeMap;
import com.melrinia.crl.BasicResponseException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedObject2;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Class for parsing/encoding OCSP Response
 * 
 */
public class OcspResponse extends PrimitiveBase {

    private ResponseStatus status;
    private ResponseBytes response;

    public static final TagTypeMap TEMPLATE = new OcspResponseParser();

    /**
     * Create an error response
     * 
     * @param status
     *            status not SUCCESSFUL
     */
    public OcspResponse(final ResponseStatus status) {
        super(OcspResponse.class);
        trace("status = " + status);
        // The constructor skips the SUCCESSFUL check that setStatus makes, so a SUCCESSFUL
        // response built here has no response bytes until setResponse is called.
        PKIXUtils.verifyNotNull(status);
        this.status = status;
    }

    /**
     * @return the status
     */
    public ResponseStatus getStatus() {
        return status;
    }

    /**
     * Set the status of response
     * 
     * @param status
     *            the status to set
     */
    public void setStatus(final ResponseStatus status) {
        trace("status = " + status);
        PKIXUtils.verifyNotNull(status);
        // The rule is that a SUCCESSFUL status always carries response bytes; the bytes must
        // therefore be set before switching the status to SUCCESSFUL.
        if (status == ResponseStatus.SUCCESSFUL && this.response == null) {
            throw new IllegalStateException(
                    "SUCCESSFUL must contain response info");
        }
        this.status = status;
    }

    /**
     * @return the bytes
     */
    public ResponseBytes getResponse() {
        return response;
    }

    /**
     * Set response info (for SUCCESSFUL response)
     * 
     * @param response
     *            the response to set
     */
    public void setResponse(final ResponseBytes response) {
        // Clearing the bytes is refused only while the status is SUCCESSFUL; for error statuses
        // null is accepted.
        if (status == ResponseStatus.SUCCESSFUL && response == null) {
            throw new IllegalStateException(
                    "SUCCESSFUL must contain response info");
        }

        this.response = response;
    }

    @Override
    public void encode(final Asn1Tag header, final OutputStream output)
            throws IOException {
        final ASN1Sequence seq = new ASN1Sequence();
        seq.add(status.toAsn1());
        // Response bytes are written as an explicit [0] element only for SUCCESSFUL; for any other
        // status they are left out even when set.
        if (status == ResponseStatus.SUCCESSFUL) {
            seq.add(new TaggedObject2(Asn1Tag.valueOf(0L), response));
        }
        seq.encode(header, output);
    }

    /**
     * Decode OcspResponse from the binary array
     * 
     * @param bytes
     *            the byte array to parse
     * @return the OcspResponse object
     * @throws PKIXException
     *             if the content is wrong
     */
    public static OcspResponse decode(byte[] bytes) throws PKIXException {
        try {
            return (OcspResponse) Decoder2.decode(TEMPLATE, bytes);
        } catch (final BasicResponseException e) {
            // Decoder2 failures are rethrown as PKIXException with code 2, keeping the original as
            // the cause.
            throw new PKIXException(2, e);
        }
    }

    /**
     * Decode OcspResponse from the binary contents of file
     * 
     * @param file
     *            the file to parse
     * @return the OcspResponse object
     * @throws IOException
     *             if there are errors reading file or the file contents are
     *             wrong
     */
    public static OcspResponse decode(File file) throws IOException {
        try {
            byte[] bytes = PKIXUtils.readFile(file);
            return decode(bytes);
        } catch (final PKIXException e) {
            // Content errors are folded into IOException so that callers handle read and parse
            // failures through one exception type.
            throw new IOException("Error reading OCSP response", e);
        }
    }

    @Override
    public String toString() {
        return "OCSPResponse [status=" + status + ", bytes=" + response + "]";
    }
}
