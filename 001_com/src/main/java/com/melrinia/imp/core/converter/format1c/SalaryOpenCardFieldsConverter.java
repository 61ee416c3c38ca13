/*
 * Turns one flat 1C employee record, whose values are keyed by dotted Russian field paths, into a
 * new ImportDocument keyed by bank-side names for opening a salary card. toBNF copies header,
 * personal, identity, contact and card fields, and builds the rest through helpers. getVoucherDoc
 * picks a document permitting stay: a migration document takes precedence over a migration card,
 * and the same VoucherDoc then decides the migration card number. prepareAddress fills one group
 * of address keys per prefix, using joinContent to merge each name with its abbreviation. The
 * class keeps no per-call state, and every call builds a fresh result document.
 */
package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.utils.ImportUtils;

/**
 * Holds only static constants, so one instance can convert any number of records.
 */
class SalaryOpenCardFieldsConverter implements IFieldsConverter {
	
	public final static String SN_DOCUMENT                  = "Сотрудник";
	
	// Наименования заголовочных полей из 1С
	private static final String HN_DATE_DOC                 = "СчетаПК.ДатаФормирования";
	private static final String HN_PRIMARY_DOC_ID           = "СчетаПК.ИдПервичногоДокумента";
	private static final String HN_BIC                      = "СчетаПК.БИК";
	private static final String HN_CLN_NAME                 = "СчетаПК.НаименованиеОрганизации";
	private static final String HN_CLN_INN                  = "СчетаПК.ИНН";
	
	// Наименования полей документа из 1С
	private static final String FN_LAST_NAME                = "Фамилия";
	private static final String FN_FIRST_NAME               = "Имя";
	private static final String FN_PATRONYMIC               = "Отчество";
	private static final String FN_INN                      = "ИНН";
	private static final String FN_CITIZENSHIP              = "Гражданство";
	private static final String FN_BIRTH_PLACE              = "МестоРождения"; 
	private static final String FN_RESIDENT                 = "Резидент";
	private static final String FN_CARD_TYPE                = "ВидВклада";
	/**
	 * Currency and type id are sub-entries of the card type entry, so they share its "ВидВклада."
	 * prefix.
	 */
	private static final String FN_CARD_CURRENCY            = "ВидВклада.КодВалюты";
	private static final String FN_CARD_TYPE_ID             = "ВидВклада.КодВидаВклада";
	private static final String FN_IDCARD_TYPE              = "УдостоверениеЛичности.ВидДокумента";
	private static final String FN_IDCARD_SERIAL            = "УдостоверениеЛичности.Серия";
	private static final String FN_IDCARD_NUMBER            = "УдостоверениеЛичности.Номер";
	private static final String FN_IDCARD_CODE_SUBDIVISION  = "УдостоверениеЛичности.КодПодразделения";
	private static final String FN_IDCARD_ISSUE_DATE        = "УдостоверениеЛичности.ДатаВыдачи";
	private static final String FN_IDCARD_ISSUER            = "УдостоверениеЛичности.КемВыдан";
	private static final String FN_BIRTHDATE                = "ДатаРождения";
	private static final String FN_GENDER                   = "Пол";
	private static final String FN_OCCUPATION               = "Должность";
	/**
	 * Migration card fields and migration document fields are alternative sources that
	 * getVoucherDoc folds into a single VoucherDoc.
	 */
	private static final String FN_MIGRATORY_CARD_NUMBER    = "Нерезидент.МиграционнаяКарта.Номер";
	private static final String FN_MIGRATORY_TERM_BEGIN_DATE = "Нерезидент.МиграционнаяКарта.ДатаНачалаПребывания";
	private static final String FN_MIGRATORY_TERM_END_DATE  = "Нерезидент.МиграционнаяКарта.ДатаОкончанияПребывания";
	private static final String FN_VOUCHER_DOC_TYPE         = "Нерезидент.МиграционныйДокумент.КодДокумента";
	private static final String FN_VOUCHER_DOC_NUMBER       = "Нерезидент.МиграционныйДокумент.НомерДокумента";
	private static final String FN_STAY_TERM_BEGIN_DATE     = "Нерезидент.МиграционныйДокумент.ДатаНачалаПребывания";
	private static final String FN_STAY_TERM_END_DATE       = "Нерезидент.МиграционныйДокумент.ДатаОкончанияПребывания";
	
