/*
 * Builds the SYNCPEGASUS part of a sync request, which asks the server for sent sms/e-mail
 * notification records over a date period, and stores the records the server sends back.
 * getRequest wraps a header made from the client's sync info and a body whose "pegasus" child
 * comes from addMessages. addMessages also registers the inner request with the current
 * ClientRequests and adds a progress entry to the shared messages list. processServerResponse only
 * attaches a listener for "pegasus/diff" to the caller's parser; records are read when the caller
 * runs parse, each decoded by parseSentMessageInfo and then inserted or updated through clientDao.
 */
package com.melrinia.sinker.services.impl.synchronize;

import com.melrinia.pc_banking.xml.AbstractNodeHandler;
import com.melrinia.pc_banking.xml.XmlFileParser;
import com.melrinia.pc_banking.engine.ActionInfo;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.pc_banking.engine.SyncParams;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.SentMessageInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.sync.ClientRequests;
import com.melrinia.pc_banking.engine.RequestFactory;
import com.melrinia.sinker.sync.SyncUtils;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.ui.Base64Encoder;
import com.melrinia.util.XmlElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

class SyncPegasusHelper extends AbstractSyncRequestHelper {

    SyncPegasusHelper() {
        // Identifies this helper to the base class by the code SYNCPEGASUS.
        super("SYNCPEGASUS");
    }

    @Override
    protected XmlElement getRequest(SyncParams params,
                                    IJeevesDao clientDao,
                                    IJeevesDao ibankDao,
                                    ClientRequests currentRequest,
                                    List<ServerResponse> messages) throws Exception {
        XmlElement request = new XmlElement("sync"); /* Запрос */
        Handler.writeLog("Синхронизация: Создание запроса: Получение sms/e-mail уведомлений");

        /* --++-- Создаем заголовок запроса --++-- */
        ClientSyncInfo s = (clientDao == null) ? null : clientDao.loadClientSyncInfo();
        // When clientDao is null, s is null and prepareHeader receives null sync info.
        XmlElement requestHeader = prepareHeader(s, params);
        request.addChild(requestHeader);
        Handler.writeLog("[ClientRequ] : Заголовок запроса : " + requestHeader);

        /* --++-- Создаем тело запроса --++-- */
        XmlElement requestBody = new XmlElement("body");

        // addMessages returns an empty "pegasus" element when the update flag is off, so the body
        // always carries a pegasus child.
        XmlElement pegasus = addMessages(params, currentRequest, messages);
        requestBody.addChild(pegasus);

        /* --++-- Прикрепляем тело к сообщению --++-- */
        request.addChild(requestBody);
        Handler.writeLog("Синхронизация: Запрос создан: Получение sms/e-mail уведомлений");
        Handler.writeLog("[ClientRequ] : Запрос : " + request);
        return request;
    }

    @Override
    protected void processServerResponse(ClientSyncInfo clientInfo,
                                         boolean firstSync,
                                         XmlFileParser parser,
                                         List<ServerResponse> messages,
                                         ClientRequests currentRequest,
                                         IJeevesDao clientDao,
                                         IJeevesDao ibankDao) throws Exception {
        Handler.writeLog("Обновление статистики SMS-Банкинга");

        // Nothing is read here. The handler fires only when the caller runs parse on this shared
        // parser, after the other helpers have added their own listeners.
        parser.addNodeListener("pegasus/diff",
            new AbstractNodeHandler(true) {
                @Override
                public void handle(XmlElement xe, Enumeration<XmlElement> children)
                        throws Exception
                {
                    // A missing diff node or a diff with no children is reported as success with a
                    // count of zero.
                    if (xe == null || !children.hasMoreElements()) {
                        messages.add(ActionInfo.makeUpdate("REQUSentMessageInfo",
                                "OK", Messages.get("SentMessageCount", "0")));
                        return;
                    }
                    try {
                        int count = 0;
                        // Обновляем отправленные сообщения
                        while (children.hasMoreElements()) {
                            XmlElement node = children.nextElement();
                            // определяем тип действия
                            if (!"update".equals(node.getName())) {
                                // Any child other than "update" aborts the loop. The catch below
                                // turns this into an ERR entry, and rows already written for
                                // earlier children are not undone here.
                                throw new SinkerException(4, Messages.get("ServerRespError"));
                            }
                            SentMessageInfo message = parseSentMessageInfo(node.getContent());
                            // Records are matched by messageId. Copying the stored oid onto the
                            // new object makes updateOrm overwrite that existing row rather than
                            // add a second one.
                            SentMessageInfo old = clientDao.loadSentMessageInfo(message.messageId);
                            if (old != null) {
                                message.oid = old.oid;
                                clientDao.updateOrm(message);
                                Handler.writeLog("Обновлено сообщение ID" + message.messageId + " от " + message.externalStatusTime);
                                continue;
                            }
                            clientDao.insertOrm(message);
                            // Only inserts are counted. For example, a diff with three known ids
                            // and two new ones reports SentMessageCount 2.
                            count++;
                            Handler.writeLog("Вставлено сообщение ID" + message.messageId + " от " + message.externalStatusTime);
                        }
                        messages.add(
                                ActionInfo.makeUpdate("REQUSentMessageInfo",
                                        "OK", Messages.get("SentMessageCount", Integer.toString(count))));
                    } catch (Exception e) {
                        // The exception is logged and reported as an ERR update rather than
                        // rethrown, so the rest of the parse goes on.
                        Handler.writeLog(e);
                        messages.add(
                                ActionInfo.makeUpdate("REQUSentMessageInfo",
                                        "ERR", Messages.get("Error"), e.getMessage()));
                    }
                }
            }
        );
    }

