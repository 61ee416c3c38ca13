/*
 * Loads a report template through OfflinePrintFormLoader by entity name and report name, then
 * fills it with a data source and the parameters collected through putParameters. Parameters must
 * be put before fillJasperPrint, which reads them when it fills.
 */
package com.melrinia.sinker.export.util;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.print.OfflinePrintFormLoader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

@Deprecated
public class JasperPrintFiller extends OfflinePrintFormLoader {

    /**
     * Parameters build up over putParameters calls; a key put again overwrites its earlier value.
     */
    private Map<String, Object> parameters = new HashMap();
    private String entityName;

    public JasperPrintFiller(IJeevesDao jeevesDao, String entityName, ExporterType exporterType) throws SinkerException {
        super(jeevesDao, exporterType);
        this.entityName = entityName;
    }

    public JasperPrintFiller putParameters(Map<String, Object> parameters) {
        this.parameters.putAll(parameters);
        return this;
    }

    /**
     * The map is wrapped as a one-element collection, so the report gets exactly one record.
     */
    public JasperPrint fillJasperPrint(String name, Map<String, Object> map) throws JRException {
        return fill(
                loadReport(entityName, name),
                new JRMapCollectionDataSource(Collections.singletonList(map)),
                parameters
        );
    }

    /**
     * The data source is passed on unchanged, so it decides how many records the report sees.
     */
    public JasperPrint fillJasperPrint(String name, JRDataSource jasperDataSource) throws JRException {
        return fill(
                loadReport(entityName, name),
                jasperDataSource,
                parameters
        );
    }
}