	// Поля адреса
	private static final String FN_COUNTRY                  = "Страна";
	/**
	 * Read under an address parent as "<Parent>.Страна.СтранаНазвание" and
	 * "<Parent>.Страна.СтранаКод".
	 */
	private static final String FN_COUNTRY_NAME             = "СтранаНазвание";
	private static final String FN_COUNTRY_CODE             = "СтранаКод";
	private static final String FN_REGION                   = "Регион";
	private static final String FN_DISTRICT                 = "Район";
	private static final String FN_CITY                     = "Город";
	private static final String FN_SETTLEMENT               = "НаселенныйПункт";
	private static final String FN_STREET                   = "Улица";
	private static final String FN_HOUSE_NUM                = "Дом";
	private static final String FN_BUILDING                 = "Корпус";        
	private static final String FN_INDEX                    = "Индекс";
	private static final String FN_FLAT_NUM                 = "Квартира";

	// Поля структурированного адреса
	private static final String FN_REG_ADDRESS              = "АдресПрописки";
	private static final String FN_FACT_ADDRESS             = "АдресПроживания";

	// Контактные данные
	private static final String FN_WORK_PHONE               = "РабочийТелефон";  
	private static final String FN_HOME_PHONE               = "ДомашнийТелефон"; 
	private static final String FN_MOBILE_PHONE             = "МобильныйТелефон";
	
	// Прочие поля
	private static final String FN_ORGANIC_NUMBER           = "ТабельныйНомер";
	private static final String FN_FIRST_NAME_LATIN         = "ЭмбоссированныйТекст.Поле1";
	private static final String FN_LAST_NAME_LATIN          = "ЭмбоссированныйТекст.Поле2";
	
	// Массив имен полей адреса
	private static final String[] ADDRESS_FIELDS = new String[] {FN_COUNTRY, FN_REGION, FN_DISTRICT, FN_CITY, FN_SETTLEMENT};

    // Дополнительные поля из 1С
    private static final String DEPARTMENT_CODE             = "ПВК";
    private static final String SNILS                       = "СНИЛС";
    private static final String BLOCKING_WORD               = "КонтрольнаяИнформация";
    private static final String EMAIL                       = "ИнтернетАдрес";
    /**
     * Used as a parent prefix for a whole structured address, not as a single value.
     */
    private static final String ADDRESS_INFO_MAIL           = "АдресИнформирования";
    private static final String FN_SALARY_AMOUNT_RUB        = "СуммаЗаработнойПлаты";
    private static final String FN_EMPLOYMENT_DATE          = "ДатаОформления";
	
    /**
     * Immutable holder for the document permitting stay, with the type code already in bank form,
     * dates already passed through date1CtoIbank, and series and number split from one string.
     */
    static class VoucherDoc {
    	final String docTypeCode;
    	final String beginDate;
		final String endDate;
		final String docSeries;
		final String docNumber;

		VoucherDoc(final String docTypeCode, final String beginDate, 
				final String endDate, final String docSeriesAndNumber) {
			this.docTypeCode = docTypeCode;
			this.beginDate = beginDate;
			this.endDate = endDate;
			// splitSeriesAndNumber always returns two elements, so indexes 0 and 1 are in range.
			final String[] docSeriesAndNumberValues = splitSeriesAndNumber(docSeriesAndNumber);
			this.docSeries = docSeriesAndNumberValues[0];
			this.docNumber = docSeriesAndNumberValues[1];
		}
		
