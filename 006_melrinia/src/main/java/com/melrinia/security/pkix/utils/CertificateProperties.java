/*
 * Maps keys to certificate file paths and loads the file named by a key as a Certificate.
 */
package com.melrinia.security.pkix.utils;

import com.melrinia.security.pkix.x509.Certificate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Свойства сертификатов
 *
 *
 */
public class CertificateProperties extends Properties
{

	public CertificateProperties()
	{
		super();
	}

	@Override
	public void load(InputStream inputStream) throws IOException
	{
		// Reads the stream as UTF-8 text instead of the ISO 8859-1 that Properties uses for byte
		// streams.
		load(new InputStreamReader(inputStream, "UTF-8"));
	}

	public Certificate getCertificate(String key) throws IOException
	{
		String path = getProperty(key);
		return Certificate.getInstance(new File(path));
	}

}
