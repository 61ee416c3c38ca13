package com.melrinia.ui;

import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.document.DocumentContent;
import com.melrinia.service.ObjectContent;
import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.XmlElement;
import com.melrinia.sinker.core.CustomPrintForm;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.sinker.export.content.History;
import com.melrinia.sinker.export.content.IBankDataContentPreparer;
import com.melrinia.sinker.export.content.IUserDataContentPreparer;
import com.melrinia.ibank.export.SettingsProvider;
import com.melrinia.ibank.export.PrintOptions;
import com.melrinia.ibank.export.ContextHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

/**
 * Сервис построения печатных форм и настроек экспорта документов.
 * <p>
 * Предоставляет методы загрузки Jasper-ресурсов с сервера —
 * в том числе пользовательских форм печати — и кэширование
 * скомпилированных отчетов.
 * 
 * @see SinkerServer
 * @see PreparerRegistry
 * @see PrintOptions
 * @see SettingsProvider
 */
public class PrintExportService {

    private static final int DEFAULT_MAX_EXPORT_COUNT = 2000;

    private static final String PRINT_SECTION = "print";
    private static final String EXPORT_SECTION = "export";

    private final PrintOptions printSettings;
    private final SettingsProvider exportSettings;
    private final DatabaseSession repository;

    /**
     * Shared by every instance and never bounded or evicted except by clearReportCache; keys are
     * "entity/reportName". A plain HashMap, so concurrent callers are not synchronized.
     */
    private static final Map reportCache = new HashMap();

    /**
     * Создает сервис для работы с предоставленным DatabaseSession
     * и считывает клиентский профиль для настройки поведения печати
     * и экспорта.
     * 
     * @param repository хранилище, из которого извлекаются документы и
     * клиентский профиль
     * @throws ServiceException если профиль клиента нельзя загрузить
     */
    public PrintExportService(DatabaseSession repository) throws ServiceException {
        this.repository = repository;
        
        // The profile must be read before either settings object is built; a missing or ambiguous
        // profile aborts construction.
        final XmlElement profile = loadClientProfile();
        
        this.printSettings = createPrintSettings(profile);
        this.exportSettings = createExportSettings(profile);
    }

    /**
     * Загружает документ из репозитория по его идентификатору.
     * 
     * @param id идентификатор документа
     * @param rep репозиторий, в котором хранятся документы
     * @return загруженный документ
     * @throws ServiceException если загрузка не удалась
     */
    public static PersistentDocument loadDocument(final Long id,
            final DatabaseSession rep) throws ServiceException {
        try {
            return (PersistentDocument) rep.load(id);
        } catch (ChainedException e) {
            throw new ServiceException(4, Messages.getMessage("CanNotLoadDocument"), e); //$NON-NLS-1$
        }
    }

    /**
     * Загружает документ по его внешнему идентификатору
     * (external id).
     * 
     * @param externalId значение внешнего идентификатора
     * @param rep репозиторий, в котором хранятся документы
     * @return загруженный документ
     * @throws ServiceException если загрузка не удалась
     */
    public static PersistentDocument loadDocumentByExternalId(
            final String externalId, final DatabaseSession rep)
            throws ServiceException {
        try {
            // get(0) assumes at least one match; with no document for the id, the failure comes
            // from the result list rather than as a ServiceException. Extra matches are ignored.
            return (PersistentDocument) rep
                    .query(new ObjectQuery(PersistentDocument.class,
                            "externalId=={0}").setParameter(0, externalId)).getObject(0); //$NON-NLS-1$
        } catch (ChainedException e) {
            throw new ServiceException(4, Messages.getMessage("CanNotLoadDocument"), e); //$NON-NLS-1$
        }
    }

    /**
     * Очищает внутренний кэш скомпилированных отчетов.
     */
    public static void clearReportCache() {
        reportCache.clear();
    }

    /**
     * @param docType тип документа (мнемокод)
     * @param values значения полей документа (массив Object)
     * 
     * @return Map вида {имя_поля : значение}
     */
    public static Map buildParameterMap(final String docType, final Object[] values) {
		// Field names come from the template by position index: values[0] maps to field "0",
		// values[1] to "1", and so on. A name repeated in the template keeps only the last value.
		final Map map = new HashMap(values.length);
		final DocumentContent template = RecordConverter.getTemplate(docType);
		for (int i = 0; i < values.length; i++) {
			final String name = template.getFieldNameByIdx(String.valueOf(i));
			map.put(name, DocumentHistoryUtils.convertFieldValue(template, name, values[i]));
		}
		return map;
	}
    
