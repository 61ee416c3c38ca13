package com.melrinia.sinker.export.opers;

import com.melrinia.sinker.dao.IJeevesDao;

/**
 * Helper для выгрузки операций в формате ИБанк2
 */
class OfflineIBank2OpersExporterHelper extends AbstractOpersExporterHelper {
	
	/**
	 * Конструктор
	 */
	OfflineIBank2OpersExporterHelper(IJeevesDao ibankDao, IJeevesDao clientDao) {
		super(ibankDao, clientDao);
	}
}
