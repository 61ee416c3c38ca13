/*
 * Request handler that exports employee data in the requested format into memory, writes it to the
 * file named by the FILE parameter on success, and returns a header describing the outcome. The
 * data source is the database session passed in the $client_db parameter, and the employee set
 * comes from the semicolon-separated EMPLOYEE_IDS parameter.
 */
package com.melrinia.ui;

import com.melrinia.util.DatabaseSession;

import com.melrinia.service.Response;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SalaryEmployeesExporter implements RequestHandler {
    @Override
    public Response handle(final ServiceRequest request) throws ServiceException {
        final Properties parameters = request.parameters;

        com.melrinia.ibank.export.ExportFormat format =
            com.melrinia.ibank.export.ExportFormat.fromName(parameters.getProperty("EXPORT_FORMAT"));
        Set<String> employeeIds = parseEmployeeIds(parameters.getProperty("EMPLOYEE_IDS"));
        try (ByteArrayOutputStream data = new ByteArrayOutputStream()) {
            OperationExporter2 exporter = new OperationExporter2((DatabaseSession) parameters.get("$client_db"), employeeIds);
            String error = null;
            try {
                // _1C exports all records and CSV exports the filtered set; any other format
                // throws, and the outer catch turns that into a ServiceException.
                switch (format) {
                    case _1C:
                        exporter.exportAll(data);
                        break;
                    case CSV:
                        exporter.exportFiltered(data);
                        break;
                    default:
                        throw new RuntimeException(Messages.getMessage("UnsupportedMachineExportFormat", format.getName()));
                }
            } catch (ServiceException e) {
                // An export ServiceException is not rethrown: its message goes into the header and
                // no file is written.
                error = e.getMessage();
            }
            boolean success = error == null;
            Map<String, String> map = new HashMap<>();
            // IS_FILE_EMPTY is the inverse of success, e.g. a failed export yields
            // IS_FILE_EMPTY=true and EXPORT_RESULT set to the error text.
            map.put("IS_FILE_EMPTY", Boolean.toString(!success));
            map.put("EXPORT_RESULT", success ? "OK" : error);
            EncodedText header = new EncodedText();
            header.add("HEADER", map, "");
            if (success) {
                String fileName = parameters.getProperty("FILE");
                try (FileOutputStream fileOutputStream = new FileOutputStream(new File(fileName))) {
                    fileOutputStream.write(data.toByteArray());
                }
            }
            return new Response(request.queryName, header, "object");
        } catch (Exception e) {
            // Any other failure, a file write error included, is logged and reported as
            // ServiceException code 4 with a generic message.
            SinkerServer.logError("MachineExportSalaryEmployees: " + Messages.getMessage("MachineExportSalaryEmployeesError"), e);
            throw new ServiceException(4, Messages.getMessage("MachineExportSalaryEmployeesError"));
        }
    }

    @Override
    public boolean usesClientDb() {
        return true;
    }

    private Set<String> parseEmployeeIds(String employeeIdsString) {
        Set<String> employeeIds = new HashSet<>();
        if (StringUtils.isEmpty(employeeIdsString)) {
            return employeeIds;
        }
        // Duplicates collapse in the set: "12;15;12" yields {"12", "15"}.
        employeeIds.addAll(Arrays.asList(employeeIdsString.split(";")));
        return employeeIds;
    }
}