    private XmlElement addMessages(SyncParams params,
                                   ClientRequests currentRequest,
                                   List<ServerResponse> messages) throws SinkerException {
        XmlElement pegasus = new XmlElement("pegasus");
        // With the flag off there is no date check, no registered request and no progress entry.
        if (!params.isUpdatePegasusSentMessages()) {
            return pegasus;
        }

        Date beginDate = params.getPegasusBeginDate();
        Date endDate = params.getPegasusEndDate();

        // Both ends of the period must be set. Otherwise the request fails with code 4 before
        // anything is registered.
        if (beginDate == null || endDate == null) {
            throw new SinkerException(4, Messages.get("UndefinedPegasusPeriod"));
        }

        String begin = DateUtils.formatDate(beginDate);
        String end = DateUtils.formatDate(endDate);

        // сохраняем информацию о запросе
        RequestFactory requestFactory = new RequestFactory();
        // The wrapper from makeNextRequest, not the inner "messages" element, is what gets
        // registered with currentRequest and attached under pegasus.
        XmlElement messageList = requestFactory.makeNextRequest();
        XmlElement request = new XmlElement("messages"); /* Запрос */
        request.setAttribute("begin", begin);
        request.setAttribute("end", end);
        messageList.addChild(request);

        currentRequest.register(messageList);

        pegasus.addChild(messageList);
        // Adds an insert entry keyed REQUSentMessageInfo. processServerResponse later posts its OK
        // or ERR update under the same key.
        messages.add(
                ActionInfo.makeInsert("REQUSentMessageInfo",
                        Messages.get("PegasusRequest", begin, end)));
        Handler.writeLog("Запрос sms/e-mail уведомлений с " + begin + " по " + end);
        return pegasus;
    }

    // **** формирование SentMessage
    private SentMessageInfo parseSentMessageInfo(String xml) throws IOException, ParseException {
        // The record is line-oriented in a fixed order: id, addressType, address, messageType,
        // subject, Base64 body, status, statusTime, parts and externalStatusTime.
        BufferedReader reader = new BufferedReader(new StringReader(xml));
        SentMessageInfo messageInfo = new SentMessageInfo();
        // If the first line is missing, readLine yields null and parseLong throws
        // NumberFormatException, which the handler's catch reports as ERR.
        messageInfo.messageId = Long.parseLong(reader.readLine());
        messageInfo.addressType = SyncUtils.readString(reader);
        messageInfo.address = SyncUtils.readString(reader);
        messageInfo.messageType = SyncUtils.readString(reader);
        messageInfo.subject = SyncUtils.readString(reader);
        String body = SyncUtils.readString(reader);
        // A null or empty body is stored as null. Any other body is Base64-decoded and the bytes
        // are read as Cp1251 text.
        if (body != null && body.length() > 0) {
            byte[] bytes = Base64Encoder.decode(body);
            body = new String(bytes, "Cp1251");
        } else {
            body = null;
        }
        messageInfo.body = body;
        messageInfo.status = SyncUtils.readString(reader);
        // The two time fields use raw readLine and the inherited timestamp parser rather than
        // SyncUtils.readString, so a bad or missing line raises ParseException or a null-input
        // error.
        messageInfo.statusTime = timestamp.parse(reader.readLine());
        messageInfo.parts = SyncUtils.readString(reader);
        messageInfo.externalStatusTime = timestamp.parse(reader.readLine());
        return messageInfo;
    }
}
