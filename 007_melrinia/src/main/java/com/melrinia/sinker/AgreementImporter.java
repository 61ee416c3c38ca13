/*
 * Produces a document number for an agreement. It reads the agreement number and date from the
 * request parameters and hands them, with the optional external id and document id, to
 * DocumentNumberGenerator. The generated number is returned as a string.
 */
package com.melrinia.sinker;

import com.melrinia.ui.DateUtils;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;

import java.util.Date;
import java.util.Properties;

class AgreementImporter implements RequestHandler
{
	public boolean usesClientDb()
    {
		return true;
    }

	public Response handle(ServiceRequest request) throws ServiceException
    {
		Properties params = request.parameters;
		String agrNumber = params.getProperty("AGREEMENT_NUMBER");
		// A missing number or date ends the request with ServiceException code 4 and a
		// ParamNotFound message naming the parameter.
		if (agrNumber == null)
        {
			throw new ServiceException(
			  4,
			  Messages.getMessage("ParamNotFound", "AGREEMENT_NUMBER"));
        }

		String agrDateString = params.getProperty("AGREEMENT_DATE");
		if (agrDateString == null)
        {
			throw new ServiceException(
			  4,
			  Messages.getMessage("ParamNotFound", "AGREEMENT_DATE"));
        }

		Date agreementDate = DateUtils.parseDate(agrDateString);

		String extId = params.getProperty("AGREEMENT_EXT_ID");
		String docIdStr = params.getProperty("DOC_ID");

		Long docId = null;
		if (docIdStr != null) {
			// DOC_ID is optional; when present but not numeric, Long.valueOf throws
			// NumberFormatException, which is not turned into a ServiceException.
			docId = Long.valueOf(docIdStr);
        }

		DocumentNumberGenerator generator = new DocumentNumberGenerator(agrNumber, agreementDate, extId, docId);
		long number = generator.nextNumber();
		return new Response(
		  request.queryName, Long.toString(number), "object");
    }
}
