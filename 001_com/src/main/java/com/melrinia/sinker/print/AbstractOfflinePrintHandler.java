/*
 * Wires offline export into the shared print handler: construction creates an empty JasperPrint
 * list and an ExportService built from both DAOs and the logger. Subclasses supply the data
 * provider and form loader, and each filled page set is appended to that list.
 */
package com.melrinia.sinker.print;

import com.melrinia.ibank.print.AbstractPrintHandler;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportService;
import com.melrinia.sinker.services.rest.ServiceLogger;

import java.util.LinkedList;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Использует оффлайновый экспорт для формирования результата.
 */
public abstract class AbstractOfflinePrintHandler<InputType> extends AbstractPrintHandler<InputType> {
    protected final IJeevesDao clientDao;
    protected final IJeevesDao iBankDao;

    /**
     * clientDao and iBankDao are passed to ExportService and also kept in fields, so subclasses
     * can pass them to their own providers and loaders.
     */
    public AbstractOfflinePrintHandler(IJeevesDao clientDao, IJeevesDao iBankDao, ServiceLogger logger) {
        super(new LinkedList<JasperPrint>(), new ExportService(clientDao, iBankDao, logger));
        this.clientDao = clientDao;
        this.iBankDao = iBankDao;
    }

    /**
     * The counter is ignored; prints are kept in the order this method is called.
     */
    @Override
    public void addFilledData(int counter, JasperPrint jasperPrint) {
        this.jasperPrintList.add(jasperPrint);
    }
}
