package com.melrinia.sinker.sync;

import serial.CountersException;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.ContentRef;
import com.melrinia.sinker.core.JeevesOrm;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.util.XmlElement;

import java.util.Iterator;
import java.util.List;

/**
 * Client-side transport session stored in ClientSyncInfo: the requests sent to the server and the
 * waitCommit flags on the objects they carried.
 */
public class Session {

    private ClientSyncInfo clientSyncInfo;

    private IJeevesDao clientDao;

    /**
     * With a null dao nothing is loaded, so every other method would then fail on the null
     * clientSyncInfo or clientDao.
     */
    public Session(IJeevesDao dao) throws CountersException {
        if (dao != null) {
            this.clientDao = dao;
            clientSyncInfo = clientDao.load(ClientSyncInfo.class);
        }
    }

    /** Метод для сохранения инфы о сессии транспорта.
     * @param cliReqs - запросы от клиента
     * @throws CountersException
     */
    public void saveSession(ClientRequests cliReqs) throws CountersException {
        // Сохраняем сессию только в том случае, если в базе нет, возможно не удаленной, сессии до сервера...
        if (null == clientSyncInfo.requests) {
            // Writes only when no session is stored, so an earlier session that was never deleted
            // is kept as it is and this call does nothing.
            clientSyncInfo.requests = cliReqs.toArray();
            clientDao.updateOrm(clientSyncInfo);
            // Runs after the session row is written, so the stored requests are in place before
            // the objects are marked waitCommit=true.
            updateSentObjectInSession(true); // изменяем статусы всех реплицируемых объектов, передаваемых в сессии
            Handler.writeLog("[Session]: Сохранена сессия: "+clientSyncInfo.toStringClientRequests());
        }
    }

    /** Метод получения сессии - списка запросов для клиета, отосланных серверу при прошлом соединении
     *  Состоит в чтении таблицы clientSyncInfo
     * @return исходящий запрос на сервер
     */
    public ClientRequests getSession() {
        if (null == clientSyncInfo.requests) // если нет исходных запросов, то return null
            return null;
        else {
            // Rebuilds the requests keyed by array position: "0", "1", ..., which matches the
            // order toArray() produced.
            ClientRequest[] reqArr = clientSyncInfo.requests;
            String conId = "";
            ClientRequests cliReqs = new ClientRequests();
            for (int i = 0; i < reqArr.length; i++) {
                conId = Integer.toString(i);
                cliReqs.setClientRequest(conId, reqArr[i]);
            }
            Handler.writeLog("[Session]: Получена сессия: "+clientSyncInfo.toStringClientRequests());
            return cliReqs;
        }
    }

    /**
     * Метод, удаляющий сессию на клиенте
     * @throws CountersException
     */
    public void deleteSession() throws CountersException {
        // Удаляем запросы
        clientSyncInfo.requests = null;
        // The requests are cleared and persisted before the waitCommit flags are reset, mirroring
        // the order in saveSession.
        clientDao.updateOrm(clientSyncInfo);
        // Выставляем статусы неподтвержденным всем документам, вошедшим в сессию
        updateSentObjectInSession(false);
        Handler.writeLog("[Session]: Удалена сессия с id = " + clientSyncInfo.syncTimestamp);
    }

    /** Метод для формирования XML запроса сессии
     * @return запрос сессии
     * @throws Exception
     */
    public XmlElement getXml() throws Exception {
        // Without a stored session or timestamp there is nothing to ask the server for, and the
        // caller gets null.
        if (null == clientSyncInfo.requests || null == clientSyncInfo.syncTimestamp) {
            return null;
        } else {
            XmlElement xml = new XmlElement("sync");
            // Заголовок
            XmlElement xmlHeader = new XmlElement("header");
            XmlElement xmlClientId = new XmlElement("clientId");
            xmlClientId.setContent(clientSyncInfo.clientId);
            xmlHeader.addChild(xmlClientId);
            xml.addChild(xmlHeader);
            // Перменная для запроса
            XmlElement xmlSession = null;

            // Тело запроса: <body><get-session ID="..."/></body>
            XmlElement xmlReqArr = new XmlElement("body");
            xmlSession = new XmlElement("get-session");
            // The session is identified to the server by syncTimestamp, the same value
            // deleteSession logs as the id.
            xmlSession.setAttribute("ID", clientSyncInfo.syncTimestamp);
            xmlReqArr.addChild(xmlSession);
            xml.addChild(xmlReqArr);
            Handler.writeLog("[Session]: ЗАПРОС : " +xml);
            return xml;
        }
    }

    /**
     * Метод проверки корректности ответа сервера на запрос удаления сессии
     */
    public boolean isDeleteSessionServerResp(XmlElement respDeleteSession) {
        // Any non-null response counts as a successful delete; its content is not checked.
        boolean result = true;
        if (respDeleteSession != null) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /** Метод выставляет значение статуса waitCommit для всех неудаленных реплицируемых объектов.
     * @param isSession - флаг. Если true, то реплицируемые объекты уходили к серверу, а если false, то только с
     * сервера на клиента.
     */
    public void updateSentObjectInSession(boolean isSession) throws CountersException {
        // Беру список записей из ReplicationStatus - это его все документы и контенты ссылаются на клиенте.
        List statsList = clientDao.list(ReplicationStatus.class);
        // Visits every ReplicationStatus row; each one that is not deleted costs one load and one
        // update.
        Iterator statsI = statsList.iterator();
        // Цикл прохода по реплицируемым объектам из ReplicationStatus
        while (statsI.hasNext()) {
            ReplicationStatus curStat = (ReplicationStatus) statsI.next();
            // Пропускаем удаленные объекты
            String status = curStat.status;
            // Statuses starting with "delete/" are skipped; a null status would throw here.
            String pfx = "delete/";
            if (status.startsWith(pfx))
                continue;

            // Objects that are neither documents nor content refs are still passed to updateOrm
            // unchanged.
            JeevesOrm curOrm = clientDao.load(curStat.doc_id.longValue());
            if (curOrm instanceof PersistentDocument) {
                ((PersistentDocument) curOrm).setWaitCommit(isSession);
            } else if (curOrm instanceof ContentRef) {
                ((ContentRef) curOrm).setWaitCommit(isSession);
            }
            clientDao.updateOrm(curOrm);
        }
    }
}
