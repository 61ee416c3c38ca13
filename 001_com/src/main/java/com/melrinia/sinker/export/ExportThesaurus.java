/*
 * Handles a request to export a thesaurus. invoke parses requestData into ThesaurusExportData, and
 * doExport resolves the thesaurus name to an enum and gets the matching exporter from
 * OfflineThesaurusExporterFactory. It then writes that exporter's single Jasper print to a gzip
 * file. The response carries the file, a title and the page orientation, and only the two currency
 * rate thesauri have titles.
 */
package com.melrinia.sinker.export;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.pc_banking.engine.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.thesaurus.AbstractOfflineThesaurusExporter;
import com.melrinia.sinker.export.thesaurus.OfflineThesaurusExporterFactory;
import com.melrinia.sinker.export.thesaurus.OfflineThesaurusExporterFactory.ThesaurusName;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.impl.export.model.ThesaurusExportData;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.text.MessageFormat;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

public class ExportThesaurus implements RequestHandler
{
	@Override
	public Response invoke( final Request request ) throws SinkerException
	{
	    final RequestParam param = request.param;
	    // The DAOs are read before the try, so only parsing and export failures are logged below.
	    final IJeevesDao clientDao = (IJeevesDao) param.get("$client_dao");
	    final IJeevesDao ibankDao = (IJeevesDao) param.get("$ibank_dao");
	    try
		{
		    ThesaurusExportData exportResourceData = OfflineUtils.parseObject(param.getProperty("requestData"), ThesaurusExportData.class);
    		final ExporterType exporterType = ExporterType.valueOfName( param.getProperty("exportType") );
    		final ExportResponse exportResponse = doExport(clientDao, ibankDao, exportResourceData, exporterType);
    		return new Response(request.uid, exportResponse, "object");
		}
		catch( Exception e )
		{
			// Failures are logged with their cause and rethrown as ExportThesaurusError without
			// it.
			Handler.writeLog("ExportThesaurus: " + Messages.get("ExportThesaurusError"), e);
			throw new SinkerException(4, Messages.get("ExportThesaurusError") );
		}
	}

	public ExportResponse doExport( final IJeevesDao clientDao, final IJeevesDao ibankDao, final ThesaurusExportData data, final ExporterType exporterType ) throws Exception
    {
		String thesaurus = data.getThesaurusType();
		Map<String, String> requestParam = data.getRequestParam();
		// The type is upper-cased before the enum lookup; e.g. currency_rates gives
		// CURRENCY_RATES. An unknown name throws IllegalArgumentException, which invoke turns into
		// ExportThesaurusError.
		ThesaurusName resourceName = ThesaurusName.valueOf(thesaurus.toUpperCase());
		AbstractOfflineThesaurusExporter thesaurusExporter = OfflineThesaurusExporterFactory.getThesaurusExporter(resourceName);
		JasperPrint jasperPrint = thesaurusExporter.getJasperPrints(clientDao, ibankDao, requestParam, exporterType);
		// The title is looked up after the print is built, so an unsupported thesaurus still
		// builds its print before failing here.
		String reportName = getReportName(resourceName, requestParam);
		boolean isLandscape = ExportUtils.isLandscape( jasperPrint );
		return ExportDocumentUtils.makeExportResponse(exporterType, ExportUtils.exportToGzipFile(exporterType, jasperPrint, reportName), reportName, isLandscape );
    }

	/**
	 * Both titles insert the date parameter, and every other thesaurus name throws SinkerException
	 * code 4.
	 */
	private String getReportName( final ThesaurusName resourceName, final Map<String, String> params ) throws SinkerException
	{
		if( resourceName == ThesaurusName.BANK_CURRENCY_RATES )
		{
			return MessageFormat.format("Курсы валют на {0}", params.get("date"));
		}
		if( resourceName == ThesaurusName.CURRENCY_RATES )
		{
			return MessageFormat.format("Курсы валют ЦБ за {0}", params.get("date"));
		}
		throw new SinkerException(4, "Ошибка при экспорте справочника");
	}

	@Override
	public boolean isReadOnly()
	{
		return true;
	}
}
