package com.melrinia.sinker;

import com.melrinia.util.Messages;
import com.melrinia.util.SessionFactory;
import com.melrinia.util.AttachmentStore;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Properties;

/**
 * Класс для загрузки Attach-файлов из БД.
 */

class AttachLoader implements DataLoader {
	
	/**
	 * Объект можно использовать повторно.
	 * @return значение <b>true</b>.
	 */
	public boolean isReusable() {
		return true;
	}
	
	/**
	 * Загружает из БД запрошенный Attach-файл и формирует ответ на данный запрос данных.
	 * @param request объект запроса данных. Здесь от запроса необходим:<ul>
	 * <li>DOC_TYPE - тип документа;</li>
	 * <li>ID - первичный ключ документа;</li>
	 * <li>$client_db - ссылка на текущую рабочую БД клиента;</li>
	 * <li>CLIENTID - первичный ключ клиента;</li>
	 * <li>или SUBCLIENTID - первичный ключ подклиента.</li>
	 * <li>uid идентификатор запроса</li>
	 * </ul>
	 * @return объект ответа с загруженным Attach-файлом.
	 * @exception SinkerException ошибка при выполнении запроса данных.
	 */
	public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
		final Properties params = request.params;

		// retrieving parameters
		String docType = params.getProperty("DOC_TYPE");
        // A missing or empty document type is rejected before any storage access.
        if (docType==null || docType.length()==0)
            throw new SinkerException(4, Messages.getMessage("AttachDocTypeNotFound"));
        
        Long docId;
        try {
        	// A missing ID also makes the Long constructor throw NumberFormatException, so it is
        	// reported as a bad ID as well.
        	docId = new Long(params.getProperty("ID"));
        } catch (NumberFormatException nfe) {
        	throw new SinkerException(4,
					Messages.getMessage("AttachBadID", params.getProperty("ID")));
        }
        
		// now arranging response

		DatabaseConnection con = (DatabaseConnection) params.get("$client_db");
        // CLIENTID takes precedence over SUBCLIENTID. The value is converted through toString, so
        // it must be a decimal integer.
        Object clientId = params.get("CLIENTID");
        if (clientId == null)
        	clientId = params.get("SUBCLIENTID");
        BigInteger bigClientId = new BigInteger(clientId.toString());

		byte[] attachBytes = readAttachmentBytes(docId, bigClientId, con);

		// declaring result typed object
		return new ServiceResponse(request.uid, attachBytes, "object");
	}

	/**
	 * Загружает из хранилища клиента содержимое Attach-файла документа.
	 * @param docId первичный ключ документа
	 * @param bigClientId первичный ключ клиента или подклиента
	 * @param con текущая рабочая БД клиента
	 * @return содержимое Attach-файла
	 * @throws SinkerException Ошибка при загрузке файла
	 */
	private byte[] readAttachmentBytes(Long docId, BigInteger bigClientId, DatabaseConnection con) throws SinkerException {
		// now fetching real object data
		AttachmentStore storage = null;

		// Any failure while opening or reading the storage is logged and turned into a
		// SinkerException with code 4.
		try {
			storage = SessionFactory.getInstance().openAttachmentStore(bigClientId, con);
			// The whole attachment is held in memory before it is returned.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			storage.writeContentTo(docId, bos);
			return bos.toByteArray();
		} catch (Exception e) {
			Handler.writeLog("AttachLoader: " + Messages.getMessage("CanNotGetAttach"), e);
			throw new SinkerException(4, Messages.getMessage("CanNotGetAttach"), e);

		} finally {
			// finishing..
			if (storage != null) {
				storage.stop();
			}
		}
	}

}
