/*
 * Handles a request to build an SMS report file. It reads TYPE, BEGIN_DATE, END_DATE,
 * ADDRESS_TYPE, ORDER_BY and an optional MESSAGE_TYPE into a FileInfo. SmsReportWriter then writes
 * the report into memory, using the session stored under "$client_db". The bytes go to the path
 * given in FILE. Any failure, including a missing or malformed parameter, becomes a
 * ServiceException with code 4.
 */
package com.melrinia.ui;

import com.melrinia.service.Response;
import com.melrinia.util.DatabaseSession;

import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Properties;

public class ReportFileExporter implements RequestHandler {
    @Override
    public Response handle(final ServiceRequest request) throws ServiceException {
        Properties prop = request.parameters;

        try {
            try (ByteArrayOutputStream data = new ByteArrayOutputStream()) {
                SimpleDateFormat df = DateUtils.getDateFormat();

                final FileInfo params = new FileInfo();

                // TYPE is upper-cased to match an enum constant name; an unknown name makes
                // valueOf throw.
                params.setStatus(SmsReportType.valueOf(prop.getProperty("TYPE").toUpperCase()));
                params.setCreated(df.parse(prop.getProperty("BEGIN_DATE")));
                params.setModified(df.parse(prop.getProperty("END_DATE")));

                params.setType(Integer.valueOf(prop.getProperty("ADDRESS_TYPE")));
                params.setLabel(prop.getProperty("ORDER_BY"));

                // MESSAGE_TYPE is optional: a blank value leaves the parent id unset.
                if (StringUtils.isNotBlank(prop.getProperty("MESSAGE_TYPE"))) {
                    params.setParentId(Integer.valueOf(prop.getProperty("MESSAGE_TYPE")));
                }

                SmsReportWriter.writeReport((DatabaseSession)prop.get("$client_db"), params, data);

                String fileName = prop.getProperty("FILE");

                // The file is opened only after the whole report is built in memory, so a report
                // failure creates no file.
                try (FileOutputStream fos = new FileOutputStream(new File(fileName))) {
                    fos.write(data.toByteArray());
                }

                return new Response(request.queryName, null, "object");
            }
        } catch (Exception e) {
            throw new ServiceException(4, Messages.getMessage("MachineExportNotificationStatisticReportError"), e);
        }
    }


    @Override
    public boolean usesClientDb() {
        // handle reads the client database session from the "$client_db" parameter.
        return true;
    }
}
