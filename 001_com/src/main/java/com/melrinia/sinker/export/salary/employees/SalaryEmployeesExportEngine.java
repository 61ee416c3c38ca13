/*
 * Exports salary employees through a 1C or CSV exporter, optionally narrowed to a set of employee
 * ids. exportTo1C and exportToCsv each build their format's exporter from helper data. They then
 * share export, which loads the employees with status ACTIVE_STATUS and converts each one to
 * Content with an "ID" key. export then keeps the requested ids and streams the result to the
 * exporter.
 */
package com.melrinia.sinker.export.salary.employees;

import serial.CountersException;

import com.melrinia.ibank.export.machine.salary.employees.CsvSalaryEmployeesExporter;
import com.melrinia.ibank.export.machine.salary.employees.ISalaryEmployeesDataHelper;
import com.melrinia.ibank.export.machine.salary.employees.SalaryEmployeesExporter;
import com.melrinia.ibank.export.machine.salary.employees._1cSalaryEmployeesExporter;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.SalaryEmployeesInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportHelper;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.web.protocol.Content;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Механизм экспорта списка сотрудников в формате 1С или CSV
 */
public class SalaryEmployeesExportEngine {

    /**
     * Only employees listed with this status are ever exported, whatever ids are requested.
     */
    private static final int ACTIVE_STATUS = 2;

    private Set<String> employeeIds;
    private IJeevesDao clientDao;
    private ISalaryEmployeesDataHelper helper;

    public SalaryEmployeesExportEngine(IJeevesDao ibankDao, IJeevesDao clientDao,
                                       Set<String> employeeIds) {
        this.clientDao = clientDao;
        this.employeeIds = employeeIds;
        helper = new SalaryEmployeesDataHelper(ibankDao, clientDao);
    }

    public void exportTo1C(OutputStream outputStream) throws Exception {
        _1cSalaryEmployeesExporter exporter = new _1cSalaryEmployeesExporter(helper.getClientData());
        export(exporter, outputStream);
    }

    public void exportToCsv(OutputStream outputStream) throws Exception {
        // The CSV separator comes from the client's export settings, read afresh on each call.
        CsvSalaryEmployeesExporter exporter = new CsvSalaryEmployeesExporter(helper.getCardsType(),
                new ExportHelper(clientDao).getExportSettings().getSeparatorType());
        export(exporter, outputStream);
    }

    private void export(SalaryEmployeesExporter exporter, OutputStream outputStream)
            throws SinkerException, CountersException {
        List<SalaryEmployeesInfo> salaryEmployees = clientDao.listSalaryEmployeesInfo(ACTIVE_STATUS);
        ArrayList<Content> employees = new ArrayList<>();
        for (SalaryEmployeesInfo employee : salaryEmployees) {
            // The "ID" put after conversion overrides any ID value that toContent may have
            // produced.
            Content content = RefInformator.REF_INFORMATOR.toContent(false, employee);
            content.put("ID", String.valueOf(employee.externalId));
            employees.add(content);
        }

        Collection<Map<String, String>> exportData = new ArrayList<>();
        // Filtering happens after all matching employees are loaded. Ids compare as strings
        // against String.valueOf(externalId), so "007" does not match id 7, and requested ids with
        // no matching employee are skipped silently.
        if (!employeeIds.isEmpty()) {
            for (Content employee : employees) {
                if (employeeIds.contains(employee.get("ID"))) {
                    exportData.add(employee);
                }
            }
        } else {
            exportData.addAll(employees);
        }

        // An empty id set exports every employee loaded above.
        exporter.export(exportData.iterator(), outputStream);
    }

}
