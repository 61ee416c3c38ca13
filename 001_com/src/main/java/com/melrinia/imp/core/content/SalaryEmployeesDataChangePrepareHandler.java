package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Fields;
import com.melrinia.imp.core.phase.FieldsType;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ImportUtils;

/**
 * Хендлер разбора контента файла импорта для стопки "Заявление на изменение данных сотрудников"
 */
@Bean
public class SalaryEmployeesDataChangePrepareHandler {

	@Fields(FieldsType.REQUIRED_FOR_VALIDATION_FIELDS)
	public static final String[] FIO_AND_PASSPORT_FIELDS = {"FIRST_NAME", "LAST_NAME", "IDCARD_TYPE",
			"IDCARD_SERIAL", "IDCARD_NUMBER", "IDCARD_ISSUE_DATE"};
	@Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
	public void prepareContent(@Inject ImportDocument document, @Inject IReferenceSource source,
			@Inject SalaryEmployeeCorrector employeeCorrector,
			@Inject SalaryAddressCorrector adressCorrector,
			@Inject SalaryCountryCorrector countryCorrector,
			@Inject SalaryMigratoryVoucherCorrector migratoryVoucherCorrector) {

		// Получаем данные сотрудника из справочника
		employeeCorrector.apply(FIO_AND_PASSPORT_FIELDS);

		// Получаем адрес прописки
		adressCorrector.apply("NEW_REG", "NEW_REG_KLADR_CODE");

		// Получаем адрес проживания
		adressCorrector.apply("NEW_FACT", "NEW_FACT_KLADR_CODE");
		
		// Получаем адрес для отправки почты
		adressCorrector.apply("ADDRESS_INFO_MAIL", "ADDRESS_INFO_MAIL_KLADR_CODE");
		
		// Если в поле VOUCHER_DOC_TYPE указан код, отличный от 3 - очищаем поле VOUCHER_DOC_OTHER
		String voucher_doc_type = document.get("VOUCHER_DOC_TYPE");
		// Any type other than "3", including empty, clears the free text of the other document
		// type.
		if(!"3".equals(voucher_doc_type)){
			document.put("VOUCHER_DOC_OTHER", "");}
		
		// Корректировка полей CITIZENSHIP_COUNTRY_CODE и NEW_CITIZENSHIP
		countryCorrector.apply("CITIZENSHIP_COUNTRY_CODE", "NEW_CITIZENSHIP");
		
		// Очистка полей миграционной карты и документа на пребывание для стран со свободной миграцией
		migratoryVoucherCorrector.apply();

		// Корректировка поля ADDRESS_INFO_MAIL
		String valueOrCode = document.get("ADDRESS_INFO_MAIL");
		// A value not found in the notification address list is replaced by the value of the entry
		// with ID "2".
		String code =  source.findTopicFromThesaurus("entity/salary_employees_data_change",
							"ref/notification_adress_list","ID","VALUE",valueOrCode);
		if (ImportUtils.isEmpty(code)) {
			document.put("ADDRESS_INFO_MAIL",  source.findTopicFromThesaurus("entity/salary_employees_data_change",
					"ref/notification_adress_list","VALUE","ID","2"));
		}
	}
	
}
