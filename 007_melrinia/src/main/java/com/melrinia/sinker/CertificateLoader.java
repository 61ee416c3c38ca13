/*
 * Looks up the certificate for the KEY_ID parameter in CertificateStore and returns it as the
 * CERTIFICATE field of a key-value object with an empty type. A missing or empty KEY_ID, or an
 * unknown key, ends in ServiceException code 4.
 */
package com.melrinia.sinker;

import com.melrinia.ui.KeyValueContent;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.CertificateStore;
import com.melrinia.ui.Messages;

import java.util.Properties;

/**
 * Загрузчик сертификата по идентификатору ключа.
 */
public class CertificateLoader implements RequestHandler
{
	/**
	 * Возвращает сертификат для запрошенного KEY_ID
	 */
	public Response handle(ServiceRequest request) throws ServiceException
	{
		Properties properties = request.parameters;
		
		String key_id = properties.getProperty("KEY_ID");

		if( key_id == null || key_id.length() == 0 )
			throw new ServiceException(4, 
					Messages.getMessage("ParamNotFound", "KEY_ID"));
			
		String cert = CertificateStore.findCertificate(key_id);

		if (cert == null)
			throw new ServiceException(4, 
                    Messages.getMessage("CertificateNotFound", key_id));
		
		KeyValueContent data = new KeyValueContent("");
		data.putField("CERTIFICATE", cert);

		return new Response(request.queryName, data, "object");
	}

	@Override
	public boolean usesClientDb() {
		return true;
	}

}