		/**
		 * "4" is the code fromMigrationCard assigns, and convertDocTypeCode returns only "0", "1"
		 * or "3", so only card-based instances answer true.
		 */
		boolean isBasedOnMigrationCard() {
			return "4".equals(this.docTypeCode);
		}
		/**
		 * Trims the input and splits at the first run of whitespace, with limit 2 keeping any
		 * later spaces in the number: "AB 12 34" gives series "AB" and number "12 34". A single
		 * token gives a null series and the untrimmed input as the number; empty input gives two
		 * nulls.
		 */
		private String[] splitSeriesAndNumber(final String docSeriesAndNumber) {
			if (ImportUtils.isEmpty(docSeriesAndNumber)) {
				return new String[] {null, null};
			}

			final String[] docSeriesAndNumberValues = docSeriesAndNumber.trim().split("\\s+", 2);
			return docSeriesAndNumberValues.length == 2 
					? docSeriesAndNumberValues
					: new String[] {null, docSeriesAndNumber};
		}
    }
    
	/**
	 * Values are mostly copied as they are, so absent 1C fields become null entries in the result.
	 */
	@Override
	public ImportDocument toBNF(ImportDocument document1C) {
		final ImportDocument documentBNF = new ImportDocument();
		
		// Заголовочные поля
		documentBNF.put("DATE_DOC", FieldConverterUtils.date1CtoIbank(document1C.get(HN_DATE_DOC)));
		documentBNF.put("PRIMARY_DOC_ID", document1C.get(HN_PRIMARY_DOC_ID));
		/* Признак совпадения адресов зарплатным проектом всегда равен 0 */
		documentBNF.put("ADRESS_COINCIDENCE", "0");
		documentBNF.put("BIC", document1C.get(HN_BIC));
		documentBNF.put("CLIENT_NAME", document1C.get(HN_CLN_NAME));
		documentBNF.put("CLIENT_INN", document1C.get(HN_CLN_INN));
		
		documentBNF.put("LAST_NAME", document1C.get(FN_LAST_NAME));
		documentBNF.put("FIRST_NAME", document1C.get(FN_FIRST_NAME));
		documentBNF.put("PATRONYMIC", document1C.get(FN_PATRONYMIC));
		documentBNF.put("INN", document1C.get(FN_INN));			
		
		documentBNF.put("CITIZENSHIP", document1C.get(FN_CITIZENSHIP));
		// По умолчанию выставляется признак резидента.
		documentBNF.put("IS_RESIDENT", ("false".equals(document1C.get(FN_RESIDENT)) ? "0" : "1"));
		documentBNF.put("CARD_TYPE", document1C.get(FN_CARD_TYPE));
		documentBNF.put("CARD_TYPE_ID", document1C.get(FN_CARD_TYPE_ID));
		documentBNF.put("CARD_CURRENCY", document1C.get(FN_CARD_CURRENCY));
		documentBNF.put("IDCARD_TYPE", document1C.get(FN_IDCARD_TYPE));
		
		// Убираем пробелы
		String idcardSerial = document1C.get(FN_IDCARD_SERIAL);
		// Empty input becomes "" rather than null, and every plain space is removed, so "45 06"
		// becomes "4506"; tabs and other whitespace remain.
		documentBNF.put("IDCARD_SERIAL", ImportUtils.isEmpty(idcardSerial) 
			? "" 
			: idcardSerial.replace(" ", ""));
		
		String idcardNumber = document1C.get(FN_IDCARD_NUMBER);
		documentBNF.put("IDCARD_NUMBER", ImportUtils.isEmpty(idcardNumber) 
			? "" 
			: idcardNumber.replace(" ", ""));
		
		documentBNF.put("IDCARD_CODE_SUBDIVISION", document1C.get(FN_IDCARD_CODE_SUBDIVISION));
		documentBNF.put("IDCARD_ISSUE_DATE", FieldConverterUtils.date1CtoIbank(document1C.get(FN_IDCARD_ISSUE_DATE)));
		documentBNF.put("IDCARD_ISSUER", document1C.get(FN_IDCARD_ISSUER));
		documentBNF.put("BIRTHDATE", FieldConverterUtils.date1CtoIbank(document1C.get(FN_BIRTHDATE)));

		final String gender = document1C.get(FN_GENDER);
		// When gender is empty the key is not written at all. Otherwise the first letter decides:
		// "М"/"м" gives "0", "Ж"/"ж" gives "1", and anything else writes the key with null.
		if (!ImportUtils.isEmpty(gender)) {
			documentBNF.put("GENDER", 
					gender.startsWith("М") || gender.startsWith("м") ? "0" :
						gender.startsWith("Ж") || gender.startsWith("ж") ? "1" : null);
		}

		documentBNF.put("OCCUPATION", document1C.get(FN_OCCUPATION));
		
		// The five voucher keys are written only when a voucher exists, while the migration card
		// keys below are written in every case.
		final VoucherDoc voucherDoc = getVoucherDoc(document1C);
		if (voucherDoc != null) {
			documentBNF.put("VOUCHER_DOC_TYPE", voucherDoc.docTypeCode);
			documentBNF.put("VOUCHER_DOC_SERIES", voucherDoc.docSeries);
			documentBNF.put("VOUCHER_DOC_NUMBER", voucherDoc.docNumber);
			documentBNF.put("STAY_TERM_BEGIN_DATE", voucherDoc.beginDate);
			documentBNF.put("STAY_TERM_END_DATE", voucherDoc.endDate);
		}
		
		// Migration term dates are read straight from the card fields, even when the voucher came
		// from a migration document with its own dates.
		documentBNF.put("MIGRATORY_CARD_NUMBER", getMigrationCardNumber(voucherDoc, document1C));
		documentBNF.put("MIGRATORY_TERM_BEGIN_DATE", FieldConverterUtils.date1CtoIbank(document1C.get(FN_MIGRATORY_TERM_BEGIN_DATE)));
		documentBNF.put("MIGRATORY_TERM_END_DATE", FieldConverterUtils.date1CtoIbank(document1C.get(FN_MIGRATORY_TERM_END_DATE)));			
		documentBNF.put("BIRTH_PLACE", getBirthPlace(document1C));
		
		// ADRESS_COINCIDENCE is fixed at "0", so registration and actual addresses are each filled
		// in full under their own prefixes.
		prepareAddress("REG", FN_REG_ADDRESS, documentBNF, document1C);
		prepareAddress("FACT", FN_FACT_ADDRESS, documentBNF, document1C);

		documentBNF.put("WORK_PHONE", document1C.get(FN_WORK_PHONE));
		documentBNF.put("HOME_PHONE", document1C.get(FN_HOME_PHONE));
		documentBNF.put("MOBILE_PHONE", document1C.get(FN_MOBILE_PHONE));
		documentBNF.put("ORGANIC_NUMBER", document1C.get(FN_ORGANIC_NUMBER));
		
		documentBNF.put("FIRST_NAME_LATIN", document1C.get(FN_FIRST_NAME_LATIN));
		documentBNF.put("LAST_NAME_LATIN", document1C.get(FN_LAST_NAME_LATIN));
		
		documentBNF.put("DEPARTMENT_CODE", document1C.get(DEPARTMENT_CODE));
		documentBNF.put("SNILS", document1C.get(SNILS));
		documentBNF.put("BLOCKING_WORD", document1C.get(BLOCKING_WORD));
		
		documentBNF.put("EMAIL", document1C.get(EMAIL));
		documentBNF.put("SALARY_AMOUNT_RUB", document1C.get(FN_SALARY_AMOUNT_RUB));
		documentBNF.put("EMPLOYMENT_DATE", FieldConverterUtils.date1CtoIbank(document1C.get(FN_EMPLOYMENT_DATE)));

		// Same structure as the two addresses above, producing keys such as
		// ADDRESS_INFO_MAIL_REGION.
		prepareAddress("ADDRESS_INFO_MAIL", ADDRESS_INFO_MAIL, documentBNF, document1C);

		return documentBNF;
	}
	
