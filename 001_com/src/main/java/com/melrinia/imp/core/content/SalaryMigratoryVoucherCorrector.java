package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.utils.ImportUtils;

@Bean
public class SalaryMigratoryVoucherCorrector {
	private final ImportDocument content;
	private final IClientSource clientSource;
	private static final String[] MIGRATORY_AND_VOUCHER_DOCS_FIELDS = {"MIGRATORY_CARD_NUMBER","MIGRATORY_TERM_BEGIN_DATE","MIGRATORY_TERM_END_DATE",
			"VOUCHER_DOC_TYPE","VOUCHER_DOC_OTHER", "VOUCHER_DOC_SERIES","VOUCHER_DOC_NUMBER","STAY_TERM_BEGIN_DATE","STAY_TERM_END_DATE"
	};
	/**
	 * Конструктор
	 * 
	 * @param content - Контейнер, отвечающий за хранение данных контента
	 * @param clientSource - источник контекстных данных клиента
	 */
	public SalaryMigratoryVoucherCorrector(@Inject ImportDocument content,@Inject IClientSource clientSource) {
		this.content = content;
		this.clientSource = clientSource;
	}

	/**
	 * Очистка полей миграционной карты и документа на пребывание,
	 * если страна гражданства входит в список стран со свободной миграцией
	 */
	public void apply() {
		String code = content.get("CITIZENSHIP_COUNTRY_CODE");
		if (ImportUtils.isEmpty(code))
			return;
		String freeMigrationCountries = clientSource.getClientProperty(
				"documents.free_migration_countries.list", "");
		// Plain substring match on the client property string; an empty property never matches, so
		// nothing is cleared.
		if (freeMigrationCountries.contains(code)) {
			// Clears both the migration card and the stay document fields, including
			// VOUCHER_DOC_TYPE.
			for (String field : MIGRATORY_AND_VOUCHER_DOCS_FIELDS)
				content.put(field, "");
		}

	}
}
