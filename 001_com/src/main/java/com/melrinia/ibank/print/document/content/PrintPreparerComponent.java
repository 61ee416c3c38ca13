/*
 * Applies the print settings to a result map that is already filled. The settings are loaded once
 * per call from the export service. It adds the system-date flag and the stamp status and date,
 * then removes the entries of every block the settings switch off. Removing a key that was never
 * added does nothing, so a disabled block that is absent causes no error.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.IPrintSettings;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * Применяет настройки печати к печатной форме: статус и дата штампа,
 * удаление блоков, отключенных в настройках.
 */
public class PrintPreparerComponent implements IBankDataContentPreparer {

	@Override
	public boolean isNeededToPrepare(IExportService service, InfExportDocument document) {
		return true;
	}

	@Override
	public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> result) {
		IPrintSettings settings = service.loadPrintSettings();
		result.put("PRINT_SYSTEM_DATE", settings.isPrintSystemDate());
		String customStatus = settings.getStampCustomStatus();
		if (!Util.isEmpty(customStatus)) {
			result.put("STAMP_CUSTOM_STATUS", customStatus);
			// The stamp date is written only together with a non-empty custom status. It is taken
			// from the service's current time and formatted as day.month.four-digit year.
			if (settings.isStampCurrentDate()) {
				result.put("STAMP_DATE", new SimpleDateFormat("dd.MM.yyyy").format(service.getCurrentTime()));
			}
		}
		if (!settings.isBankStamp()) {
			result.remove("PRINT_STAMP");
		}
		if (!settings.isServiceInfo()) {
			result.remove("INFO");
		}
		if (!settings.isClientComment()) {
			result.remove("CLIENT_COMMENTS");
		}
		if (!settings.isEcpOwnerInfo()) {
			// все группы с информацией о подписи (сертификатах)
			result.remove("GROUP_1");
			result.remove("GROUP_2");
			result.remove("GROUP_3");
		}
		if (!settings.isBankComment()) {
			result.remove("BANK_COMMENTS");
		}
		if (!settings.isAcceptInfo()) {
			result.remove("ACCEPT_INFO");
		}
		// The list and its heading are removed together, so the form never shows a heading without
		// the list.
		if (!settings.isSignersList()) {
			result.remove("SIGNERS_LIST");
			result.remove("SIGNERS_TITLE");
		}
	}

}
