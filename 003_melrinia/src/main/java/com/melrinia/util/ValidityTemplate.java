/*
 * Turns a template node into a private key usage period extension. The constructor evaluates XPath
 * queries against the node and builds the period either from the certificate's validity or from
 * two date strings. createExtension then converts that period using the critical flag, and XPath
 * and date-parsing failures are rethrown as OcspException.
 */
package com.melrinia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.xpath.XPathException;

import org.w3c.dom.Node;

/*
 * Builds the validity period either from the certificate's own validity
 * (attribute refervalidity) or from the notbefore / notafter elements,
 * written as dd-MM-yyyy HH:mm:ss.
 */
final class ValidityTemplate extends ExtensionTemplate3 {

    private com.melrinia.security.pkix.x509.ext.PrivateKeyUsagePeriod validity;
    private com.melrinia.security.pkix.x509.Validity certificate;
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());

    public ValidityTemplate(Node template, com.melrinia.security.pkix.x509.Validity certificate) throws com.melrinia.security.pkix.exception.OcspException {
        super(template);
        try {
            this.certificate = certificate;
            // Boolean.parseBoolean is true only for the text true in any case, so a missing
            // attribute, which XPath evaluates to an empty string, selects the element-based
            // branch.
            boolean isReferValidity = Boolean.parseBoolean(xpath.evaluate("@refervalidity", template));

            if (isReferValidity) {
                validity = new com.melrinia.security.pkix.x509.ext.PrivateKeyUsagePeriod();
                // Both bounds are taken from the certificate's notBefore and notAfter dates, so
                // the period spans the certificate's own validity.
                validity.setNotBefore(this.certificate.getNotBefore().getDate());
                validity.setNotAfter(this.certificate.getNotAfter().getDate());
            } else {
                final String notBefore = xpath.evaluate("./notbefore", template);
                final String notAfter = xpath.evaluate("./notafter", template);
                validity = new com.melrinia.security.pkix.x509.ext.PrivateKeyUsagePeriod();
                // the shared date format is not thread-safe
                synchronized (DATE_FORMAT) {
                    Date date;
                    // An empty element leaves that bound unset, so a template may give just one of
                    // the two dates. A non-empty value that does not fit the pattern throws
                    // ParseException.
                    if (!notBefore.isEmpty()) {
                        date = DATE_FORMAT.parse(notBefore);
                        validity.setNotBefore(date);
                    }
                    if (!notAfter.isEmpty()) {
                        date = DATE_FORMAT.parse(notAfter);
                        validity.setNotAfter(date);
                    }
                }
            }
        } catch (XPathException ex) {
            throw new com.melrinia.security.pkix.exception.OcspException("Error reading template", ex);
        } catch (ParseException ex) {
            throw new com.melrinia.security.pkix.exception.OcspException("Error parsing dates from template", ex);
        }
    }

    @Override
    public final com.melrinia.security.pkix.x509.Extension createExtension() {
        return validity.toExtension(critical);
    }
}
