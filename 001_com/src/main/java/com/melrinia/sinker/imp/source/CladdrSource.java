/*
 * Resolves an address against an address directory, level by level from region down to street, and
 * returns each resolved name under its field key plus the canonical code of the deepest level
 * found. The code of each level that is found becomes the parent for the next search.
 */
package com.melrinia.sinker.imp.source;

import com.melrinia.imp.core.content.InfTopic;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.source.ICladdrSource;
import com.melrinia.imp.core.utils.ImportUtils;
import com.melrinia.sinker.claddr.SinkerHandler;
import com.melrinia.sinker.core.CladdrObject;

/**
 * @see ICladdrSource
 *
 */
public class CladdrSource implements ICladdrSource {

	/**
	 * @see ICladdrSource#getAddress(ImportDocument, String, String)
	 */
	@Override
	public InfTopic getAddress(ImportDocument document, String prefix, String addressCodeKey) {

		InfTopic result = new InfTopic();
		
		String code = "";
		long parentId = 0;
		
		int typeIndex = -1;
		
		final String[] ADDRESS_FIELDS = new String[]{"_REGION","_DISTRICT","_CITY","_SETTLEMENT","_STREET"};

		for (String suffix : ADDRESS_FIELDS){
			String fieldName = prefix+suffix;

			// Incremented before the emptiness check, so it stays aligned with the suffix position
			// and with CladdrObject.TYPES even when a field is skipped.
			typeIndex++;

			String fieldValue = document.get(fieldName);

			if(!ImportUtils.isEmpty(fieldValue)){

				CladdrObject object;
				try {
					SinkerHandler sinkerHandler = new SinkerHandler(CladdrObject.TYPES[typeIndex]);
	
					object = sinkerHandler.findObject(parentId, fieldValue, document.get(prefix + "_POSTAL_INDEX"));
					if (object != null){
						
						parentId = object.getCode();
	
						// сохраняем наименование в форме "Калмыкия Респ."
						result.put(fieldName, object.getName() + " " + object.getAbbrev());
	
						code = object.getCodeCanonic();
					}
				} catch (Exception e) {
					throw new ImportCoreException("Ошибка при подготовке адреса с помощью справочника ФИАС", e);
				}
			}
		}
		
		// Always put; stays an empty string when no level was found.
		result.put(addressCodeKey, code);

		return result;
	}

}
