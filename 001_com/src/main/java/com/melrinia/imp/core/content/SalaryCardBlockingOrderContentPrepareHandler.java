package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Fields;
import com.melrinia.imp.core.phase.FieldsType;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IReferenceSource;

/**
 * Хендлер разбора контента файла импорта для стопки "Заявление на блокировку карт"
 */
@Bean
public class SalaryCardBlockingOrderContentPrepareHandler {
	
	/** Сущность, в тезаурусе которой ищется значение поля LOSE_TYPE */
	private static final String LOSE_TYPE_TOPIC_ID = "entity/salary_card_blocking_order";
	/** Идентификатор справочника, в котором хранятся значения для поля LOSE_TYPE */
	private static final String LOSS_TYPES_REFERENCE_ID = "ref/loss_types";
	/** ID значения, равного нулю, в справочнике типов блокировки */
	private static final String LOSS_TYPES_ZERO_VALUE_ID = "0";
	/** Список полей ФИО и расчетный счет сотрудника */
	@Fields(FieldsType.REQUIRED_FOR_VALIDATION_FIELDS)
	private static final String[] FIO_AND_ACCOUNT_FIELDS = {"FIRST_NAME", "LAST_NAME", "ACCOUNT"};
	/** Список полей-признаков, обнуляемых при нулевом типе блокировки */
	private static final String[] REGION_IDS = {"CB_1", "CB_2", "CB_3", "CB_4", "CB_5", "CB_6"};
	/** Название поля идентификатора в справочнике {@link #LOSS_TYPES_REFERENCE_ID} */
	private static final String LOSS_TYPES_ID_FIELD = "ID";
	/** Название поля значения в справочнике {@link #LOSS_TYPES_REFERENCE_ID} */
	private static final String LOSS_TYPES_VALUE_FIELD = "VALUE";

	/**
	 * Clears the loss details before the employee lookup; the lookup uses only name and account,
	 * so the clearing does not affect which employee is found.
	 */
	@Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
	public void prepareContent(@Inject ImportDocument document, @Inject IReferenceSource refSource,
			@Inject SalaryEmployeeCorrector employeeCorrector) {

		// Если в поле LOSE_TYPE указан ноль - очищаем поля
		String loseType = document.get("LOSE_TYPE");
		// The thesaurus maps the raw LOSE_TYPE text to its ID in the loss types reference, so both
		// the code "0" and its display value count as the zero type.
		String handbookValueKey = refSource.findTopicFromThesaurus(LOSE_TYPE_TOPIC_ID, LOSS_TYPES_REFERENCE_ID,
				LOSS_TYPES_ID_FIELD, LOSS_TYPES_VALUE_FIELD, loseType);
		// A null or unmatched lookup result is not the zero type, so the fields are left as
		// imported.
		if (LOSS_TYPES_ZERO_VALUE_ID.equals(handbookValueKey)) {
			document.put("LOSE_DATE", "");
			document.put("LOSE_DETAILS", "");
			document.put("STOP_LIST", "0");

			// Every flag in REGION_IDS is forced to "0", not cleared, so the document keeps an
			// explicit negative value for each.
			for (String regionField : REGION_IDS) {
				document.put(regionField, "0");
			}
		}

		// Получаем данные сотрудника из справочника
		employeeCorrector.apply(FIO_AND_ACCOUNT_FIELDS);

	}
}