	/**
	 * An explicit birth place wins. Otherwise the five ADDRESS_FIELDS sub-entries of МестоРождения
	 * are joined with ", ", skipping empty parts: region "Тверская обл" and city "Тверь г" give
	 * "Тверская обл, Тверь г". When every part is empty, the original empty value is returned.
	 */
	private String getBirthPlace(ImportDocument document1C) {
		// Если заполнено поле "Место рождения", то используем его
		final String birthPlace = document1C.get(FN_BIRTH_PLACE);
		if (!ImportUtils.isEmpty(birthPlace)) {
			return birthPlace;
		}
		
		// Иначе формируем из полей адреса 
		String birthPlaceFromAddressFields = birthPlace;
		for (String addressField : ADDRESS_FIELDS) {
			final String addressPart = 
					joinContent(FN_BIRTH_PLACE, addressField, document1C);
			if (!ImportUtils.isEmpty(addressPart)) {
				birthPlaceFromAddressFields = !ImportUtils.isEmpty(birthPlaceFromAddressFields) 
					? birthPlaceFromAddressFields + ", " + addressPart
					: addressPart;
			}
		}
		return birthPlaceFromAddressFields;
	}

	// Заполняем структурированный адрес
	private void prepareAddress(String addrPrefix, String parentFieldsName, ImportDocument documentBNF, ImportDocument document1C) {
		documentBNF.put(addrPrefix + "_POSTAL_INDEX", document1C.get(parentFieldsName + "." + FN_INDEX));

		final String countryName = document1C.get(parentFieldsName + "." + FN_COUNTRY + "." + FN_COUNTRY_NAME);
		// Only this exact country name is recognised: it writes code "643" and no
		// "<prefix>_COUNTRY" key. Any other name, including null, copies both name and code from
		// 1C.
		if ("Российская Федерация".equals(countryName)) {
			documentBNF.put(addrPrefix + "_COUNTRY_CODE", "643");
		} else {
			documentBNF.put(addrPrefix + "_COUNTRY", countryName);
			documentBNF.put(addrPrefix + "_COUNTRY_CODE", document1C.get(parentFieldsName + "." + FN_COUNTRY + "." + FN_COUNTRY_CODE));
		}		

		documentBNF.put(addrPrefix + "_REGION", joinContent(parentFieldsName, FN_REGION, document1C));
		documentBNF.put(addrPrefix + "_DISTRICT", joinContent(parentFieldsName, FN_DISTRICT, document1C));
		documentBNF.put(addrPrefix + "_CITY", joinContent(parentFieldsName, FN_CITY, document1C));
		documentBNF.put(addrPrefix + "_SETTLEMENT", joinContent(parentFieldsName, FN_SETTLEMENT, document1C));
		documentBNF.put(addrPrefix + "_STREET", joinContent(parentFieldsName, FN_STREET, document1C));

		documentBNF.put(addrPrefix + "_HOUSE_NUM", document1C.get(parentFieldsName + "." + FN_HOUSE_NUM));
		documentBNF.put(addrPrefix + "_BUILDING", document1C.get(parentFieldsName + "." + FN_BUILDING));
		documentBNF.put(addrPrefix + "_FLAT_NUM", document1C.get(parentFieldsName + "." + FN_FLAT_NUM));	
	}
	
