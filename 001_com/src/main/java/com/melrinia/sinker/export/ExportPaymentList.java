/*
 * Handles a request to export a payment order register. invoke parses the requestData parameter
 * into a map, checks the required title and status, fills a PaymentListExportData and passes it to
 * doExport with the requested exporter type. doExport has OfflinePaymentListExporter build the
 * Jasper prints, writes them to a gzip file and wraps the result in an ExportResponse under a
 * fixed report title.
 */
package com.melrinia.sinker.export;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.pc_banking.engine.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.payment_list.OfflinePaymentListExporter;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.impl.export.model.PaymentListExportData;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

public class ExportPaymentList implements RequestHandler
{
	private static final String TITLE = "title";
	private static final String STATUS = "status";
	private static final String DOC_IDS = "docIds";
	private static final String BEGIN_DATE = "beginDate";
	private static final String END_DATE = "endDate";
	private static final String FILTERED_BY_EXECUTE_DATE = "filteredByExecuteDate";
	private static final String REPORT_NAME = "Реестр платежных поручений";

	@Override
	@SuppressWarnings("unchecked")
	public Response invoke( final Request request ) throws SinkerException
	{
		final RequestParam param = request.param;
		try
		{
			final IJeevesDao dao = (IJeevesDao) param.get("$client_dao");
			// requestData arrives as a serialized string that OfflineUtils parses into a Map.
			final Map<String, Object> requestData = OfflineUtils.parseObject(param.getProperty("requestData"), Map.class);
			String title = (String) requestData.get(TITLE);
			// A missing or empty title or status stops the export with ParamNotFound naming the
			// key.
			if( StringUtils.isEmpty(title))
			{
				throw new SinkerException(4, Messages.get("ParamNotFound", TITLE));
			}
			String status = (String) requestData.get(STATUS);
			if( StringUtils.isEmpty(status))
			{
				throw new SinkerException(4, Messages.get("ParamNotFound", STATUS));
			}
			final PaymentListExportData data = new PaymentListExportData();
			data.setTitle( title );
			// Multiple values are separated by semicolons; e.g. "A;B" gives [A, B]. A trailing
			// separator adds no empty item, since split drops trailing empty strings.
			data.setStatuses( Arrays.asList( status.split(";") ) );
			data.setDocIds( Arrays.asList( ( (String) requestData.get(DOC_IDS) ).split(";") ) );
			data.setBeginDate( (String) requestData.get(BEGIN_DATE) );
			data.setEndDate( (String) requestData.get(END_DATE) );
			// Cast directly, so the flag must arrive as a Boolean or be absent.
			data.setFilteredByExecuteDate( (Boolean) requestData.get(FILTERED_BY_EXECUTE_DATE) );
			final ExporterType exporterType = ExporterType.valueOfName( param.getProperty("exportType") );
			final ExportResponse exportResponse = doExport(dao, data, exporterType);
			return new Response(request.uid, exportResponse, "object");
		}
		catch( Exception e )
		{
			// Every failure, including the ParamNotFound errors above, is logged and rethrown as
			// ExportPaymentListError with the cause attached.
			Handler.writeLog("ExportPaymentList: " + Messages.get("ExportPaymentListError"), e);
			throw new SinkerException(4, Messages.get("ExportPaymentListError"), e);
		}
	}

	public ExportResponse doExport( final IJeevesDao dao, final PaymentListExportData data, final ExporterType exporterType ) throws Exception
	{
		final OfflinePaymentListExporter exporter= new OfflinePaymentListExporter(dao, data);
		final List<JasperPrint> jasperPrints = exporter.getJasperPrints(exporterType);
		// Orientation is decided from the built prints before they are exported, then passed into
		// the response.
		boolean isLandscape = ExportUtils.isLandscape( jasperPrints );
		return ExportDocumentUtils.makeExportResponse(exporterType, ExportUtils.exportToGzipFile(exporterType, jasperPrints, REPORT_NAME), REPORT_NAME, isLandscape);
	}

	@Override
	public boolean isReadOnly()
	{
		return true;
	}
}
