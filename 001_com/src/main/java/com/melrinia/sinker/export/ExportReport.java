/*
 * Handles a request to export one of several named reports. invoke validates reportType and the
 * exportData map, merges them with budget and contract fields into a ReportExportData and calls
 * doExport. doExport streams the report through a MelriniaExporter into a temporary gzip file,
 * feeding it a ReportPrintHandler built from the client and bank DAOs. It returns an
 * ExportResponse that names the file, the title and the page orientation. The title comes from
 * getReportName, which also rejects report types it does not know.
 */
package com.melrinia.sinker.export;

import com.melrinia.ibank.print.MelriniaExporter;
import com.melrinia.ibank.print.ExporterType;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.pc_banking.engine.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.print.report.ReportPrintHandler;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.impl.export.model.ReportExportData;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class ExportReport implements RequestHandler
{
	@Override
	@SuppressWarnings("unchecked")
	public Response invoke( final Request request ) throws SinkerException
	{
		try
		{
			final RequestParam param = request.param;
			final Map<String, Object> requestData = OfflineUtils.parseObject(param.getProperty("requestData"), Map.class);
			final String reportType = (String) requestData.get("reportType");
			// A missing type is logged with the parameter name, while the caller only gets the
			// generic ExportReportError.
			if( StringUtils.isEmpty(reportType))
			{
				String errMsg = "REPORT_TYPE";
				Handler.writeLog("ExportReport: " + MessageFormat.format(Messages.get("ParamNotFound"), errMsg));
				throw new SinkerException(4, Messages.get("ExportReportError"));
			}
			// exportData holds the report-specific string parameters, such as dates or an account,
			// that getReportName and the print handler read.
			final Map<String, String> exportData = (Map<String, String>) requestData.get("exportData");
			if( exportData == null )
			{
				String errMsg = "requestData";
				Handler.writeLog("ExportReport: " + MessageFormat.format(Messages.get("ParamNotFound"), errMsg));
				throw new SinkerException(4, Messages.get("ExportReportError"));
			}
			final ExporterType exporterType = ExporterType.valueOfName( param.getProperty("exportType") );
			final IJeevesDao clientDao = (IJeevesDao) param.get("$client_dao");
			final IJeevesDao ibankDao = (IJeevesDao) param.get("$ibank_dao");
			final ReportExportData data = new ReportExportData();
			data.put("reportType", reportType );
			data.putAll(exportData);
			// budgetName, budgetStatus and contractDate come from the top level of requestData
			// rather than from exportData. getReportName reads them for the budget and contract
			// titles.
			data.put("budgetName", (String) requestData.get("budgetName"));
			data.put("budgetStatus", (String) requestData.get("budgetStatus"));
			data.put("contractDate", (String) requestData.get("contractDate"));
			final ExportResponse exportResponse = doExport(data, exporterType, clientDao, ibankDao);
			return new Response(request.uid, exportResponse, "raw-properties");
		}
		catch( Exception e )
		{
			// Every failure, including the SinkerExceptions above, is logged with its cause and
			// replaced by a new ExportReportError that carries no cause.
			Handler.writeLog("ExportReport: " + Messages.get("ExportReportError"), e);
			throw new SinkerException(4, Messages.get("ExportReportError") );
		}
	}

	public ExportResponse doExport( final ReportExportData data, final ExporterType exporterType, final IJeevesDao clientDao, final IJeevesDao ibankDao ) throws Exception
	{
		// The temp file is created by the app store, and only its name goes into the response.
		final File file = AppStore.currentAppStore().createTempGzipFile();
		// Output is buffered, then gzip-compressed. Closing at the end of the try writes the gzip
		// trailer, so the file is complete only once the response has been built and the stream
		// closes.
		try( OutputStream ous = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(file))) )
		{
			final String reportName = getReportName(data.getReportType(), data);
			final MelriniaExporter melriniaExporter = ExportUtils.getMelriniaExporter(exporterType, ous, reportName);
			melriniaExporter.setInput( new ReportPrintHandler(clientDao, ibankDao, data) ).exportReport();
			ous.flush();
			// isLandscape is read from the exporter after exportReport has run.
			return ExportDocumentUtils.makeExportResponse(exporterType, file.getName(), reportName, melriniaExporter.isLandscape());
		}
	}

	/**
	 * Maps each known report type to a title pattern filled from data; e.g. type overturn_balance
	 * with account 123 gives the balance sheet title ending in 123. Any other type throws
	 * ExportReportError before the report is exported, though the temp file is already open.
	 */
	private String getReportName( final String reportType, final ReportExportData data ) throws SinkerException
	{
		if( "sms_client_report".equals( reportType ))
		{
			return MessageFormat.format("Статистика по уведомлениям. Общий отчет с {0} по {1}", data.get("beginDate"), data.get("endDate"));
		}
		if( "sms_detailed_report".equals( reportType ))
		{
			return MessageFormat.format("Статистика по уведомлениям. Детальный отчет с {0} по {1}", data.get("beginDate"), data.get("endDate"));
		}
		if( "overturn_balance".equals( reportType ))
		{
			return MessageFormat.format("Оборотно-сальдовая ведомость по счету {0}", data.get("account"));
		}
		if( "cash_flow".equals( reportType ))
		{
			// The four budget titles take the same arguments in the same order: budget name, begin
			// date, end date, status.
			return MessageFormat.format("Отчет по движению денежных средств бюджета {0} с {1} по {2} {3}", data.get("budgetName"), data.get("beginDate"), data.get("endDate"), data.get("budgetStatus"));
		}
		if( "doc/budget_item_extract".equals( reportType ))
		{
			return MessageFormat.format("Отчет по статье бюджета {0} с {1} по {2} {3}", data.get("budgetName"), data.get("beginDate"), data.get("endDate"), data.get("budgetStatus"));
		}
		if( "budget_calendar".equals( reportType ))
		{
			return MessageFormat.format("Отчет по исполнению платежного календаря бюджета {0} c {1} по {2} {3}", data.get("budgetName"), data.get("beginDate"), data.get("endDate"), data.get("budgetStatus"));
		}
		if( "budget".equals( reportType ))
		{
			return MessageFormat.format(" Отчет по бюджету {0} с {1} по {2} {3}", data.get("budgetName"), data.get("beginDate"), data.get("endDate"), data.get("budgetStatus"));
		}
		if( "contract".equals( reportType ))
		{
			return MessageFormat.format("Отчет по исполнению договора от {0}", data.get("contractDate"));
		}
		throw new SinkerException(4, Messages.get("ExportReportError") );
	}

	@Override
	public boolean isReadOnly()
	{
		return true;
	}

}
