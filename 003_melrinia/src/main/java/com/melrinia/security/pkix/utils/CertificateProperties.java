/*
 * Properties that read streams as UTF-8 text and turn a key into a certificate loaded from the
 * file path stored under it.
 */
package com.melrinia.security.pkix.utils;

import com.melrinia.security.pkix.x509.Certificate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class CertificateProperties extends Properties {

    @Override
    public void load(InputStream is) throws IOException {
        load(new InputStreamReader(is, "UTF-8"));
    }

    public Certificate getCertificate(String key) throws IOException {
        String path = getProperty(key);
        // If the key is missing, path is null and new File throws NullPointerException.
        return Certificate.getInstance(new File(path));
    }

}