	// Склеиваем название и сокращение из полей <Parent>.<FieldName>.<FieldName>Название и <Parent>.<FieldName>.<FieldName>Сокращение
	private String joinContent(String fieldsName1, String fieldsName2, ImportDocument document1C) {		
		String fieldPrefix = ".";
		StringBuilder fieldName = new StringBuilder();
		fieldName.append(fieldsName1).append(fieldPrefix).append(fieldsName2).append(fieldPrefix).append(fieldsName2);
		
		String nameNameField = fieldName + "Название";
		String nameShortField = fieldName + "Сокращение";
		
		// Tests key presence, not value, so a key present with a null value passes here and
		// reaches the both-null branch below.
		if (!document1C.containsKey(nameNameField) && !document1C.containsKey(nameShortField)) {
			return null;
		}
		
		String contentName = document1C.get(nameNameField);
		String contentShort = document1C.get(nameShortField);
		
		// Only null counts as missing, so an empty string is treated as a present value and is
		// joined like any other.
		boolean isContentShortEmpty = (contentShort == null);
		boolean isContentNameEmpty = (contentName == null);
		
		if (!isContentShortEmpty && !isContentNameEmpty) {
			// Compares the abbreviation, ignoring case, with the last space-separated word of the
			// name; with no space, lastIndexOf gives -1 and the whole name is compared. Name
			// "Тверская обл" with short "обл" stays "Тверская обл", while name "Тверская" with
			// short "обл" becomes "Тверская обл".
			return contentShort.equalsIgnoreCase(contentName.substring(contentName.lastIndexOf(" ") + 1)) 
				? contentName 
				: (contentName + " " + contentShort);
		} else {
			// With only one value non-null, that value is returned alone.
			return isContentShortEmpty && isContentNameEmpty 
				? null 
				: (isContentShortEmpty ? contentName : contentShort);
		}
	}
	
