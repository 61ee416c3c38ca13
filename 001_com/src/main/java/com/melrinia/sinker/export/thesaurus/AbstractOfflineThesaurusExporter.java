package com.melrinia.sinker.export.thesaurus;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.pc_banking.engine.RequestHandler;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.util.JasperPrintFiller;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

/**
 * Template for exporting one thesaurus to a JasperPrint: parse params, build request properties,
 * invoke the handler, then fill the report named "jr_" plus thesaurusType. Subclasses keep parsed
 * params in fields, so an instance is stateful per export.
 */
public abstract class AbstractOfflineThesaurusExporter {

    protected final String uid;
    protected final String thesaurusType;
    protected RequestHandler handler;

    protected AbstractOfflineThesaurusExporter(String uid, String thesaurusType, RequestHandler handler) {
        this.uid = uid;
        this.thesaurusType = thesaurusType;
        this.handler = handler;
    }

    public JasperPrint getJasperPrints(IJeevesDao clientDao, IJeevesDao ibankDao, Map<String, String> params, ExporterType exporterType)
            throws Exception {

        // Парсим параметры запроса на неообходимые поля
        parseRequest(params);

        // getProperties reads fields set by parseRequest, so parsing must come first.
        Properties properties = getProperties();
        // The DAOs are added after subclass properties, so they override any same-named keys a
        // subclass might set.
        properties.put("$client_dao", clientDao);
        properties.put("$ibank_dao", ibankDao);

        Request request = new Request(null, uid, properties, null);

        // The cast assumes the handler for this uid answers with a ListResponse; any other data
        // type fails here with ClassCastException.
        ListResponse listResponse = (ListResponse) handler.invoke(request).getData();

        // The header goes into report parameters, while rows become the data source;
        // prepareThesaurusForPrint consumes the content iterator once.
        return new JasperPrintFiller(clientDao, thesaurusType, exporterType).putParameters(getAdditionalFields(listResponse.getHeader()))
                .fillJasperPrint("jr_" + thesaurusType,
                        new JRMapCollectionDataSource(prepareThesaurusForPrint(listResponse.getContent().iterator())));
    }

    /**
     * Разбор параметров запроса
     */
    protected abstract void parseRequest(Map<String, String> params);

    /**
     * Задание свойств для {@link Request}
     */
    protected abstract Properties getProperties();

    /**
     * Заголовок ответа на {@link Request}, получаемого по {@link #uid}.
     * Должен быть преобразован к нужному формату для корректной печати.
     * Полученные значения записываются в параметры печатной формы
     */
    protected abstract Map<String, Object> getAdditionalFields(Map header);

    /**
     * Преобразование полученных от {@code RequestHandler} данных к нужному формату для корректной печати.
     */
    protected abstract List<Map<String, ?>> prepareThesaurusForPrint(Iterator items);

}
