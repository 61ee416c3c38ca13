/*
 * Walks the topics of an operations report and picks out only those whose "HASH" value is in the
 * export's list of operation hashes, then turns each picked operation into a one-row Jasper data
 * source. The row holds a "user-data" map and a "bank-data" map. User data comes from the
 * enclosure document named by "ADI" when that key is non-empty and the export is not external;
 * otherwise it comes from the content helper. hasNext and next share a one-item lookahead: hasNext
 * finds and caches the next match in currentOperation, and next hands it out and marks the cache
 * as spent.
 */
package com.melrinia.sinker.print.operation_document;

import com.melrinia.ibank.export.machine.opers.OperationsReport;
import com.melrinia.ibank.print.CommonOpersDocumentContentHelper;
import com.melrinia.ibank.print.IPrintDataProvider;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.export.model.OperationDocumentExportData;
import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

public class OperationDocumentOfflinePrintDataProvider implements IPrintDataProvider<Map<String, String>> {

    private final Iterator<Map<String, String>> operations;
    private final CommonOpersDocumentContentHelper contentHelper;
    private final IJeevesDao clientDao;
    private final boolean isExternal;
    /**
     * Hashes still waiting to be matched. findNextOperation removes each one it matches, so a hash
     * listed once selects at most one operation. Once the list is empty, iteration ends even if
     * topics remain.
     */
    private final List<String> hashes;

    private Map<String, String> currentOperation;
    /**
     * True when currentOperation has not been fetched yet or has already been returned by next.
     * False while a match found by hasNext is waiting to be returned.
     */
    private boolean needNextOperation = true;
    private int currentIndex;

    OperationDocumentOfflinePrintDataProvider(OperationsReport report,
                                              CommonOpersDocumentContentHelper contentHelper,
                                              IJeevesDao clientDao,
                                              OperationDocumentExportData data) {
        this.operations = report.getTopics();
        this.contentHelper = contentHelper;
        this.clientDao = clientDao;
        this.isExternal = data.isExternal();
        // Copies the hashes into a new mutable ArrayList in their original order, because
        // findNextOperation removes entries from it as they are matched.
        this.hashes = data.getOperations().stream().collect(ArrayList::new, (list, info) -> list.add(info.getHash()), ArrayList::addAll);
    }

    @Override
    public JRDataSource createJasperDataSource(Map<String, String> currentOperation) throws Exception {
        return new JRMapCollectionDataSource(prepareData(currentOperation));
    }

    @Override
    public void close() {
    }

    @Override
    public boolean hasNext() {
        // After a match, needNextOperation stays false until next is called, so calling hasNext
        // repeatedly does not skip operations.
        if (needNextOperation) {
            return findNextOperation();
        }
        return true;
    }

    @Override
    public Map<String, String> next() {
        // Calling hasNext here lets next work without a prior hasNext call, and it fetches the
        // match if none is cached.
        if (!hasNext())
            throw new NoSuchElementException();
        needNextOperation = true;
        return currentOperation;
    }

    private boolean findNextOperation() {
        // Topics that do not match are read and dropped. The loop stops reading topics as soon as
        // every hash has been matched.
        while (!hashes.isEmpty() && operations.hasNext()) {
            currentOperation = operations.next();
            String hash = currentOperation.get("HASH");
            if (hashes.contains(hash)) {
                // remove(Object) drops only the first occurrence, so a hash listed twice can
                // select two topics that carry it.
                hashes.remove(hash);
                needNextOperation = false;
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCurrentIndex() {
        // Post-increment returns 0 on the first call, then 1, and so on. Each call advances the
        // counter, whatever the iteration state.
        return currentIndex++;
    }

    private Collection<Map<String, ?>> prepareData(Map<String, String> currentOperation) throws Exception {
        Map<String, Object> data = new HashMap<>();
        String adi;
        // adi is assigned inside the condition so the enclosure id is read only once. An external
        // export always uses the helper's user data, even when "ADI" is set.
        if (StringUtils.isNotEmpty(adi = currentOperation.get("ADI")) && !isExternal ) {
            data.put("user-data", getEnclosureContent(adi));
        } else {
            data.put("user-data", contentHelper.prepareUserData(currentOperation));
        }
        data.put("bank-data", contentHelper.prepareBankData(currentOperation));

        // Each operation prints as a data source with exactly one row.
        return Collections.singletonList(data);
    }

    private Map<String, Object> getEnclosureContent(String enclosureDocExtId) throws SinkerException {
        // Loads the enclosure document by its external id, then copies every field declared in the
        // content meta for its type into a map, keyed by field name and holding the typed value.
        PersistentDocument enclosureDoc = clientDao.loadExistDocumentByExtId(enclosureDocExtId);
        ContentMeta contentMeta = ContentConverter.getDocDef(enclosureDoc.getType());
        Map<String, Object> content = new HashMap<>();
        for (ContentField contentField : contentMeta.getFields()) {
            String fieldName = contentField.getName();
            content.put(fieldName, enclosureDoc.getTypedValue(fieldName));
        }
        return content;
    }
}
