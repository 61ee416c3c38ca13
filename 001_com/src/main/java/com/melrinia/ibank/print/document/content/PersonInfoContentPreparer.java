/*
 * Builds the heading of a person-info print form and stores it in result under TITLE, and for one
 * layout also under SUB_TITLE. prepareContent picks the layout by whether the document has an
 * AGREEMENT_TYPE value. If it does, the older scheme maps PROFIT_GETTER_TYPE to TITLE. If it does
 * not, INDIVIDUAL_STATUS gives TITLE, and the presence of REGISTRATION_NUMBER or LICENSE_TYPE
 * gives SUB_TITLE. An unrecognised type stops preparation with the exception built by the export
 * service.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public class PersonInfoContentPreparer implements IBankDataContentPreparer {
	@Override
	public boolean isNeededToPrepare(IExportService exportService, InfExportDocument document) {
		return true;
	}

	@Override
	public void prepareContent(IExportService exportService, InfExportDocument document, Map<String, Object> result) {
		if (document.getValueByName("AGREEMENT_TYPE") != null) {
			makeTitleForOld(exportService, document, result);
		} else {
			makeTitleFor499p(exportService, document, result);
		}
	}

	private void makeTitleFor499p(IExportService exportService, InfExportDocument document, Map<String, Object> result) {
		String individualStatus = document.getValueByName("INDIVIDUAL_STATUS");
		String title;
		// INDIVIDUAL_STATUS must be present, because a switch on a null String throws
		// NullPointerException before it reaches default.
		switch (individualStatus) {
			case "Клиент":
				title = "КЛИЕНТЕ";
				break;
			case "Представитель клиента":
				title = "ПРЕДСТАВИТЕЛЕ КЛИЕНТА";
				break;
			case "Выгодоприобретатель":
				title = "ВЫГОДОПРИОБРЕТАТЕЛЕ";
				break;
			case "Бенефициарный владелец":
				title = "БЕНЕФИЦИАРНОМ ВЛАДЕЛЬЦЕ";
				break;
			default:
				throw exportService.createException("Неизвестный тип физического лица: " + individualStatus);
		}
		result.put("TITLE", title);
		String registrationNumber = document.getValueByName("REGISTRATION_NUMBER");
		String licenseType = document.getValueByName("LICENSE_TYPE");
		String subTitle;
		// The registration number takes priority over the license: with both set the entrepreneur
		// subtitle is chosen, and only a license alone gives the private-practice subtitle.
		if (registrationNumber == null && licenseType == null) {
			subTitle = "ФИЗИЧЕСКОМ ЛИЦЕ";
		} else if (registrationNumber != null) {
			subTitle = "ИНДИВИДУАЛЬНОМ ПРЕДПРИНИМАТЕЛЕ";
		} else {
			subTitle = "ЛИЦЕ, ЗАНИМАЮЩЕМСЯ ЧАСТНОЙ ПРАКТИКОЙ";
		}
		result.put("SUB_TITLE", subTitle);
	}

	private void makeTitleForOld(IExportService exportService, InfExportDocument document, Map<String, Object> result) {
		String profitGetterType = (String) document.get("PROFIT_GETTER_TYPE");
		String typeName;
		switch (profitGetterType) {
			case "Гражданин РФ":
				typeName = "ГРАЖДАНИНЕ РФ";
				break;
			case "Иностранный гражданин":
				typeName = "ИНОСТРАННОМ ГРАЖДАНИНЕ";
				break;
			case "Лицо без гражданства":
				typeName = "ЛИЦЕ БЕЗ ГРАЖДАНСТВА";
				break;
			case "Беженец":
				typeName = "БЕЖЕНЦЕ";
				break;
			default:
				throw exportService.createException("Неизвестный тип выгодоприобретателя: " + profitGetterType);
		}
		// Only the exact string "1" in IS_BUSINESSMAN adds the suffix, so "Беженец" with "1"
		// becomes "БЕЖЕНЦЕ (ИП)"; this path writes no SUB_TITLE.
		String subTitle = "1".equals(document.get("IS_BUSINESSMAN")) ? typeName + " (ИП)" : typeName;
		result.put("TITLE", subTitle);
	}
}
