/*
 * Exports one report form as bytes. handle parses the JSON request parameters, checks MODULE_NAME
 * and FORM_NAME, and loads the report through the client database session. It then fills the
 * report and serializes it in ExportFormat.LISP with Cp1251 encoding as a "raw-properties"
 * response.
 */
package com.melrinia.ui;

import com.melrinia.util.DatabaseSession;

import com.melrinia.service.Response;

import com.melrinia.ibank.export.ExportFormat;
import com.melrinia.ibank.export.ReportExporter;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;

import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

/**
 * Обрабатывает запрос на экспорт выбранной формы отчёта.
 * 
 */

public class JasperReportExporter implements RequestHandler {

	private static final String MODULE_NAME_KEY = "MODULE_NAME";
	private static final String FORM_NAME_KEY = "FORM_NAME";
	private static final String REQUEST_PARAMS_KEY = "REQUEST_PARAMS";
	
	/**
	 * обрабатывает параметры запроса и сериализует выбранный отчёт в массив байтов.
	 */
	
	@SuppressWarnings("unchecked")
	public Response handle(ServiceRequest request) throws ServiceException {
		Properties params = request.parameters;
		// The client database session arrives inside the request properties under "$client_db"
		// rather than as a separate argument.
		DatabaseSession db = (DatabaseSession) params.get("$client_db");
		String requestParams = params.getProperty(REQUEST_PARAMS_KEY);
		Map reportParams = JsonSupport.getGson().fromJson(requestParams, Map.class);
		String moduleName = (String) reportParams.get(MODULE_NAME_KEY);
		// An empty module or form name is logged and rejected with ServiceException code 4 before
		// any report work starts.
		if (StringUtils.isEmpty(moduleName)) {
	        SinkerServer.logMessage(MessageFormat.format(Messages.getMessage("ParamNotFound"), MODULE_NAME_KEY));
			throw new ServiceException(4, 
					Messages.getMessage("ParamNotFound", MODULE_NAME_KEY));
		}
		String formName = (String) reportParams.get(FORM_NAME_KEY);
		if (StringUtils.isEmpty(formName)) {
	        SinkerServer.logMessage(MessageFormat.format(Messages.getMessage("ParamNotFound"), FORM_NAME_KEY));
			throw new ServiceException(4, 
					Messages.getMessage("ParamNotFound", FORM_NAME_KEY));
		}
		try {
			PrintExportService service = new PrintExportService(db);
            JasperReport layout = service.loadJasperReport(moduleName, formName);
            ReportParameterBuilder designer = new ReportParameterBuilder(layout, new ResourceImageLoader(), reportParams);
            Map options = designer.buildParameters();
            // Built parameters are merged into the request map and replace request values with the
            // same key. That one map then serves both as the report parameters and as the single
            // data-source record.
            reportParams.putAll(options);
            JRMapCollectionDataSource dataSrc = new JRMapCollectionDataSource(Collections.singletonList(reportParams));
            JasperPrint print = JasperFillManager.fillReport(layout, reportParams, dataSrc);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            ReportExporter exporter = new ReportExporter(ExportFormat.LISP);

            exporter.setInput(print).setOutput(data, "Cp1251").exportReport();
            return new Response(request.queryName, data.toByteArray(), "raw-properties");
		} catch (Exception e) {
            // Any failure while loading, filling or exporting is logged and rethrown as
            // ServiceException code 4, with the original exception as its cause.
            SinkerServer.logMessage("ExportImageForm: " + Messages.getMessage("ExportImageFormError"));
			throw new ServiceException(4, 
					Messages.getMessage("ExportImageFormError"), e);
		}
	}

	/**
	 * Экспорт использует соединение с клиентской БД.
	 */
	
	public boolean usesClientDb() {
		// Always true, matching handle's use of the client database session.
		return true;
	}
}
