/*
 * Produces a zip of salary-employee exports in 1C or CSV format and returns an id under which the
 * zip file is registered. request.data carries a list of option maps, and each map yields one zip
 * entry. Each map gives an employee-id filter and a file-name postfix, and
 * SalaryEmployeesExportEngine writes the chosen format into a reused in-memory buffer that becomes
 * the entry. Only after the zip stream is closed is the temporary file registered with Handler.
 * Any failure deletes the file, logs the cause and throws a generic SinkerException.
 */
package com.melrinia.sinker.export.salary.employees;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MachineExportSalaryEmployees implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam reqParam = request.param;
        IJeevesDao clientDao = (IJeevesDao) reqParam.get("$client_dao");
        IJeevesDao ibankDao = (IJeevesDao) reqParam.get("$ibank_dao");
        // request.data is expected to be a list of maps keyed by "EMPLOYEE_IDS" and
        // "EMPLOYEE_FILE_POSTFIXES". The cast is not checked.
        @SuppressWarnings({"unchecked"})
        List<Map<String, String>> exportOptionList = ((List) request.data);
        ExporterType exportType = ExporterType.valueOfName(reqParam.getProperty("EXPORT_FORMAT"));
        String fileName = reqParam.getProperty("FILE_NAME");

        File exportFile = null;
        try (ByteArrayOutputStream outputFileBody = new ByteArrayOutputStream()) {
            exportFile = ExportUtils.createTempExportFile();

            try (ZipOutputStream zipOutputStream =
                         new ZipOutputStream(new FileOutputStream(exportFile), StandardCharsets.UTF_8)) {
                for (Map<String, String> data : exportOptionList) {
                    // The single buffer is reused for every entry. Resetting it here keeps each
                    // entry to its own export instead of including all the earlier ones.
                    outputFileBody.reset();
                    final Set<String> employeeIds = getEmployeeIds(data.get("EMPLOYEE_IDS"));
                    final String entryName = getFileName(fileName, data.get("EMPLOYEE_FILE_POSTFIXES"));
                    // A fresh engine per entry means the employee list and client data are loaded
                    // again for every entry.
                    SalaryEmployeesExportEngine exportEngine = new SalaryEmployeesExportEngine(ibankDao,
                            clientDao, employeeIds);

                    if (exportType == ExporterType._1C) {
                        exportEngine.exportTo1C(outputFileBody);
                    } else if (exportType == ExporterType.CSV) {
                        exportEngine.exportToCsv(outputFileBody);
                    } else {
                        // Any format other than 1C or CSV is thrown here and caught below, so the
                        // partly written file is deleted.
                        throw new RuntimeException(Messages.get("UnsupportedMachineExportFormat",
                                exportType.getName()));
                    }

                    // ZipOutputStream rejects a duplicate entry name with a ZipException. Two
                    // option maps with the same postfix, or both without one, therefore fail the
                    // whole export.
                    zipOutputStream.putNextEntry(new ZipEntry(entryName));
                    zipOutputStream.write(outputFileBody.toByteArray());
                    zipOutputStream.closeEntry();
                }
            }

            // Registration happens only after the zip stream has closed, so the registered path
            // always points to a complete archive.
            String exportFileId = String.valueOf(Handler.getNextProcessId());
            Handler.addExportFile(exportFileId, exportFile.getPath());

            return new Response(request.uid, exportFileId, "object");

        } catch (Exception ex) {
            if (exportFile != null) {
                exportFile.delete();
            }
            Handler.writeLog("MachineExportSalaryEmployees: " + Messages.get("MachineExportSalaryEmployeesError"), ex);
            // The original exception only goes to the log; the thrown error carries the message
            // alone.
            throw new SinkerException(4,
                    Messages.get("MachineExportSalaryEmployeesError"));
        }
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Ids are split on ';' into a set, so duplicates collapse. An empty or null string gives an
     * empty set, which the engine treats as "all active employees".
     */
    private Set<String> getEmployeeIds(String employeeIdsStr) {
        Set<String> employeeIds = new HashSet<>();

        if (StringUtils.isEmpty(employeeIdsStr)) {
            return employeeIds;
        }

        employeeIds.addAll(Arrays.asList(employeeIdsStr.split(";")));

        return employeeIds;
    }

    private String getFileName(String fileName, String postfix) {
        if (postfix == null) {
            return fileName;
        }

        // The postfix goes before the last dot: "employees.csv" with "_2" gives "employees_2.csv".
        // A name without a dot makes lastIndexOf return -1, and insert then throws, so a postfix
        // needs a file name with an extension.
        return new StringBuilder(fileName).insert(fileName.lastIndexOf("."), postfix).toString();
    }

}
