/*
 * Builds a synchronization request as an XmlElement tree rooted at "sync", and the constructor
 * does all of the work. buildRequest produces the header: the versions of reference data, the
 * help, registry, stamp and logo versions, the document period, the session and client id, and
 * maps of locally held reference entries. buildBody then produces the body: gathered transactions
 * and documents, one request per operation kind for the configured period, the struct-pay versions
 * and the pending add/update/delete changes to references. Every request element made by
 * elementFactory is registered in elementSink, and operation requests are also reported to
 * requestSender. A null database marks a sync with no client database, which drops the
 * client-specific parts. The finished tree is handed to documentWriter, and callers read it
 * through getRootElement and getSyncState.
 */
package com.melrinia.sinker.sync;

import com.melrinia.document.DocumentData;
import com.melrinia.harver.core.AccountRegistry;
import com.melrinia.sinker.core.ClientRefsRegistry;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.Reference;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.StructPayVersions;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.SecurityCheckException;
import com.melrinia.sinker.ActionRecord;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.SyncConfig;
import com.melrinia.ui.Base64Encoder;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ResultHandler;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.XmlElement;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class SyncRequestBuilder2 {

    /**
     * Formats to 17 digits, year down to milliseconds. SimpleDateFormat is not thread-safe, so
     * each builder keeps its own instance.
     */
    protected SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    protected SyncConfig syncParams;
    protected ResultHandler requestSender;
    protected XmlElement rootElement;
    protected DatabaseConnection database;
    /**
     * Gets the client database only when a client id is known for the current key; otherwise it is
     * built with null.
     */
    private ClientRequestDocumentGatherer dataGatherer;
    private DocumentDataWriter documentWriter;
    /**
     * Reused in addSignature as the delivery timestamp and as the last part of the bytes that are
     * signed there.
     */
    private String syncTimestamp;
    /**
     * Compared with "0", "1" and "5" to pick reference names, and with the comma-separated OWNER
     * lists read from references.xml.
     */
    protected String syncType;
    /**
     * Receives every request element created while building: operation period requests and
     * reference change requests.
     */
    protected ClientRequestCache elementSink;
    protected RequestFactory elementFactory;

    /**
     * Leaves every field null except timestampFormat, so a subclass must set what it uses before
     * calling any build method.
     */
    protected SyncRequestBuilder2() {
    }

    /**
     * Builds the whole request inside the constructor; any exception while building propagates,
     * and no builder is returned.
     */
    public SyncRequestBuilder2(SyncConfig syncParams, ResultHandler requestSender, String syncTimestamp, ClientRequestCache elementSink, DatabaseConnection database, String syncType) throws DocSyncException, SinkerException, IOException, ParseException {
        Handler.writeLog("Синхронизация: создание запроса");
        elementFactory = new RequestFactory();

        this.syncParams = syncParams;
        this.requestSender = requestSender;
        this.syncTimestamp = syncTimestamp;
        this.database = database;
        this.syncType = syncType;
        this.elementSink = elementSink;

        // The gatherer gets null when the key has no client id, while this.database itself stays
        // set for header and permission checks.
        dataGatherer = new ClientRequestDocumentGatherer(requestSender, syncTimestamp, elementSink, isWithoutClientId() ? null : this.database);

        rootElement = new XmlElement("sync");

        documentWriter = new DocumentDataWriter();
        documentWriter.setDatabase(database);
        // Wired before buildBody, the only place the gatherer is used.
        dataGatherer.setAttachments(documentWriter);

        // documentWriter must already exist at this point, because buildRequest sets its packet id
        // from the client id; the header is built before the body.
        rootElement.addChild(buildRequest());
        rootElement.addChild(buildBody());

        // Receives the tree only after both the header and the body are attached.
        documentWriter.setText(rootElement);

        Handler.writeLog("Синхронизация: запрос создан");
        Handler.writeLog("[ClientRequ] : ЗАПРОС : " + rootElement);
    }

    /**
     * Returns the writer that received the packet id (when a database is set) and the finished
     * request tree.
     */
    public DocumentDataWriter getSyncState() {
        return this.documentWriter;
    }

    /**
     * Adds ua_swift and swift refs only when a version is stored; help (when updateHelp is on),
     * registry, stamp and print-logo are always present and use version "0" when no entry exists.
     * A client database adds reference sections plus doc, session and clientId elements. Without
     * one, a doc element is added only when beginDate is set and updateDocs is on; otherwise no
     * doc element is added at all. clientSyncInfo is null exactly when database is null, as passed
     * by buildRequest.
     */
    protected XmlElement buildHeader(RefsMetaInfo refsInfo, com.melrinia.sinker.core.ClientSyncInfo clientSyncInfo) throws DocSyncException, IOException, ParseException {
        XmlElement header = new XmlElement("header");

        String buffer = refsInfo.refs.get("ua_swift");
        XmlElement element;
        if (buffer != null) {
            element = new XmlElement("ref");
            element.setAttribute("name", "ua_swift");
            element.setAttribute("version", buffer);
            header.addChild(element);
            Handler.writeLog("Версия справочника МФО: " + buffer);
        }

        buffer = refsInfo.refs.get("swift");
        if (buffer != null) {
            element = new XmlElement("ref");
            element.setAttribute("name", "swift");
            element.setAttribute("version", buffer);
            header.addChild(element);
            Handler.writeLog("Версия справочника SWIFT: " + buffer);
        }

        XmlElement helpElement;
        if (syncParams.getBoolean("updateHelp")) {
            // The key combines a prefix and the locale setting, e.g. locale ru_RU reads the entry
            // "help_ru_RU".
            String helpVersion = refsInfo.refs.get("help_" + syncParams.getString("updateHelpLocale"));
            helpElement = new XmlElement("help");
            helpElement.setAttribute("version", helpVersion != null ? helpVersion : "0");
            helpElement.setAttribute("locale", syncParams.getString("updateHelpLocale"));
            header.addChild(helpElement);
            Handler.writeLog("Версия справки: " + helpVersion);
            Handler.writeLog("Локаль справки: " + syncParams.getString("updateHelpLocale"));
        }

        String registryVersion = refsInfo.refs.get("registry");
        XmlElement registryTag = new XmlElement("registry");
        registryTag.setAttribute("version", registryVersion != null ? registryVersion : "0");
        registryTag.setAttribute("locale", "ru_RU");
        header.addChild(registryTag);
        Handler.writeLog("Версия регистратора: " + registryVersion);

        String stampVersion = refsInfo.refs.get("stamp");
        XmlElement stampElement = new XmlElement("stamp");
        stampElement.setAttribute("version", stampVersion != null ? stampVersion : "0");
        stampElement.setAttribute("locale", "");
        header.addChild(stampElement);
        Handler.writeLog("Версия штампа: " + stampVersion);

        String pritnLog = refsInfo.refs.get("print-logo");
        XmlElement logoElement = new XmlElement("print-logo");
        logoElement.setAttribute("version", pritnLog != null ? pritnLog : "0");
        logoElement.setAttribute("locale", "");
        header.addChild(logoElement);
        Handler.writeLog("Версия логотипа: " + pritnLog);
        XmlElement clientIdElement;
        // Reference sections are added before doc, session and clientId, so they appear earlier in
        // the header.
        if (database != null) {
            addReferenceSections(header, refsInfo, clientSyncInfo);
            clientIdElement = new XmlElement("doc");

            if (syncParams.getBoolean("updateDocs")) {
                clientIdElement.setAttribute("beginTimestamp", timestampFormat.format(syncParams.getDate("beginDate")));

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(syncParams.getDate("endDate"));
                // Calendar field 5 is Calendar.DATE, so the end bound is moved one day later with
                // the time of day kept: an endDate on the 10th formats as the 11th.
                calendar.add(5, 1);
                clientIdElement.setAttribute("endTimestamp", timestampFormat.format(calendar.getTime()));
            }
            // The same docsTimestamp value is sent both as the doc timestamp and as the session ID
            // below.
            clientIdElement.setAttribute("timestamp", clientSyncInfo.docsTimestamp);
            header.addChild(clientIdElement);
            Handler.writeLog("TIMESTAMP: " + clientSyncInfo.docsTimestamp);

            XmlElement sessionId = new XmlElement("session");
            sessionId.setAttribute("ID", clientSyncInfo.docsTimestamp);
            header.addChild(sessionId);
            Handler.writeLog("SESSIONID: " + clientSyncInfo.docsTimestamp);

            clientIdElement = new XmlElement("clientId");
            clientIdElement.setText(clientSyncInfo.clientId);
            header.addChild(clientIdElement);
            Handler.writeLog("ClientID: " + clientSyncInfo.clientId);
        } else if (syncParams.getDate("beginDate") != null && syncParams.getBoolean("updateDocs")) {
            // Одноразовая (первая синхронизация)
            clientIdElement = new XmlElement("doc");

            clientIdElement.setAttribute("beginTimestamp", timestampFormat.format(syncParams.getDate("beginDate")));

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(syncParams.getDate("endDate"));
            // Same one-day shift as the client-database branch, so both paths send the same
            // endTimestamp for the same endDate.
            calendar.add(5, 1);
            clientIdElement.setAttribute("endTimestamp", timestampFormat.format(calendar.getTime()));

            // On a first sync the timestamp equals beginTimestamp, because no stored docsTimestamp
            // exists.
            clientIdElement.setAttribute("timestamp", timestampFormat.format(syncParams.getDate("beginDate")));
            header.addChild(clientIdElement);
            Handler.writeLog("Синхронизация первая");
            Handler.writeLog("TIMESTAMP: " + timestampFormat.format(syncParams.getDate("beginDate")));

        }

        return header;
    }

    /**
     * Exactly one ClientSyncInfo row must exist. Zero or several rows raise SinkerException code 4,
     * and the message carries the count found.
     */
    protected ClientSyncInfo loadClientSyncInfo() throws DocSyncException, SinkerException {
        SortableObjectSet clientSyncInfoQuery = database.query(new ObjectQuery(ClientSyncInfo.class, null));
        if (clientSyncInfoQuery.size() != 1) {
            throw new SinkerException(4, Messages.getMessage("SyncInfoNotFound", Integer.toString(clientSyncInfoQuery.size())));
        } else {
            return (ClientSyncInfo) clientSyncInfoQuery.getObject(0);
        }
    }

    /**
     * Parses the references.xml resource on each call and, for each entry with an OWNER list, adds
     * a client reference section when syncType is one of the listed tokens. Example: OWNER "0,5"
     * with syncType "5" matches on the second token.
     */
    private void addReferenceSections(XmlElement header, RefsMetaInfo refsInfo, ClientSyncInfo clientSyncInfo) throws DocSyncException, IOException {
        // Adds nothing when the current key maps to no client id.
        if (!isWithoutClientId()) {
            XmlElement referencesXml = new XmlElement();
            referencesXml.parse(new BufferedReader(new InputStreamReader(Reference.class.getResourceAsStream("references.xml"))));
            Enumeration children = referencesXml.getChildren();

            while (children.hasMoreElements()) {
                XmlElement refXml = (XmlElement) children.nextElement();
                String refName = refXml.getAttribute("TYPE");
                String ref = refXml.getAttribute("OWNER", null);
                // Entries without an OWNER attribute are never sent.
                if (ref == null) {
                    continue;
                }

                // The goods reference is sent only when the factoring register document type is
                // registered.
                if (!"goods".equals(refName) || Handler.isRegisteredDocType("doc/factoring_register")) {
                    if (refName.startsWith("cc_") || "card_limits".equals(refName) || "card_limit_available_cycles".equals(refName)) {
                        // Card entries here need both updateCCOpers and the card-limits
                        // permission; the path with no database in buildRequest checks only the
                        // registered document type.
                        if (!syncParams.getBoolean("updateCCOpers") || !hasPermission("doc/cc_card_limits_order")) {
                            continue;
                        }
                    }

                    // Card account entries are sent only when updateSksOpers is on.
                    if (("sks".equals(refName) || "sks_amount".equals(refName) || "empl_cards".equals(refName))
                            && !syncParams.getBoolean("updateSksOpers")) {
                        continue;
                    }

                    StringTokenizer stringTokenizer = new StringTokenizer(ref, ",");

                    while (stringTokenizer.hasMoreTokens()) {
                        if (syncType.equals(stringTokenizer.nextToken())) {
                            addRefSection(header, refName, refsInfo, clientSyncInfo);
                            // The break adds at most one section per entry, even if syncType
                            // appears twice in OWNER.
                            break;
                        }
                    }
                }
            }

        }
    }

    /**
     * The main database must hold exactly one RefsMetaInfo row, or SinkerException code 4 is thrown
     * with the count found.
     */
    private XmlElement buildRequest() throws DocSyncException, SinkerException, IOException, ParseException {
        // Reference metadata comes from the main database, not from the client database passed to
        // the constructor.
        DatabaseConnection mainDatabase = Handler.getMainDatabase();
        SortableObjectSet refsMetaQuery = mainDatabase.query(new ObjectQuery(RefsMetaInfo.class, null));
        if (refsMetaQuery.size() != 1) {
            throw new SinkerException(4, Messages.getMessage("RefMetaNotFound", Integer.toString(refsMetaQuery.size())));
        } else {
            RefsMetaInfo refsMetaInfo = (RefsMetaInfo) refsMetaQuery.getObject(0);
            ClientSyncInfo clientSyncInfo = null;
            if (database != null) {
                clientSyncInfo = loadClientSyncInfo();
                // The packet id is the client id; with no database it is never set here.
                documentWriter.setPacketId(clientSyncInfo.clientId);
            }

            XmlElement header = buildHeader(refsMetaInfo, clientSyncInfo);
            if (Handler.isRegisteredDocType("doc/factoring_register")) {
                XmlElement factoringAgreements = new XmlElement("ref");
                factoringAgreements.setAttribute("name", "factoring_agreements");
                // Factoring refs carry only a name, with no version and no map.
                header.addChild(factoringAgreements);

                XmlElement salesContract = new XmlElement("ref");
                salesContract.setAttribute("name", "sales_contracts");
                header.addChild(salesContract);
            }

            if (Handler.isRegisteredDocType("doc/ua_currency_convert")) {
                // Each optional map below depends on a registered document type, so the header
                // varies with the installed document types.
                header.addChild(buildRefMap(mainDatabase, "currency_pairs"));
            }

            if (Handler.isRegisteredDocType("doc/deposit_tranche")) {
                header.addChild(buildRefMap(mainDatabase, "interest_payment"));
            }

            if (Handler.isRegisteredDocType("doc/instant_transfer_corp")) {
                header.addChild(buildRefMap(mainDatabase, "instant_transfer_types"));
            }

            // Deposit order refs are not requested for syncType "1".
            if (!"1".equals(syncType)) {
                if (Handler.isRegisteredDocType("doc/deposit_order")) {
                    header.addChild(buildRefMap(mainDatabase, "deposit_interest_payment"));
                    header.addChild(buildRefMap(mainDatabase, "deposit_order_rates"));
                    header.addChild(buildRefMap(mainDatabase, "deposit_terms"));
                }
            }

            String referenceVersion = refsMetaInfo.refs.get("currency");
            if (referenceVersion == null) {
                // A missing currency version defaults to "1", while country below defaults to "0".
                referenceVersion = "1";
            }

            XmlElement currencyXml = new XmlElement("ref");
            currencyXml.setAttribute("name", "currency");
            currencyXml.setAttribute("version", referenceVersion);
            header.addChild(currencyXml);
            Handler.writeLog("Версия справочника Валют: " + referenceVersion);

            referenceVersion = refsMetaInfo.refs.get("country");
            if (referenceVersion == null) {
                referenceVersion = "0";
            }

            currencyXml = new XmlElement("ref");
            currencyXml.setAttribute("name", "country");
            currencyXml.setAttribute("version", referenceVersion);
            header.addChild(currencyXml);
            Handler.writeLog("Версия справочника Валют: " + referenceVersion);

            // Either flag is enough here, unlike the stricter AND in addReferenceSections;
            // hasPermission is false when there is no database.
            if (syncParams.getBoolean("updateCCOpers") || hasPermission("doc/cc_card_limits_order")) {
                header.addChild(buildRefMap(mainDatabase, "cc_notice"));
                header.addChild(buildRefMap(mainDatabase, "cc_statuses"));
                header.addChild(buildRefMap(mainDatabase, "card_limit_types"));
                header.addChild(buildRefMap(mainDatabase, "card_limit_cycles"));
            }

            // These maps are always added and are read from the main database.
            header.addChild(buildRefMap(mainDatabase, "deposit_oper_types"));
            header.addChild(buildRefMap(mainDatabase, "doc_statuses"));
            header.addChild(buildRefMap(mainDatabase, "ru_swift"));
            header.addChild(buildRefMap(mainDatabase, "bank_branches"));
            header.addChild(buildRefMap(mainDatabase, "tp2scp"));
            header.addChild(buildRefMap(mainDatabase, "branch_props"));
            header.addChild(buildRefMap(mainDatabase, "pay_sheet_transfer_types"));
            if (Handler.isRegisteredDocType("doc/factoring_register")) {
                header.addChild(buildRefMap(mainDatabase, "paysheet_payment_priority"));
            }
            if (Handler.isRegisteredDocType("doc/deposit_personal_tranche")) {
                header.addChild(buildRefMap(mainDatabase, "deposit_interest_rates"));
            }

            // syncType "1" gets only the mini statement map; any other type gets templates,
            // payment kinds and, optionally, contract refs.
            if ("1".equals(syncType)) {
                header.addChild(buildRefMap(mainDatabase, "mini_statement_oper_type"));
            } else {
                header.addChild(buildRefMap(mainDatabase, "universal_request_templates"));
                header.addChild(buildRefMap(mainDatabase, "ua_payment_payments_kinds"));
                if (Handler.isRegisteredDocType("doc/deposit_agreement")) {
                    header.addChild(buildRefMap(mainDatabase, "e_contracts_templates"));
                    header.addChild(buildRefMap(mainDatabase, "signers_details"));
                }
            }

            XmlElement referencesXml;
            // Runs only with no client database. Because buildRefMap below receives this.database,
            // which is null in this branch, each matching entry is added as a ref with an empty
            // map.
            if (this.database == null) {
                referencesXml = new XmlElement();
                referencesXml.parse(new BufferedReader(new InputStreamReader(Reference.class.getResourceAsStream("references.xml"))));
                Enumeration referencesXmlChildren = referencesXml.getChildren();
                while (referencesXmlChildren.hasMoreElements()) {
                    currencyXml = (XmlElement) referencesXmlChildren.nextElement();
                    String refName = currencyXml.getAttribute("TYPE");
                    String ref = currencyXml.getAttribute("OWNER", null);
                    if (ref == null) {
                        continue;
                    }

                    if (!"goods".equals(refName) || Handler.isRegisteredDocType("doc/factoring_register")) {
                        if (refName.startsWith("cc_") || "card_limits".equals(refName) || "card_limit_available_cycles".equals(refName)) {
                            // On this path only the registered document type gates card entries;
                            // updateCCOpers is not consulted.
                            if (!Handler.isRegisteredDocType("doc/cc_card_limits_order")) {
                                continue;
                            }
                        }

                        if (("sks".equals(refName) || "sks_amount".equals(refName) || "empl_cards".equals(refName)) && !syncParams.getBoolean("updateSksOpers")) {
                            continue;
                        }

                        StringTokenizer stringTokenizer = new StringTokenizer(ref, ",");

                        while (stringTokenizer.hasMoreTokens()) {
                            if (syncType.equals(stringTokenizer.nextToken())) {
                                header.addChild(buildRefMap(database, refName));
                                break;
                            }
                        }
                    }
                }
            }

            Handler.writeLog("[ClientRequ] : XmlElement makeHeader=" + header);
            return header;
        }
    }

    /**
     * Looks up the key refName + "." + clientId, e.g. "sks.42" for client 42. The value "refresh"
     * sends the full contents; anything else, including no entry, sends only the id/version map.
     * clientSyncInfo must be non-null.
     */
    protected void addRefSection(XmlElement header, String refName, RefsMetaInfo refsMetaInfo, ClientSyncInfo clientSyncInfo) throws DocSyncException, IOException {
        boolean isRefreshReference = false;
        String refState = refsMetaInfo.refs.get(refName + "." + clientSyncInfo.clientId);
        if (refState != null && refState.equals("refresh")) {
            isRefreshReference = true;
        }

        if (isRefreshReference) {
            header.addChild(buildReferenceFull(this.database, refName));
        } else {
            header.addChild(buildRefMap(this.database, refName));
        }

    }

    /**
     * Body order: transactions, document package, seven operation requests, struct-pay, then
     * reference change groups.
     */
    private XmlElement buildBody() throws DocSyncException, SinkerException, IOException, ParseException {
        XmlElement body = new XmlElement("body");
        dataGatherer.addTransactions(elementFactory, body);
        body.addChild(dataGatherer.prepareDocPackage(elementFactory));
        boolean updateEquaring = syncParams.getBoolean("updateEquaring");
        boolean updateAquiring = syncParams.getBoolean("updateAquiring");
        // When both flags are on, "aquiring" wins; the request is enabled if either flag is set.
        String signType = updateAquiring ? "aquiring" : "equaring";
        // An enabled request with a missing date throws, which aborts the whole constructor.
        body.addChild(buildOperRequest("oper", "opers", syncParams.getBoolean("updateOpers"), "REQUOpers", "OpersRequest", "UndefinedOpersPeriod", syncParams.getDate("beginDate"), syncParams.getDate("endDate")));
        body.addChild(buildOperRequest("rate", "rates", syncParams.getBoolean("updateRates"), "REQURates", "RatesRequest", "UndefinedRatesPeriod", syncParams.getDate("beginDate"), syncParams.getDate("endDate")));
        body.addChild(buildOperRequest(signType, signType, updateEquaring || updateAquiring, "REQUEquaring", "EquaringRequest", "UndefinedEquaringPeriod", syncParams.getDate("beginDate"), syncParams.getDate("endDate")));
        body.addChild(buildOperRequest("credit_opers", "credit_opers", syncParams.getBoolean("updateCreditOpers"), "REQUCreditOpers", "CreditOpersRequest", "UndefinedCreditOpersPeriod", syncParams.getDate("beginDate"), syncParams.getDate("endDate")));
        body.addChild(buildOperRequest("deposit_opers", "deposit_opers", syncParams.getBoolean("updateDepositOpers"), "REQUDepositOpers", "DepositOpersRequest", "UndefinedDepositOpersPeriod", syncParams.getDate("beginDate"), syncParams.getDate("endDate")));
        body.addChild(buildOperRequest("sks_opers", "sks_opers", syncParams.getBoolean("updateSksOpers"), "REQUSksOpers", "SksOpersRequest", "UndefinedSksOpersPeriod", syncParams.getDate("beginDate"), syncParams.getDate("endDate")));

        body.addChild(buildOperRequest("cc_opers", "cc_opers", syncParams.getBoolean("updateCCOpers"), "REQUCCOpers", "CCOpersRequest", "UndefinedCCOpersPeriod", syncParams.getDate("beginDate"), syncParams.getDate("endDate")));

        body.addChild(this.buildStructPay());
        // Reference changes need both a client database and a client id for the current key.
        if (this.database != null && !this.isWithoutClientId()) {
            XmlElement operationsChildren;

            // The loop body takes the next group and the update clause adds it to the body, so
            // every group returned is appended in order.
            for (Enumeration refChanges = buildRefChanges(); refChanges.hasMoreElements(); body.addChild(operationsChildren)) {
                operationsChildren = (XmlElement) refChanges.nextElement();
            }
        }
        return body;
    }

    /**
     * Returns an empty struct-pay element when there is no database or no StructPayVersions row.
     * Otherwise it uses only the first row's two versions and lists every ClientRefsRegistry row
     * as a ref with a name and a version.
     */
    private XmlElement buildStructPay() throws DocSyncException {
        XmlElement structPayXml = new XmlElement("struct-pay");
        Handler.writeLog("[ClientRequestDocumentGatherer] : DATABASE = " + this.database);
        if (this.database == null) {
            return structPayXml;
        } else {
            SortableObjectSet structPayVerQuery = this.database.query(new ObjectQuery(StructPayVersions.class, null));
            if (structPayVerQuery.size() == 0) {
                return structPayXml;
            } else {
                StructPayVersions structPay = (StructPayVersions) structPayVerQuery.getObject(0);
                structPayXml.setAttribute("acc2struct_pay_version", new Integer(structPay.acc2StructPayVersion));
                structPayXml.setAttribute("struct_pay_version", new Integer(structPay.structPayVersion));
                XmlElement refs = new XmlElement("refs");
                SortableObjectSet refsRegQuery = this.database.query(new ObjectQuery(ClientRefsRegistry.class, null));

                for (int i = 0; i < refsRegQuery.size(); ++i) {
                    ClientRefsRegistry refReg = (ClientRefsRegistry) refsRegQuery.getObject(i);
                    XmlElement refXml = new XmlElement("ref");
                    refXml.setAttribute("name", refReg.name);
                    refXml.setAttribute("version", new Integer(refReg.version));
                    refs.addChild(refXml);
                }

                structPayXml.addChild(refs);
                Handler.writeLog("[ClientRequ] : Сформировали тэг <struct-pay> : " + structPayXml);
                return structPayXml;
            }
        }
    }

    /**
     * Serializes the document into memory through writeTo; ByteArrayOutputStream.toString()
     * decodes the bytes with the platform default charset.
     */
    private String documentToString(DocumentData document) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        document.writeTo(outputStream);
        outputStream.close();
        return outputStream.toString();
    }

    /**
     * A disabled update yields an empty tag named separateOper. An enabled update needs both
     * dates, or SinkerException code 4 is thrown with the reqTitle message. Each request is also
     * registered in elementSink and reported to requestSender.
     */
    protected XmlElement buildOperRequest(String separateOper, String totalOpers, boolean updateType, String reqType, String reqTimestamp, String reqTitle, Date beginDate, Date endDate) throws SinkerException {
        XmlElement tagRequest = new XmlElement(separateOper);
        if (!updateType) {
            return tagRequest;
        } else if (beginDate != null && endDate != null) {
            // Periods are sent as dd.MM.yyyy, unlike the 17-digit timestampFormat used in the
            // header.
            SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy");
            String begin = formatDate.format(beginDate);
            String end = formatDate.format(endDate);

            XmlElement request = elementFactory.createRequest();
            XmlElement oper = new XmlElement(totalOpers);
            oper.setAttribute("begin", begin);
            oper.setAttribute("end", end);
            request.addChild(oper);
            elementSink.addRequest(request);
            tagRequest.addChild(request);
            // The info message is looked up by the reqTimestamp key and filled with the formatted
            // begin and end dates.
            requestSender.onResult(ActionRecord.createInfo(reqType, Messages.getMessage(reqTimestamp, begin, end)));
            Handler.writeLog("Запрос на " + separateOper + " с " + begin + " по " + end);
            return tagRequest;
        } else {
            throw new SinkerException(4, Messages.getMessage(reqTitle));
        }
    }

    /**
     * Scans every ReplicationStatus row and keeps only those whose doc_id belongs to the Reference
     * schema. Each kept row becomes a request holding an add, update or delete operation, is
     * registered in elementSink, and is filed into one of seven ref groups by reference name.
     * Returns the groups as an enumeration, with goods included only when factoring is registered.
     * Requires a non-null database.
     */
    protected Enumeration buildRefChanges() throws DocSyncException, IOException {
        Handler.writeLog("Создание запросов на изменение справочников");
        XmlElement uaRecipientsXml = new XmlElement("ref");
        XmlElement beneficiariesXml = new XmlElement("ref");
        XmlElement crecipientsXml = new XmlElement("ref");
        // Group names depend on syncType: "1" leaves the crecipients group unnamed, and any type
        // other than 0, 1 or 5 leaves all three unnamed.
        if ("0".equals(this.syncType)) {
            uaRecipientsXml.setAttribute("name", "ua_recipients");
            crecipientsXml.setAttribute("name", "crecipients");
            beneficiariesXml.setAttribute("name", "beneficiaries");
        } else if ("1".equals(this.syncType)) {
            uaRecipientsXml.setAttribute("name", "ua_precipients");
            beneficiariesXml.setAttribute("name", "pbeneficiaries");
        } else if ("5".equals(this.syncType)) {
            uaRecipientsXml.setAttribute("name", "ua_mrecipients");
            crecipientsXml.setAttribute("name", "mcrecipients");
            beneficiariesXml.setAttribute("name", "mbeneficiaries");
        }

        XmlElement transferRecipientsXml = new XmlElement("ref");
        transferRecipientsXml.setAttribute("name", "transfer_recipients");
        XmlElement trustedRecipientsXml = new XmlElement("ref");
        trustedRecipientsXml.setAttribute("name", "trusted_recipients");
        XmlElement goodsXml = new XmlElement("ref");
        goodsXml.setAttribute("name", "goods");//Товары
        XmlElement accountAliasXml = new XmlElement("ref");
        accountAliasXml.setAttribute("name", "account_alias");

        int referenceTypeId = this.database.getSchemaId(Reference.class.getName());
        SortableObjectSet references = this.database.query(new ObjectQuery(ReplicationStatus.class, null));
        Enumeration iterator = references.enumerate();

        while (iterator.hasMoreElements()) {
            ReplicationStatus repl = (ReplicationStatus) iterator.nextElement();
            // The schema id is extracted from the document id itself and compared with the
            // Reference schema id.
            if (referenceTypeId == this.database.extractSchemaId(repl.doc_id)) {
                XmlElement refXml = this.elementFactory.createRequest();
                String refName = null;
                Reference reference;
                XmlElement operation;
                if (repl.status.equals("add")) {
                    operation = new XmlElement("add");
                    operation.setAttribute("id", repl.doc_id);
                    try {
                        // If the object cannot be loaded for an add, its replication row is
                        // deleted and the row is skipped; on update a load failure propagates
                        // instead.
                        reference = (Reference) this.database.load(repl.doc_id);
                    } catch (DocSyncException e) {
                        e.printStackTrace();
                        Handler.writeLog("В БД не найден объект с id " + repl.doc_id);
                        this.database.delete(references.getKeyOf(repl));
                        Handler.writeLog("ReplicationStatus удален");
                        continue;
                    }

                    refName = reference.getName();
                    if (refName.equalsIgnoreCase("trusted_recipients")) {
                        // Trusted recipients carry a content child plus signature and delivery
                        // elements; other references carry the serialized content as plain text.
                        operation.addChild(new XmlElement("content", this.documentToString(reference.toDocumentContent())));
                        this.addSignature(reference, repl.doc_id, operation);
                    } else {
                        operation.setText(this.documentToString(reference.toDocumentContent()));
                    }

                    refXml.addChild(operation);
                    Handler.writeLog("Добавление статьи " + operation);
                } else if (repl.status.equals("update")) {
                    operation = new XmlElement("update");
                    reference = (Reference) this.database.load(repl.doc_id);
                    refName = reference.getName();
                    // An update is identified by the external id, while an add uses the local
                    // doc_id.
                    operation.setAttribute("id", reference.getExternalId());
                    if (refName.equalsIgnoreCase("trusted_recipients")) {
                        DocumentData doc = reference.toDocumentContent();
                        operation.addChild(new XmlElement("content", this.documentToString(doc)));
                        // A signature is attached to an updated trusted recipient only when its
                        // STATUS field is "1".
                        if ("1".equals(doc.getStringField("STATUS"))) {
                            this.addSignature(reference, repl.doc_id, operation);
                        }
                    } else {
                        operation.setText(this.documentToString(reference.toDocumentContent()));
                    }

                    refXml.addChild(operation);
                    Handler.writeLog("Обновление статьи " + operation);
                } else if (repl.status.startsWith("delete")) {
                    operation = new XmlElement("delete");
                    // status looks like "delete/<id>;<reference name>"
                    int slashIndex = repl.status.indexOf("/");
                    int semicolonIndex = repl.status.indexOf(";");
                    refName = repl.status.substring(semicolonIndex + 1);
                    // Example: "delete/17;goods" has '/' at 6 and ';' at 9, giving id "17" and
                    // reference name "goods".
                    operation.setAttribute("id", repl.status.substring(slashIndex + 1, semicolonIndex));
                    refXml.addChild(operation);
                    Handler.writeLog("Удаление статьи " + operation);
                } else {
                    // An unrecognized status yields no request, so nothing is registered or filed.
                    refXml = null;
                }

                if (refXml != null) {
                    this.elementSink.addRequest(refXml);
                    // Order matters: "mcrecipients" matches here first, and the exact
                    // transfer/trusted checks come before the generic "recipients" test
                    // ("ua_precipients" contains it). A name matching no group is still registered
                    // in elementSink but left out of the output.
                    if (refName.indexOf("crecipients") != -1) {
                        crecipientsXml.addChild(refXml);
                    } else if (refName.equals("transfer_recipients")) {
                        transferRecipientsXml.addChild(refXml);
                    } else if (refName.equals("trusted_recipients")) {
                        trustedRecipientsXml.addChild(refXml);
                    } else if (refName.indexOf("recipients") != -1) {
                        uaRecipientsXml.addChild(refXml);
                    } else if (refName.indexOf("beneficiaries") != -1) {
                        beneficiariesXml.addChild(refXml);
                    } else if (refName.equals("account_alias")) {
                        accountAliasXml.addChild(refXml);
                    } else if (refName.equals("goods")) {
                        goodsXml.addChild(refXml);
                    }
                }
            }
        }

        // An unnamed container used only to enumerate the groups in a fixed order; every group is
        // included even when it is empty.
        XmlElement referencesXml = new XmlElement();
        referencesXml.addChild(transferRecipientsXml);
        referencesXml.addChild(trustedRecipientsXml);
        referencesXml.addChild(uaRecipientsXml);
        referencesXml.addChild(crecipientsXml);
        referencesXml.addChild(beneficiariesXml);
        referencesXml.addChild(accountAliasXml);
        if (Handler.isRegisteredDocType("doc/factoring_register")) {
            referencesXml.addChild(goodsXml);
        }

        return referencesXml.getChildren();
    }

    /**
     * Uses the last DocumentSign row for docId and emits its timestamp, key id and base64
     * signature. It then signs, with the current private key, the concatenation of the encoded
     * content, the sign timestamp, the sign bytes and syncTimestamp, and adds the result as a
     * delivery element.
     */
    private void addSignature(Reference trustedRecipient, Long docId, XmlElement parent) throws DocSyncException, IOException {
        ObjectQuery signQuery = new ObjectQuery(DocumentSign.class, "docId=={0}", new Object[]{docId});
        SortableObjectSet signs = this.database.query(signQuery);
        DocumentSign sign = (DocumentSign) signs.getObject(signs.size() - 1);
        XmlElement signXml = new XmlElement("signature");
        signXml.setAttribute("ts", sign.timestamp);
        signXml.setAttribute("keyId", sign.keyId);
        signXml.setText(Base64Encoder.encode(sign.sign));
        parent.addChild(signXml);
        XmlElement deliveryXml = new XmlElement("delivery");
        deliveryXml.setAttribute("ts", this.syncTimestamp);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] refContent = trustedRecipient.toDocumentContent().getEncoded();
        Handler.writeLog(new String(refContent));
        baos.write(refContent);
        // The order of these writes defines the signed bytes, so reordering them changes the
        // delivery signature; getBytes uses the platform default charset.
        baos.write(sign.timestamp.getBytes());
        baos.write(sign.sign);
        baos.write(this.syncTimestamp.getBytes());
        byte[] bytesContent = new byte[0];

        try {
            byte[] dataToSign = baos.toByteArray();
            bytesContent = CryptoHelper.getPrivateKey().getSignEngine().sign(dataToSign);
            deliveryXml.setText(Base64Encoder.encode(bytesContent));
            parent.addChild(deliveryXml);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Emits one item per stored entry with that name, each holding the entry's serialized content
     * as text.
     */
    private XmlElement buildReferenceFull(DatabaseConnection database, String refName) throws DocSyncException, IOException {
        Handler.writeLog("Получение содержания справочника " + refName);
        XmlElement refXml = new XmlElement("ref");
        refXml.setAttribute("name", refName);
        ObjectQuery referenceQuery = new ObjectQuery(Reference.class, "name=={0}");
        SortableObjectSet references = database.query(referenceQuery.setParameter(0, refName));
        Enumeration iterator = references.enumerate();

        while (iterator.hasMoreElements()) {
            Reference reference = (Reference) iterator.nextElement();
            XmlElement entryXml = new XmlElement("item");
            ByteArrayOutputStream referenceContent = new ByteArrayOutputStream();
            reference.toDocumentContent().writeTo(referenceContent);
            entryXml.setText(referenceContent.toString());
            refXml.addChild(entryXml);
        }

        Handler.writeLog("Получено " + references.size() + " статей");
        return refXml;
    }

    /**
     * Builds "externalId,version" pairs joined by ';' and skips entries without an external id;
     * e.g. ids 7 (version 2) and 9 (version 1) give "7,2;9,1". The map is empty when the database
     * is null or nothing qualifies.
     */
    protected XmlElement buildRefMap(DatabaseConnection database, String refName) throws DocSyncException {
        Handler.writeLog("Создание <map> для справочника " + refName);
        XmlElement refXml = new XmlElement("ref");
        refXml.setAttribute("name", refName);
        XmlElement mapXml = new XmlElement("map");
        if (database != null) {
            ObjectQuery refQuery = new ObjectQuery(Reference.class, "name=={0}");
            SortableObjectSet references = database.query(refQuery.setParameter(0, refName));

            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < references.size(); ++i) {
                Reference reference = (Reference) references.getObject(i);
                if (reference.getExternalId() != null) {
                    if (buffer.length() > 0) {
                        buffer.append(';');
                    }
                    buffer.append(reference.getExternalId());
                    buffer.append(',');
                    buffer.append(reference.getVersion());
                }
            }

            if (buffer.length() > 0) {
                mapXml.setText(buffer.toString());
            }

            Handler.writeLog("Подготовлена информация о " + references.size() + " статей справочника " + refName);
        }

        refXml.addChild(mapXml);
        return refXml;
    }

    /**
     * True when the current private key's keypair id maps to no client id.
     */
    protected boolean isWithoutClientId() {
        return Handler.getClientIdByKey(CryptoHelper.getPrivateKey().getStringKeypairId()) == null;
    }

    /**
     * Returns false without a database or on any exception. With key login, the account is loaded
     * by keypair id, otherwise with null, and the read right "r" is checked.
     */
    protected boolean hasPermission(String accessRight) {
        if (database == null) {
            return false;
        }

        try {
            String keypairId = CryptoHelper.getPrivateKey().getStringKeypairId();
            AccountRegistry accountRegistry = null;
            if (Handler.useKeyLogin(Handler.getClientIdByKey(keypairId))) {
                accountRegistry = Handler.loadClientInfo(database, keypairId);
            } else {
                accountRegistry = Handler.loadClientInfo(database, null);
            }
            return accountRegistry.hasPermission(accessRight, "r");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the tree built in the constructor; a subclass using the no-arg constructor gets
     * whatever it set itself.
     */
    public XmlElement getRootElement() {
        return rootElement;
    }
}
