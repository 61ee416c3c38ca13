package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.text.MessageFormat;
import java.util.Map;

/**
 * Класс подготовки контента для заявления на перевыпуск пластиковой карты.
 * По значению поля REASON формирует словесное описание причины перевыпуска (поле REASON_DESC).
 */
public class RecreateCardOrderContentPreparer implements IUserDataContentPreparer {

	@Override
	public void prepareContent(IExportService exportService, InfExportDocument document, Map<String, Object> result) {
		String description = this.getReasonDescription(document);
		result.put("REASON_DESC", description);
	}

	/**
	 * Формирует строковое описание причины перевыпуска карты
	 *
	 * @param document документ, на основе которого печатается ПФ;
	 * @return строковое описание причины перевыпуска карты;
	 */
	private String getReasonDescription(InfExportDocument document) {
		// A null REASON throws NullPointerException in the switch; unknown values fall through to
		// the IllegalArgumentException below.
		String reason = document.getValueByName("REASON");
		switch (reason) {
			case "0": //End of term of action
				return "Окончание срока действия";
			case "1": //Card damage
				return "Повреждение карты";
			case "2": //Card loss
				return "Утеря карты";
			case "3": //Card theft
				return "Кража карты";
			case "4"://Another
				// Returns OTHER as is, which may be null.
				return document.getValueByName("OTHER");
			case "5": //Change of name on the card
				String middle_name = document.getValueByName("NEW_MIDDLE_NAME");
			// Holds a leading space before the middle name so that a missing middle name leaves no
			// double space, e.g. "Иванов Иван" versus "Иванов Иван Иванович".
			String middle_name_space = "";
			if( middle_name != null){
				middle_name_space = middle_name_space + " " + middle_name;
			}
				// Missing surname, first name or Latin name are formatted by MessageFormat as the
				// text "null".
				return MessageFormat.format("Изменение имени, указанного на карте, на {0} {1}{2}, имя на карте (латиницей): {3}",
					document.getValueByName("NEW_SECOND_NAME"),
					document.getValueByName("NEW_FIRST_NAME"),
				middle_name_space, document.getValueByName("NEW_NAME_ON_CARD"));

			case "6": //Loss of PIN code
				return "Утрата PIN-кода карты";
		}
		throw new IllegalArgumentException("Значение " + reason + " является некорретным для поля \"REASON\"");
	}
}
