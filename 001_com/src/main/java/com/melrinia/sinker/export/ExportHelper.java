/*
 * Loads the client's export settings from the stored profile and compiles JasperReports templates.
 * Compiled reports and unpacked custom forms are kept in static caches that all instances share.
 * The constructor reads the profile through the given DAO, turns it into XML and derives the CSV
 * separator. getJasperReport takes a template from one of two sources: a packaged template from
 * the app store, or, for base paths starting with custom_, a gzip entity of named streams loaded
 * from the main database. It then compiles the design with the Nashorn expression compiler. Every
 * cache access locks on the class object, so resetCache, getJasperReport and getCustomForm exclude
 * one another.
 */
package com.melrinia.sinker.export;

import serial.CountersException;

import com.melrinia.entity.EntityHeader;
import com.melrinia.entity.StreamHeader;
import com.melrinia.ibank.export.ExportSettings;
import com.melrinia.ibank.export.IExportSettings;
import com.melrinia.ibank.export.machine.CsvSeparatorType;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.CustomPrintForm;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.compilers.NashornExpressionCompiler;
import com.melrinia.sinker.util.Messages;
import com.melrinia.util.XmlElement;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

public class ExportHelper {
    private final static String EXPORT_SETTINGS_PROFILE_SECTION = "export";

    private final IExportSettings exportSettings;
    private final IJeevesDao clientDao;
    /**
     * Compiled reports keyed by basePath/reportFile; e.g. custom_1 and a.jrxml give the key
     * custom_1/a.jrxml. Entries stay until resetCache.
     */
    private static final Map<String, JasperReport> compiledJasperReports = new HashMap<>();
    /**
     * Unpacked custom forms: base path to a map of stream name to template bytes. A template's
     * bytes are dropped once it has been compiled.
     */
    private static final Map<String, Map<String, byte[]>> customForms = new HashMap<>();

    public ExportHelper(IJeevesDao clientDao) throws SinkerException {
        this.clientDao = clientDao;
        this.exportSettings = parseExportSettings(loadProfileXml());
    }

    /**
     * Static synchronized, so it holds the same ExportHelper.class lock that getJasperReport and
     * getCustomForm take.
     */
    public static synchronized void resetCache() {
        compiledJasperReports.clear();
        customForms.clear();
    }

