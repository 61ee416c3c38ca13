package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ImportUtils;

/**
 * Класс для преобразования кода/наименования страны
 */
@Bean
public class SalaryCountryCorrector {
	private final ImportDocument content;
	private final IReferenceSource refSource;
	/** Значение по умолчанию для страны гражданства */
	private static final String WITHOUT_CITIZENSHIP = "ЛИЦО БЕЗ ГРАЖДАНСТВА";

	/**
	 * Конструктор
	 * 
	 * @param content - Контейнер, отвечающий за хранение данных контента
	 * @param refSource - источник данных для справочников
	 */
	public SalaryCountryCorrector(@Inject ImportDocument content, @Inject IReferenceSource refSource) {
		this.content = content;
		this.refSource = refSource;
	}

	/**
	 * Корректировка кода/наименования страны
	 * 
	 * @param codeField - ключевое поле кода страны
	 * @param countryNameField - ключевое поле названия страны
	 */
	public void apply(String codeField, String countryNameField) {
		String country_code = content.get(codeField);
		String country_name = content.get(countryNameField);

		// True unless the name field says stateless, compared ignoring case; an empty name counts
		// as having citizenship.
		boolean hasCitizenship = !(!ImportUtils.isEmpty(country_name) && WITHOUT_CITIZENSHIP
				.equalsIgnoreCase(country_name));

		InfFilter countryFilter = new InfFilter();
		// The code takes priority over the name; a stateless name is never used as a filter.
		if (!ImportUtils.isEmpty(country_code))
			countryFilter.put("CODE", country_code);
		else if (!ImportUtils.isEmpty(country_name) && hasCitizenship)
			countryFilter.put("COUNTRY", country_name);

		// The stored code and name are overwritten from the matched country; if nothing matches,
		// both get whatever the topic returns for missing keys.
		if (!countryFilter.isEmpty()) {
			InfTopic countries = refSource.getReferenceTopic("country", countryFilter);
			content.put(codeField, countries.get("CODE"));
			content.put(countryNameField, countries.get("COUNTRY"));
		}

		// Runs after the lookup so the stateless label is restored even when a code lookup
		// replaced the name.
		if (!hasCitizenship) {
			content.put(countryNameField, WITHOUT_CITIZENSHIP);
		}
	}
}
