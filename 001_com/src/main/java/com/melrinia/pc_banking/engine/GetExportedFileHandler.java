/*
 * Hands out an exported file once. The stored encoded content for FILE_ID is returned as bytes and
 * removed from the Handler store, so a repeated request fails with code 4 as if the file had never
 * existed.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.Map;

public class GetExportedFileHandler implements RequestHandler {

	@Override
	public Response invoke(Request rq) throws SinkerException {
		
		// FILE_ID - идентификатор запрошенного файла
		Map<String, Object> data = (Map<String, Object>) rq.data;
		String fileId = (String)data.get("FILE_ID");
		String encodedFileContent = Handler.getExportFile(fileId);
		if(encodedFileContent == null) {
			throw new SinkerException(4, "Не найден файл с идентификатором: " + fileId);
		}
		// Удаляем файл из хранилища
		Handler.removeExportFile(fileId);
		// getBytes() turns the encoded text into the payload using the platform default charset.
		return new Response(rq.uid, encodedFileContent.getBytes(), "object");
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
}