    /**
     * @return количество документов, которое допускается экспортировать
     * в один файл.
     * @throws ServiceException если свойство не удалось загрузить
     */
    public int getMaxExportDocumentsCount() throws ServiceException {
        // Used when no "documents.max_export_documents_count" property exists; a property value
        // that is not an integer throws NumberFormatException rather than falling back to 2000.
        int docCount = DEFAULT_MAX_EXPORT_COUNT;

        try {
            final SortableObjectSet currDynCfgPropsList = SinkerServer.getIbankDb().query(
                    new ObjectQuery(SystemProperty.class, "name=={0}").setParameter(0, //$NON-NLS-1$
                            "documents.max_export_documents_count")); //$NON-NLS-1$

            if (currDynCfgPropsList.size() != 0) {
                final SystemProperty sysProperty = (SystemProperty) currDynCfgPropsList.getObject(0);
                docCount = Integer.parseInt(sysProperty.value);
            }

        } catch (ChainedException e) {
            throw new ServiceException(4, Messages.getMessage("ExportError"), e);
        }

        return docCount;
    }
    /**
     * Загружает и компилирует Jasper-шаблон отчета по его имени
     * для заданной сущности.
     * <p>
     * Скомпилированные отчеты кэшируются для последующего повторного использования.
     * 
     * @param entity сущность (entity), которой принадлежит шаблон
     * @param reportName имя отчета
     * @throws ServiceException если Jasper-шаблон не найден
     */
    public JasperReport loadJasperReport(final String entity, final String reportName) throws ServiceException {
        // Entity "custom_x" and report "a.jrxml" give key "custom_x/a.jrxml"; a name containing
        // "/" can collide with a different entity/report split.
        final String cacheKey = entity + "/" + reportName; //$NON-NLS-1$

        final JasperReport cached = (JasperReport) reportCache.get(cacheKey);
        // A cache hit skips the repository and transport entirely, so changed server templates are
        // seen only after clearReportCache.
        if (cached != null)
        {
            return cached;
        }

        ObjectContent resources;

        try {
            // Custom forms are stored gzip-compressed in the repository; all other entities are
            // fetched from the server as resource archives.
            if (entity.startsWith("custom_")) { //$NON-NLS-1$
                final ObjectQuery query = new ObjectQuery(CustomPrintForm.class,
                		"entityName == {0}").setParameter(0, entity); //$NON-NLS-1$
                final SortableObjectSet printforms = SinkerServer.getIbankDb().query(
                        query);

        		// Only the first matching custom form is used; an empty result fails here and is
        		// reported as ResourceNotFound.
        		final CustomPrintForm prf = (CustomPrintForm) printforms.getObject(0);
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(prf.printData));) {
                    resources = ProviderLoader.loadArchive(entity, in);
                }
            }
            else {
                final String[] paramss = new String[] {
                        "RID", //$NON-NLS-1$
                        "entity/" + entity, //$NON-NLS-1$
                        "APP_NAME", "Thoth" }; //$NON-NLS-1$ //$NON-NLS-2$

                resources = (ObjectContent) TransportEngine.getInstance().send(
                        new ServiceRequest(null, "GET_RESOURCE", //$NON-NLS-1$
                        paramss, null)).data;
            }      
        }
        catch (Exception e) {
            throw new ServiceException(4, Messages.getMessage("ResourceNotFound"), e); //$NON-NLS-1$
        }

        // A missing report inside an existing archive is reported the same way as a missing
        // archive, but without a cause.
        final byte[] data = (byte[]) resources.get(reportName);
        if (data == null)
        {
            throw new ServiceException(4, Messages.getMessage("ResourceNotFound")); //$NON-NLS-1$
        }

        try {
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The template is compiled to bytes and then deserialized, so the cached object is the
            // loaded copy rather than the compiler's in-memory result.
            JasperCompileManager.compileReportToStream(new ByteArrayInputStream(data), outputStream);
            final JasperReport fresh = (JasperReport) JRLoader
                    .loadObject(new ByteArrayInputStream(outputStream.toByteArray()));

            reportCache.put(cacheKey, fresh);
            return fresh;
        } catch (Exception e) {
            // Compilation errors escape as unchecked exceptions, not ServiceException, and nothing
            // is cached.
            throw new RuntimeException(e);
        }
    }

    /**
     * Проверяет все параметры Jasper-отчета и для тех, которые представляют
     * собой subreports, загружает соответствующий Jasper-шаблон.
     * <p>
     * Поддерживается два способа именования subreport-параметров:
     * <ul>
     * <li>непосредственное имя шаблона (признаком является {@code "jr_"} в начале имени),</li>
     * <li>синтаксис вида {@code entity/имя_шаблона}.</li>
     * </ul>
     * 
     * @param report Jasper-отчет, параметры которого требуется проанализировать
     * @param reportEntity entity, из которой загружаются шаблоны с префиксом {@code "jr_"}
     * @return Map {имя_параметра_subreport; скомпилированный_отчет}
     * @throws ServiceException если хотя бы один subreport-шаблон не удалось загрузить
     */
    public Map loadSubreports(final JasperReport report, final String reportEntity) throws ServiceException {
        final Map subreports = new HashMap();

        final JRParameter params[] = report.getParameters();
        for (int i = 0; i < params.length; i++) {
            final JRParameter param = params[i];
            // Only parameters typed as JasperReport are treated as subreports; others are skipped
            // silently.
            if (param.getValueClass().equals(JasperReport.class)) {
                final String reportTemplateName = param.getName();
                JasperReport subr;
                // The "jr_" check comes first, so a name like "jr_a/b" loads from reportEntity
                // under its full name instead of being split at "/".
                if (reportTemplateName.startsWith("jr_")) //$NON-NLS-1$
                {
                    subr = this.loadJasperReport(reportEntity, reportTemplateName);
                }
                else if (reportTemplateName.contains("/")) //$NON-NLS-1$ // from another
                                                         // entity
                {
                    // Split at the first "/": "sys_res/footer" gives entity "sys_res" and report
                    // "footer".
                    final int pos = reportTemplateName.indexOf("/"); //$NON-NLS-1$
                    final String entity = reportTemplateName.substring(0, pos);
                    final String reportName = reportTemplateName.substring(pos + 1);
                    subr = this.loadJasperReport(entity, reportName);
                }
                else
                {
                    // JasperReport parameters without either naming form get no entry in the
                    // returned map.
                    continue;
                }

                subreports.put(reportTemplateName, subr);
            }
        }

        return subreports;
    }

    /**
     * Заполняет Map данными, необходимыми для печати документа.
     * <p>
     * Метод вызывает {@code fillContent} для всех preparers банковских данных,
     * принимающих предоставленный документ, затем preparers пользовательских
     * данных, а после этого корректирует набор полей с учетом настроек печати.
     * 
     * @param doc документ, для которого генерируются данные
     * @return Map {идентификатор_группы_данных ('user-data' | 'bank-data') ;
     * карта_полей_записи}
     */
    public Map buildReportData(final PersistentDocument doc) {
        final Map reportData = new HashMap();

        // Bank preparers run before user preparers, and the print-setting removals run last, so no
        // preparer can restore a field hidden by the profile.
        final Map userData = buildParameterMap(doc.getType(), doc.getContent());
        reportData.put("user-data", userData); //$NON-NLS-1$

        final Map bankData = new HashMap();
        reportData.put("bank-data", bankData); //$NON-NLS-1$

        final History hist = new History(doc.getAttribule("H")); //$NON-NLS-1$

        final String type = doc.getType();
        final PreparerRegistry registry = PreparerRegistry.getInstance();
        final List bankPreparers = registry.getBankPreparers(type);
        for (final Iterator iter = bankPreparers.iterator(); iter.hasNext();) {
            final IBankDataContentPreparer preparer = (IBankDataContentPreparer) iter.next();
            if (preparer.accepts(doc)) {
                preparer.fillContent(doc,
                        hist,
                        bankData);
            }
        }

        final List userPreparers = registry.getUserPreparers(type);
        for (final Iterator iter = userPreparers.iterator(); iter.hasNext();) {
            final IUserDataContentPreparer preparer = (IUserDataContentPreparer) iter.next();
            preparer.prepare(doc, userData);
        }

        // Always set, even when false, so templates can rely on the key being present.
        bankData.put("PRINT_SYSTEM_DATE", printSettings.isIbsdEnabled()); //$NON-NLS-1$
        if (!printSettings.isPrintEnabled())
        {
            bankData.remove("PRINT_STAMP"); //$NON-NLS-1$
        }
        if (!printSettings.isInfoVisible())
        {
            bankData.remove("INFO"); //$NON-NLS-1$
        }
        if (!printSettings.isClientCommentsVisible())
        {
            bankData.remove("CLIENT_COMMENTS"); //$NON-NLS-1$
        }
        if (!printSettings.isOwnerInfoVisible()) {
            bankData.remove("GROUP_1"); //$NON-NLS-1$
            bankData.remove("GROUP_2"); //$NON-NLS-1$
            bankData.remove("GROUP_3"); //$NON-NLS-1$
        }
        if (!printSettings.isBankCommentsVisible())
        {
            bankData.remove("BANK_COMMENTS"); //$NON-NLS-1$
        }
        if (!printSettings.isAcceptInfoVisible())
        {
            bankData.remove("ACCEPT_INFO"); //$NON-NLS-1$
        }
        // Signer data is kept only when the print settings show the signers list.
        if (!printSettings.isSignersListVisible()) {
            bankData.remove("SIGNERS_LIST"); //$NON-NLS-1$
            bankData.remove("SIGNERS_TITLE"); //$NON-NLS-1$
        }

        return reportData;
    }

    /**
     * Загружает ресурс {@code ref/jasper_docs} из системных ресурсов
     * ({@code sys_res}).
     * 
     * @return ресурс {@code ref/jasper_docs}
     * @throws ServiceException если ресурсы не удалось загрузить
     */
    public RecordSet getJasperDocsRef() throws ServiceException {
        try {
            final String[] paramss = new String[] {
                    "RID", //$NON-NLS-1$
                    "entity/sys_res", //$NON-NLS-1$
                    "APP_NAME", //$NON-NLS-1$
                    "Harver" }; //$NON-NLS-1$

            final ObjectContent resources = (ObjectContent) TransportEngine.getInstance().send(
                    new ServiceRequest(null, "GET_RESOURCE", //$NON-NLS-1$
                    paramss, null)).data;
            return (RecordSet) resources.get("ref/jasper_docs"); //$NON-NLS-1$
        } catch (Exception e) {
            throw new ServiceException(4, Messages.getMessage("ResourceNotFound"), e); //$NON-NLS-1$
        }
    }

    public PrintOptions getPrintSettings() {
        return printSettings;
    }

    public SettingsProvider getExportSettings() {
        return exportSettings;
    }

    private XmlElement loadClientProfile() throws ServiceException {
        try {
            final SortableObjectSet pr = repository.query(new ObjectQuery(
                    Profile.class, null));

            // Exactly one profile is required; none or several both fail with
            // ClientsProfileNotFound.
            if (pr.size() != 1) {
                throw new ServiceException(4, Messages.getMessage("ClientsProfileNotFound")); //$NON-NLS-1$
            }
            return new XmlElement().parse(((Profile) pr.getObject(0)).getContent());
        } catch (ChainedException e) {
            throw new ServiceException(4, Messages.getMessage("ClientsProfileNotFound"), e); //$NON-NLS-1$
        }
    }

    private PrintOptions createPrintSettings(final XmlElement profile) {
        final Enumeration print = profile.getElements(PRINT_SECTION);
        // A missing section falls back to an empty element named "print", so defaults from
        // ExportOptions apply rather than failing.
        final XmlElement printElement = print.hasMoreElements() ? (XmlElement) print.nextElement()
                : new XmlElement(PRINT_SECTION);
        return new ExportOptions(printElement);
    }

    private SettingsProvider createExportSettings(final XmlElement profile) {
        final Enumeration export = profile.getElements(EXPORT_SECTION);
        final XmlElement exportElement = export.hasMoreElements() ? (XmlElement) export.nextElement()
                : new XmlElement(EXPORT_SECTION);
        
        // Semicolon is the default; the literal word "TAB" is accepted because a tab character is
        // hard to write in the profile.
        String separator = exportElement.getAttribute("EXPORT_SEPARATOR", CsvSeparator.SEMICOLON.getSymbol()); //$NON-NLS-1$
        if ("TAB".equals(separator))
        {
            separator = "\t"; //$NON-NLS-1$
        }
        
		return new ContextHolder(CsvSeparator.fromSymbol(separator));
    }
}
