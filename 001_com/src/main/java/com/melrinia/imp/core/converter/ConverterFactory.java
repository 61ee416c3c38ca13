/*
 * Picks the IConverter for an import from the format and the session's client document type. 1C,
 * CSV, DBF and UFEBS map straight to a converter. For any other format, the import file's content
 * type is read first, and only IBANK2 can yield a converter; every other case returns null.
 */
package com.melrinia.imp.core.converter;

import com.melrinia.imp.core.converter.bnf.BudgetDocumentConverter;
import com.melrinia.imp.core.converter.bnf.OpersConverter;
import com.melrinia.imp.core.converter.bnf.PaymentDocumentConverter;
import com.melrinia.imp.core.converter.csv.CsvConverter;
import com.melrinia.imp.core.converter.dbf.DbfConverter;
import com.melrinia.imp.core.converter.format1c.Format1CConverter;
import com.melrinia.imp.core.converter.format1c.Oper1CConverter;
import com.melrinia.imp.core.converter.ufebs.FormatUfebsConverter;
import com.melrinia.imp.core.objects.ImportFormat;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.utils.ImportUtils;

import java.io.File;

public class ConverterFactory implements IConverterFactory {

	@Override
	public IConverter createConverter(ImportFormat format, ImportSession session) {
		String clientDocType = session.getClientDocType();
		// For 1C, only the client type doc/opers selects the operations converter; any other
		// client type, null included, gets the general 1C converter.
		if (ImportFormat._1C == format) {
			if ("doc/opers".equals(clientDocType)) {
				return new Oper1CConverter();
			} else {
				return new Format1CConverter();
			}
		} else if (ImportFormat.CSV == format) {
			return new CsvConverter();
		} else if (ImportFormat.DBF == format) {
			return new DbfConverter();
		} else if (ImportFormat.UFEBS == format) {
			return new FormatUfebsConverter();
		} else {
			File importFile = session.getImportFileItem().getImportFile();
			String contentType = ImportUtils.getContentTypeFromBnfFile(importFile, 0L);
			if (ImportFormat.IBANK2 == format) {
				// Budget file content is accepted for three client types, but payment content only
				// for the payment client type; doc/opers is chosen by client type alone. Example:
				// content doc/payment with client type doc/budget_transactions skips both content
				// branches and returns null.
				if ("doc/budget_expense_list".equals(contentType) && 
						("doc/budget_expense_list".equals(clientDocType)
								|| "doc/budget_transactions".equals(clientDocType)
								|| "doc/payment".equals(clientDocType))) {
					return new BudgetDocumentConverter();
				} else if ("doc/payment".equals(contentType) 
						&& "doc/payment".equals(clientDocType)) {
					return new PaymentDocumentConverter();
				} else if ("doc/opers".equals(clientDocType)) {
					return new OpersConverter();
				}
			}
			return null;
		}
	}

}
