/*
 * Recovers a pending sync session by asking the server for the stored session and applying the
 * returned data to the client database as a sync would. sessionRecovery sends the session XML with
 * Worker.request and parses the reply file, and the "header" listener passes the header to
 * processResponse. processResponse reads the same file again, first to see whether the server
 * answered delete-session, then with a single parser on which six helpers add listeners before one
 * parse applies all their data. On a first sync it builds tmp.odb with schema and one
 * ClientSyncInfo, then commits, renames and mounts it under the client id. Progress and errors are
 * gathered as ServerResponse entries and returned in a map under "messages", with "error" added on
 * failure.
 */
package com.melrinia.sinker.services.impl.synchronize;

import serial.CounterStore;

import com.melrinia.pc_banking.xml.AbstractNodeHandler;
import com.melrinia.pc_banking.xml.XmlFileParser;
import com.melrinia.pc_banking.engine.ActionInfo;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.pc_banking.engine.Worker;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.BankCrossRateInfo;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClientEmployee;
import com.melrinia.sinker.core.ClientGroupLimit;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientStatistic;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.CurmContractInfo;
import com.melrinia.sinker.core.CurmGtd;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.ExtAccountOperation;
import com.melrinia.sinker.core.ExtAccountSaldo;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.InvestmentInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.SentMessageInfo;
import com.melrinia.sinker.core.StateCharge;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.sync.ClientRequests;
import com.melrinia.sinker.sync.Session;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.util.XmlElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SyncSessionRecoveryHelper {

    /**
     * Returns null when no sync process is running or no client database is available. Otherwise
     * it returns a map that always holds "messages" and holds "error" only after a failure.
     */
    Map<String, Object> sessionRecovery(IJeevesDao iBankDao, IJeevesDao coreDao) {
        if (!Worker.isSynchProcess() || Handler.getClientDatabase() == null) {
            return null;
        }

        Map<String, Object> ret = new HashMap<String, Object>();
        final List<ServerResponse> messages = new ArrayList<ServerResponse>();
        Session session;
        try {
            // When getXml returns null there is nothing to recover, and the map comes back with an
            // empty messages list.
            session = new Session(coreDao);
            XmlElement xml = session.getXml();
            if (xml != null) {
                messages.add(ActionInfo.makeInsert("GETSESSION", Messages.get("GetSession")));
                final File file = Worker.request(xml, iBankDao);
                XmlFileParser xfp = new XmlFileParser(file, "Cp1251", true);

                // The listener appends the header's children to xe, so processResponse can look up
                // clientId, ID, message and warning nodes on it with getSingleNode.
                xfp.addNodeListener("header",
                    new AbstractNodeHandler(true) {
                        @Override
                        public void handle(XmlElement xe, Enumeration<XmlElement> children) throws Exception {
                            if (xe != null && children != null) {
                                while (children.hasMoreElements()) {
                                    xe.addChild(children.nextElement());
                                }
                            }
                            // processResponse runs inside this listener, during xfp.parse, and
                            // opens the same reply file with its own parsers.
                            List<ServerResponse> copy = processResponse(coreDao, iBankDao, session, file, xe);
                            messages.addAll(copy);
                        }
                    });
                xfp.parse();
                // These two OK entries are added only if the whole parse, including
                // processResponse, finished without throwing.
                messages.add(ActionInfo.makeUpdate("GETSESSION", "OK", Messages.get("Ready")));
                messages.add(ActionInfo.makeUpdate("PROCESSSESSION", "OK", Messages.get("Ready")));
            }
        } catch (Throwable e) {
            Handler.writeLog(e);
            messages.add(ActionInfo.makeUpdate("HANDLESESSION", "ERR", Messages.get("Error"), e.getMessage()));
            ret.put("error", e.getMessage());
        }
        ret.put("messages", messages);
        return ret;
    }

    private List<ServerResponse> processResponse(IJeevesDao coreDao, IJeevesDao iBankDao, final Session session, final File file,
                                                 XmlElement xe) throws Exception {
        final List<ServerResponse> messages = new ArrayList<ServerResponse>();
        XmlFileParser xfp = new XmlFileParser(file, "Cp1251", true);
        final AbstractNodeHandler dh = new AbstractNodeHandler(false) {
            @Override
            public void handle(XmlElement xe, Enumeration<XmlElement> children) throws Exception {
                // Stores the boolean verdict from the session for the delete-session node. If the
                // node is absent, the result stays unset.
                setResult(session.isDeleteSessionServerResp(xe));
            }
        };
        xfp.addNodeListener("body/delete-session", dh);
        xfp.parse();
        // An unset result counts as no deletion, and processing continues.
        if (dh.getResult() != null && (Boolean) dh.getResult()) {
            Handler.writeLog("[Worker]: ответ получен. Размер: " + file.length());
            // The server no longer has the session, so the local session is deleted and no data is
            // applied.
            session.deleteSession();
            messages.add(ActionInfo.makeInsert("PROCESSSESSION", Messages.get("CanNotFindSession")));
            return messages;
        }
        final ClientRequests requests = session.getSession();

        // A null database marks a first sync, which is recorded in firstSync by the assignment in
        // the condition below.
        CounterStore database = coreDao.getDatabase();
        try {
            Handler.writeLog("Синхронизация: разбор ответа");

            /* Первичная синхронизация */
            boolean firstSync;
            if (firstSync = (database == null)) {
                messages.add(ActionInfo.makeRaw("FIRSTSYNC", ""));
                String clientId = xe.getSingleNode("clientId").getContent();

                // Fails before tmp.odb is touched if any mounted client database already belongs
                // to this clientId.
                checkForId(clientId);

                /** Создаем новую базу данных клиента */
                database = DatabaseManager.getDatabase("tmp.odb");
                // A read-only database is rolled back before clearAll wipes its content.
                if (database.isReadOnly()) {
                    database.rollback();
                }
                database.clearAll();
                IJeevesDao dao = (IJeevesDao) DaoFactory.createDao(IJeevesDao.class, database);
                // Creates every table and the first ClientSyncInfo row. That row is what the size
                // check below requires on a first sync.
                fillClientDb(clientId, dao);
            }

            IJeevesDao dao = (IJeevesDao) DaoFactory.createDao(IJeevesDao.class, database);
            @SuppressWarnings({"unchecked"}) List<ClientSyncInfo> ls = dao.list(ClientSyncInfo.class);
            // Exactly one ClientSyncInfo row must exist. For example, an empty table yields
            // SyncInfoNotFound with "0".
            if (ls.size() != 1) {
                throw new SinkerException(4, Messages.get("SyncInfoNotFound", Integer.toString(ls.size())));
            }
            ClientSyncInfo clientInfo = ls.get(0);

            // Each helper call below only adds listeners to xfp2. The single parse afterwards
            // drives all of them over one pass of the file.
            XmlFileParser xfp2 = new XmlFileParser(file, "Cp1251", true);

            new SyncClientInfoHelper().
                    processServerResponse(clientInfo, firstSync, xfp2, messages, requests, dao, iBankDao);
            new SyncDocumentsHelper().
                    processServerResponse(clientInfo, firstSync, xfp2, messages, requests, dao, iBankDao);
            new SyncOperationsHelper().
                    processServerResponse(clientInfo, firstSync, xfp2, messages, requests, dao, iBankDao);
            new SyncRefsHelper().
                    processServerResponse(clientInfo, firstSync, xfp2, messages, requests, dao, iBankDao);
            new SyncStateChargesHelper().
                    processServerResponse(clientInfo, firstSync, xfp2, messages, requests, dao, iBankDao);
            new SyncPegasusHelper().
                    processServerResponse(clientInfo, firstSync, xfp2, messages, requests, dao, iBankDao);
            xfp2.parse();

            /* 7. Обновляем данные таблицы ClientInfo */
            clientInfo.sessionId = xe.getStringAttribute("ID");
            clientInfo.lastSyncTime = new Date();
            clientInfo.requests = null;
            dao.updateOrm(clientInfo);
            Handler.writeLog("Обновлен ClientInfo: " + clientInfo);

            /* 7. Если первая синхронизация - переименовываем базу данных */
            if (firstSync) {
                // Only a first sync commits here and then moves tmp.odb to the client's own name,
                // so clientId C ends up as C.odb and is mounted.
                database.commit();
                DatabaseManager.renameDatabase("tmp.odb", clientInfo.clientId + ".odb");
                Handler.mountClientDB(clientInfo.clientId, "");
            }

            Handler.writeLog("Синхронизация завершена");
        } catch (SinkerException e) {
            // SinkerException passes through unchanged. Any other exception is wrapped with code 4
            // and the SyncError text.
            throw e;
        } catch (Exception e) {
            throw new SinkerException(4, Messages.get("SyncError"), e);
        } finally {
            // Runs on success and failure alike, so request data is released even when applying
            // the response fails.
            requests.disposeRequDatas();
        }

        messages.add(ActionInfo.makeInsert("PROCESSSESSION", Messages.get("CanFindSession")));

        // Optional header notes are copied as raw entries. termOfOfficeWarning and
        // rightsProfileWarning both become WARNING, while warning becomes ES_WARNING.
        XmlElement messageNode = xe.getSingleNode("message");
        if (messageNode != null) {
            messages.add(ActionInfo.makeRaw("MESSAGE", messageNode.getContent()));
        }
        messageNode = xe.getSingleNode("warning");
        if (messageNode != null) {
            messages.add(ActionInfo.makeRaw("ES_WARNING", messageNode.getContent()));
        }
        messageNode = xe.getSingleNode("termOfOfficeWarning");
        if (messageNode != null) {
            messages.add(ActionInfo.makeRaw("WARNING", messageNode.getContent()));
        }
        messageNode = xe.getSingleNode("rightsProfileWarning");
        if (messageNode != null) {
            messages.add(ActionInfo.makeRaw("WARNING", messageNode.getContent()));
        }

        return messages;
    }

    private void checkForId(String clientId) throws Exception {
        // check for already exists such clientId db
        for (Content content : Handler.getClients()) {
            // Opens each known client's database by its ID and compares the stored clientId with
            // the incoming one.
            CounterStore db = DatabaseManager.getDatabase(content.get("ID") + ".odb");
            try {
                db.beginTransaction();
                IJeevesDao dao = (IJeevesDao) DaoFactory.createDao(IJeevesDao.class, db);
                ClientSyncInfo syncInfo = dao.load(ClientSyncInfo.class);
                if (syncInfo.clientId.equals(clientId)) {
                    throw new SinkerException(4, Messages.get("ClientDataAlreadyExists"));
                }
            } finally {
                // The commit in finally also runs when the duplicate check throws, closing the
                // transaction opened above.
                db.commit();
            }
        }
    }

    private void fillClientDb(String clientId, IJeevesDao dao) throws Exception {
        // Creates the schema of every persistent class the client database uses, including the
        // reference classes of the TUS_CLIENT scheme.
        dao.createSchema(ClientInfo.class);
        dao.createSchema(ReplicationStatus.class);
        dao.createSchema(IdMapClass.class);
        dao.createSchema(StateCharge.class);
        dao.createSchema(InvestmentInfo.class);
        dao.createSchema(AccountInfo.class);
        dao.createSchema(AccountOperation.class);
        dao.createSchema(ExtAccountOperation.class);
        dao.createSchema(AccountSaldo.class);
        dao.createSchema(ExtAccountSaldo.class);
        dao.createSchema(PersistentDocument.class);

        for (Class cls : RefInformator.REF_INFORMATOR.getRefClasses(RefUpdateScheme.TUS_CLIENT)) {
            dao.createSchema(cls);
        }
        dao.createSchema(Contract.class);
        dao.createSchema(Attachment.class);
        dao.createSchema(DocumentSign.class);
        dao.createSchema(CertificateInfo.class);
        dao.createSchema(DocSignNum.class);
        dao.createSchema(DocLinks.class);
        dao.createSchema(Profile.class);
        dao.createSchema(ClientSyncInfo.class);
        dao.createSchema(Rate.class);
        dao.createSchema(SentMessageInfo.class);
        dao.createSchema(BankCrossRateInfo.class);
        dao.createSchema(ClientGroupLimit.class);
        dao.createSchema(ClientStatistic.class);
        dao.createSchema(CurmContractInfo.class);
        dao.createSchema(ClientEmployee.class);
        dao.createSchema(CurmGtd.class);

        /** Первый объект в БД клиента */
        ClientSyncInfo info = new ClientSyncInfo();
        // The first row stores the clientId with an empty password, and processResponse later
        // fills in the session fields.
        info.clientId = clientId;
        info.password = "";
        dao.insertOrm(info);
    }
}
