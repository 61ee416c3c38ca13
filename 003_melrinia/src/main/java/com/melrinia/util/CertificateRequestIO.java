/*
 * Saves and loads a certification request as a Base64 text file framed by BEGIN and END marker
 * lines. Writing encodes the request and splits the Base64 text into lines. Reading drops the
 * marker lines, joins the rest and decodes the result.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Scanner;

public final class CertificateRequestIO {
    private CertificateRequestIO() {
    }

    public static void writeCertificateRequest(CertificationRequest certificateRequest, String fileName) throws FileNotFoundException {
        int n;
        byte[] encoded = certificateRequest.encode();
        String base64String = PKIXUtils.printBase64Binary(encoded);
        PrintWriter out = new PrintWriter(fileName);
        out.println("-----BEGIN NEW CERTIFICATE REQUEST-----");
        // Base64 body wrapped at 76 characters per line
        for (n = 0; n < base64String.length() / 76; ++n) {
            out.println(base64String.substring(n * 76, (n + 1) * 76));
        }
        // Writes the remainder after the full lines; for 100 characters the loop prints one
        // 76-character line and this prints the last 24, while an exact multiple of 76 leaves this
        // line empty.
        out.println(base64String.substring(base64String.length() / 76 * 76, base64String.length()));
        out.println("-----END NEW CERTIFICATE REQUEST-----");
        out.close();
    }

    public static CertificationRequest readCertificateRequest(String fileName) throws PKIXException, FileNotFoundException {
        File file = new File(fileName);
        Scanner sc = new Scanner(file);
        StringBuilder certifiateBase64String = new StringBuilder();
        while (sc.hasNext()) {
            String line;
            // Any line that begins and ends with five dashes counts as a marker and is skipped.
            if ((line = sc.nextLine()).matches("-----.*-----")) continue;
            certifiateBase64String.append(line);
        }
        sc.close();
        byte[] certificate = PKIXUtils.parseBase64Binary(certifiateBase64String.toString());
        return CertificationRequest.decode(certificate);
    }
}