    public JasperReport getJasperReport(String basePath, String reportFile) throws SinkerException {
        synchronized (ExportHelper.class) {
            String cacheKey = basePath + "/" + reportFile;
            JasperReport jasperReport;
            // A cache hit returns the shared compiled instance without touching the custom form
            // cache.
            if ((jasperReport = compiledJasperReports.get(cacheKey)) != null) {
                return jasperReport;
            }
            JasperDesign jasperDesign;
            try {
                if (basePath.startsWith("custom_")) {
                    // Each base path's form is loaded and unpacked once, and later template names
                    // come from the cached map. This lookup uses a DAO on the main database, not
                    // the instance's clientDao.
                    if (customForms.get(basePath) == null) {
                        IJeevesDao clientDao = DaoFactory.createDao(IJeevesDao.class, Handler.getMainDatabase());
                        CustomPrintForm customPrintForm = clientDao.loadCustomPrintForm(basePath);
                        customForms.put(basePath, parseEntity(customPrintForm));
                    }
                    // If the form has no stream named reportFile, the null bytes fail here and the
                    // catch below reports ResourceNotFound.
                    jasperDesign = JRXmlLoader.load(new ByteArrayInputStream(customForms.get(basePath).get(reportFile)));
                } else {
                    try (InputStream ins = AppStore.currentAppStore().getJasperFormSecStream(basePath, reportFile)) {
                        jasperDesign = JRXmlLoader.load(ins);
                    }
                }
            } catch (Throwable e) {
                // Any failure while loading, including runtime errors, becomes error code 4 with
                // the cause kept.
                throw new SinkerException(4, Messages.get("ResourceNotFound"), e);
            }

            try {
                JasperReport jasperReportLocal = new NashornExpressionCompiler(DefaultJasperReportsContext.getInstance()).compileReport(jasperDesign);
                compiledJasperReports.put(cacheKey, jasperReportLocal);
                // The raw bytes are removed after a successful compile because the compiled report
                // is now cached. For non-custom paths there is no entry and nothing happens.
                Optional.ofNullable(customForms.get(basePath)).ifPresent(form -> form.remove(reportFile));
                return jasperReportLocal;
            } catch (Exception e) {
                // Compile failures surface unchecked, not as SinkerException.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Decompresses printData and reads the entity header, then the stream bodies in header order,
     * each exactly getSize() bytes. If a stream name repeats, the last body wins.
     */
    private Map<String, byte[]> parseEntity(CustomPrintForm form) throws IOException {
        Map<String, byte[]> resultMap = new HashMap<>();
        try (InputStream is = new GZIPInputStream(new ByteArrayInputStream(form.printData))) {
            EntityHeader entityHeader = new EntityHeader(is);
            int streamsCount = entityHeader.getStreamsCount();
            for (int i = 0; i < streamsCount; i++) {
                StreamHeader sHeader = entityHeader.getStreamHeader(i);
                byte[] data = readByteArray(is, sHeader.getSize());
                resultMap.put(sHeader.getName(), data);
            }
        }
        return resultMap;
    }

    /**
     * Loops because read may return fewer bytes than asked; e.g. size 10 read as 6 then 4 ends at
     * offset 10. Reaching end of stream first throws EOFException, and size 0 returns an empty
     * array.
     */
    private byte[] readByteArray(InputStream ins, int size) throws IOException {
        byte[] data = new byte[size];
        int offset = 0;
        while (offset < size) {
            int len = ins.read(data, offset, size - offset);
            if (len < 0) {
                throw new EOFException();
            }
            offset += len;
        }
        return data;
    }

    public IExportSettings getExportSettings() {
        return exportSettings;
    }

    /**
     * Returns the cached map itself, or null if the form was never loaded or the cache was reset.
     * Entries vanish as their templates are compiled.
     */
    public Map<String, byte[]> getCustomForm(String formId) {
        synchronized (ExportHelper.class) {
            return customForms.get(formId);
        }
    }

    /**
     * The profile content is parsed into a Map and converted to XML. A missing profile and any IO
     * or parse failure all yield ClientsProfileNotFound.
     */
    private XmlElement loadProfileXml() throws SinkerException {
        try {
            Profile profile = clientDao.load(Profile.class);
            if (profile == null) {
                throw new SinkerException(4, Messages.get("ClientsProfileNotFound"));
            }
            String database64 = profile.getContent();
            Map<?, ?> profileMap = OfflineUtils.parseObject(database64, Map.class);
            return OfflineUtils.toXml(profileMap);
        } catch (IOException e) {
            throw new SinkerException(4, Messages.get("ClientsProfileNotFound"), e);
        } catch (CountersException e) {
            throw new SinkerException(4, Messages.get("ClientsProfileNotFound"), e);
        }
    }

    private IExportSettings parseExportSettings(XmlElement xml) {

        Enumeration<?> sectionNode = xml.getSingleNode("profile").getNodes(EXPORT_SETTINGS_PROFILE_SECTION);
        // Without an export section an empty element is used, so the semicolon default applies.
        XmlElement exportSection = sectionNode.hasMoreElements() ? (XmlElement) sectionNode.nextElement() : new XmlElement(EXPORT_SETTINGS_PROFILE_SECTION);
        String csvSeparator = exportSection.getStringAttribute("EXPORT_SEPARATOR", CsvSeparatorType.SEMICOLON.getSymbol());
        // The profile stores a tab as the word TAB, which is mapped to the tab character before
        // the enum lookup. Other values go to getValueOf unchanged.
        if ("TAB".equals(csvSeparator)) {
            csvSeparator = "\t";
        }
        return new ExportSettings(CsvSeparatorType.getValueOf(csvSeparator));
    }
}