	/**
	 * For a card-based voucher this returns the split number, so "AB 123" yields "123". For a
	 * migration-document voucher or no voucher, it returns the raw card number field.
	 */
	private String getMigrationCardNumber(final VoucherDoc voucherDoc, 
			final ImportDocument document) {
		if (voucherDoc != null && voucherDoc.isBasedOnMigrationCard()) {
			return voucherDoc.docNumber;
		}
		return document.get(FN_MIGRATORY_CARD_NUMBER);
	}
	
	/**
	 * A non-empty migration document type takes precedence, and the migration card is used only
	 * when there is no such type. Without either, the result is null and no voucher keys are
	 * written.
	 */
	private VoucherDoc getVoucherDoc(final ImportDocument document1C) {
		final String docTypeCode = document1C.get(FN_VOUCHER_DOC_TYPE);
		if (!ImportUtils.isEmpty(docTypeCode)) {
			return fromMigrationDoc(document1C);
		}
		
		final String migrationCardNumber = document1C.get(FN_MIGRATORY_CARD_NUMBER);
		if (!ImportUtils.isEmpty(migrationCardNumber)) {
			return fromMigrationCard(document1C);
		}
		
		return null;
	}
	
	private VoucherDoc fromMigrationDoc(final ImportDocument document) {
		// The document number field carries series and number together, and VoucherDoc splits
		// them.
		return new VoucherDoc(convertDocTypeCode(document.get(FN_VOUCHER_DOC_TYPE)), 
				FieldConverterUtils.date1CtoIbank(document.get(FN_STAY_TERM_BEGIN_DATE)), 
				FieldConverterUtils.date1CtoIbank(document.get(FN_STAY_TERM_END_DATE)), 
				document.get(FN_VOUCHER_DOC_NUMBER));
		
	}
	
	/**
	 * Maps "12" to "0" and "15" to "1"; any other code becomes "3", so "4" is left only for
	 * card-based vouchers.
	 */
	private String convertDocTypeCode(final String docTypeCode) {
		switch (docTypeCode) {
		case "12":
			return "0";
		case "15":
			return "1";
		default:
			return "3";
		}
	}
	
	/**
	 * The fixed type "4" is what isBasedOnMigrationCard checks, and the card number string is
	 * split into series and number like a document number.
	 */
	private VoucherDoc fromMigrationCard(final ImportDocument document) {
		return new VoucherDoc("4", 
				FieldConverterUtils.date1CtoIbank(document.get(FN_MIGRATORY_TERM_BEGIN_DATE)), 
				FieldConverterUtils.date1CtoIbank(document.get(FN_MIGRATORY_TERM_END_DATE)), 
				document.get(FN_MIGRATORY_CARD_NUMBER));
	}
}
