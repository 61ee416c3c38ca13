/*
 * Routes each incoming Command by name to a handler that copies the command's properties, builds a
 * Request for the consumer given at construction and sends it through a single LocalRequestor. The
 * handler then wraps the reply in a new Command that keeps the original name and any non-blank id.
 * processCommand appends each returned reply to the result list, which getResults exposes, and
 * getProperty lets a later command read values from that list through "REF-" properties, so
 * dependent commands must go through the same processor in order. Save, sign and delete go through
 * processLocalRequest and throw SinkerException on failure; the other handlers store the caught
 * exception as the reply's content.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.pc_banking.engine.SignerSessionManager;
import com.melrinia.service.Consumer;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.SimpleResponse;
import com.melrinia.util.transaction.BinaryData;
import com.melrinia.util.transaction.Command;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class CommandProcessor {
    private LocalRequestor requestor = new LocalRequestor();
    private Consumer consumer;
    /**
     * Replies in the order their commands completed; getReference reads this list by position
     * (negative counts from the end) or by id, and a command whose handler throws leaves no entry,
     * so later positions count only the commands that returned.
     */
    private List<Command> result = new ArrayList<Command>();

    CommandProcessor(Consumer consumer) {
        this.consumer = consumer;
    }

    /**
     * Returns the live list rather than a copy, so the caller also sees replies added by later
     * processCommand calls.
     */
    List<Command> getResults() {
        return result;
    }

    /**
     * Each call runs exactly one handler chosen by name and appends its reply afterwards, so a
     * command's own references can reach only earlier commands.
     */
    void processCommand(Command command) throws SinkerException {
        String commandName = command.getName();
        Command commandResult;
        Handler.writeLog("[ExecuteTransaction]" + command);
        if ("SAVE_DOC".equals(commandName)) {
            commandResult = saveDocument(command);
        } else if ("HANDLE_DOC_LINKS".equals(commandName)) {
            commandResult = processDocLinks(command);
        } else if ("SIGN_DOC".equals(commandName)) { // подписание документа
            commandResult = signDocument(command);
        } else if ("DEL_DOC".equals(commandName)) { // удаление документа
            commandResult = deleteDocument(command);
        } else if ("SAVE_DOC_RCPT".equals(commandName)) { // сохранение получателей
            commandResult = saveRecipients(command);
        } else if ("SAVE_ATTACH".equals(commandName)) { // сохранение вложения
            commandResult = saveAttach(command);
        } else if ("SET_DOC_READED".equals(commandName)) { // установка признака "документ прочитан"
            commandResult = setDocumentReaded(command);
        } else if ("CHANGE_DOC_STATE".equals(commandName)) { // смена статуса
            commandResult = changeDocStatus(command);
        } else if ("COPY_ATTACH".equals(commandName)) { // copy attach
            commandResult = copyAttach(command);
        } else {
            // An unknown name throws before anything is appended, leaving the result list
            // unchanged.
            throw new RuntimeException("Unsupported command: " + commandName);
        }
        result.add(commandResult);
    }

    //============================== РЕАЛИЗАЦИЯ ПЕРЕДАЧИ КОМАНД

    /**
     * Передача команды на сохранение документа.
     */
    private Command saveDocument(Command command) throws SinkerException {
        Vector<Map<String, String>> content = command.getContents();
        // Properties is a Hashtable, and its clone is a separate table, so puts on the copy do not
        // change the incoming command's properties.
        Properties properties = (Properties) command.getProperties().clone();

        final String contentType = properties.getProperty("CT");
        final String docId = properties.getProperty("ID");
        final String clientComment = properties.getProperty("CLIENT_COMMENT");
        final String ownerName = properties.getProperty("O");

        Map<String, Object> fullContent = new HashMap<String, Object>();

        Map<String, String> header = new HashMap<String, String>();
        header.put("CT", contentType);
        // ID, CLIENT_COMMENT and O are added only when non-empty, while CT, CONTENT_TYPE and OC
        // are always put and may be null, which HashMap accepts.
        if (docId != null && docId.length() != 0)
            header.put("ID", docId);
        if (clientComment != null && clientComment.length() != 0)
            header.put("CLIENT_COMMENT", clientComment);
        if (ownerName != null && ownerName.length() != 0)
            header.put("O", ownerName);
        header.put("CONTENT_TYPE", properties.getProperty("CONTENT_TYPE"));
        String bankCodeList = properties.getProperty("OC");
        header.put("OC", bankCodeList);

        fullContent.put("header", header);
        // Element 0 is the document body, so the command needs at least one content map; an empty
        // Vector makes elementAt throw ArrayIndexOutOfBoundsException.
        fullContent.put("content", content.elementAt(0));
        // With a non-empty OC every later element becomes an observer: three content maps give
        // content = element 0 and observers = elements 1 and 2, while with OC empty the elements
        // after the first are left out of the request.
        if (!StringUtils.isEmpty(bankCodeList)) {
            fullContent.put("observers", content.subList(1, content.size()));
        }
        List<Object> list = new ArrayList<Object>();
        list.add(fullContent);

        Request req = new Request(consumer, command.getName(), properties, list);
        return processLocalRequest(command, req);
    }

    /**
     * Передача команды на сохранение получателей документа.
     */
    private Command saveRecipients(Command command) {
        Vector<Map<String, String>> content = command.getContents();
        Properties properties = (Properties) command.getProperties().clone();

        // These values go through getProperty, so a "REF-" form can supply them from an earlier
        // reply.
        String contentType = getProperty(command, "CT");
        String docId = getProperty(command, "IDD");
        String bankCodeList = getProperty(command, "RECIPIENTS");

        // Properties rejects null values, so a missing CT, IDD or RECIPIENTS that has no
        // resolvable reference throws NullPointerException here, before the try block, and the
        // exception leaves processCommand instead of being stored as content.
        properties.put("Content-Type", contentType);
        properties.put("IDD", docId);
        properties.put("RECIPIENTS", bankCodeList);

        Request req = new Request(consumer, command.getName(), properties, content);

        Command commandResult = createResponseCommand(command);
        // Any failure of the local request is logged and stored as the reply's content rather than
        // thrown, so callers must inspect the content to tell success from failure.
        try {
            Response response = requestor.doLocalRequest(req);
            commandResult.addContent(response.data);
        } catch (Exception e) {
            Handler.writeLog(e);
            commandResult.addContent(e);
        }
        return commandResult;
    }

    /**
     * Передача команды на обработку связей документа.
     */
    private Command processDocLinks(Command command) {
        Vector<Map<String, String>> content = command.getContents();
        Properties properties = (Properties) command.getProperties().clone();

        String listenerId = getProperty(command, "LISTENER_ID");
        String notifierId = getProperty(command, "NOTIFIER_ID");

        properties.put("LISTENER_ID", listenerId);
        properties.put("NOTIFIER_ID", notifierId);

        Request req = new Request(consumer, command.getName(), properties, content);

        Command commandResult = createResponseCommand(command);
        try {
            Response response = requestor.doLocalRequest(req);
            commandResult.addContent(response.data);
        } catch (Exception e) {
            Handler.writeLog(e);
            commandResult.addContent(e);
        }
        return commandResult;
    }
    
    /**
     * Передача команды на подписание документа.
     */
    private Command signDocument(Command command) throws SinkerException {
        Properties properties = (Properties) command.getProperties().clone();

        final String timestamp = properties.getProperty("TS");
        final String signedData = properties.getProperty("SIGD");
        final String contentType = properties.getProperty("CT");
        final String docId = getProperty(command, "ID");
        // The key id comes from the current signing session held by SignerSessionManager, not from
        // the command.
        final String keyID = String.valueOf(SignerSessionManager.getSignSession().getKeyInfo().getExternalKeyId());

        Map<String, String> header = new HashMap<String, String>();
        header.put("CT", contentType);
        header.put("TS", timestamp);
        header.put("ID", docId);
        header.put("CT", contentType);
        header.put("SIGD", signedData);
        header.put("KEY_ID", keyID);

        Map<String, Object> requestParams = new HashMap<String, Object>();
        requestParams.put("header", header);

        List<Object> list = new ArrayList<Object>();
        list.add(requestParams);

        // The request name is fixed here rather than taken from the command, but the reply still
        // carries the command's own name and id.
        Request req = new Request(consumer, "SIGN_DOC", properties, list);
        return processLocalRequest(command, req);
    }

    /**
     * Передача команды на удаление документа.
     */
    private Command deleteDocument(Command command) throws SinkerException {
        Properties properties = (Properties) command.getProperties().clone();

        final String contentType = properties.getProperty("CT");
        final String docId = getProperty(command, "ID");

        Map<String, String> header = new HashMap<String, String>();
        header.put("ID", docId);
        header.put("CT", contentType);

        Map<String, Object> requestParams = new HashMap<String, Object>();
        requestParams.put("header", header);

        List<Object> list = new ArrayList<Object>();
        list.add(requestParams);

        Request req = new Request(consumer, "DEL_DOC", properties, list);
        return processLocalRequest(command, req);
    }

    /**
     * Передача команды на сохранение вложения.
     */
    private Command saveAttach(Command command) {
        Vector content = command.getContents();
        Properties properties = (Properties) command.getProperties().clone();

        // Content-Type is moved to Attach-Doc-Type; if Content-Type is missing, setProperty throws
        // NullPointerException.
        properties.setProperty("Attach-Doc-Type", properties.getProperty("Content-Type"));
        properties.remove("Content-Type");

        properties.put("DOC_ID", getProperty(command, "DOC_ID"));

        // Only the first content element is sent, and it is passed as the request body itself
        // rather than inside a list.
        Request req = new Request(consumer, command.getName(), properties, content.get(0));

        Command commandResult = createResponseCommand(command);
        try {
            // The response is discarded, so a successful save yields a reply with no content,
            // while a failure yields the exception as its only content.
            requestor.doLocalRequest(req);
        } catch (Exception e) {
            Handler.writeLog(e);
            commandResult.addContent(e);
        }
        return commandResult;
    }

    /**
     * Установка признака "документ прочитан".
     */
    private Command setDocumentReaded(Command command) {
        Vector<Map<String, String>> content = command.getContents();
        Properties properties = (Properties) command.getProperties().clone();

        // A null from getProperty for CT, ID or READED makes put throw NullPointerException before
        // the request is sent.
        properties.put("Content-Type", getProperty(command, "CT"));
        properties.put("ID", getProperty(command, "ID"));
        properties.put("READED", getProperty(command, "READED"));

        Request req = new Request(consumer, command.getName(), properties, content);

        Command commandResult = createResponseCommand(command);
        try {
            Response response = requestor.doLocalRequest(req);
            commandResult.addContent(response.data);
        } catch (Exception e) {
            Handler.writeLog(e);
            commandResult.addContent(e);
        }
        return commandResult;
    }
    
    /**
     * The reply takes the command's name, and its id only when that id has non-whitespace
     * characters, so getReference can find a reply by id only if its command had a non-blank id.
     */
    private Command createResponseCommand(Command command){
        String oid = command.getId();
        Command commandResult = new Command(command.getName());
        if (oid != null && oid.trim().length() > 0)
            commandResult.setId(oid);
        return commandResult;
    }

    /**
     * Обработка запроса в модуле sinker.
     * Ответы с кодами 4 и 6 передаются дальше как SinkerException.
     */
    private Command processLocalRequest(Command command, Request req) throws SinkerException
    {
        Command commandResponse = createResponseCommand(command);
        try {
            Response response = requestor.doLocalRequest(req);
            // A non-list reply is passed through unchanged; a list reply is read as an ArrayList
            // of SimpleResponse, and only its first element is examined, so a failed cast or an
            // empty list falls to the generic catch below and becomes code 4.
            if (response.data instanceof List) {
                ArrayList<SimpleResponse> result = (ArrayList) response.data;
                SimpleResponse firstResult = result.get(0);
                Map<String, String> header = firstResult.getHeader();
                String code = header.get("code");
                // Code "0" adds the first result's content, and "4" and "6" become SinkerException
                // with that code and the header's msg; any other code, including a missing one,
                // throws a message-less RuntimeException that the generic catch turns into code 4
                // with a null message.
                if ("0".equals(code)) {
                    commandResponse.addContent(firstResult.getContent());
                } else if ("4".equals(code)) {
                    throw new SinkerException(4, header.get("msg"));
                } else if ("6".equals(code)) {
                    throw new SinkerException(6, header.get("msg"));
                } else {
                    throw new RuntimeException();
                }
            } else {
                commandResponse.addContent(response.data);
            }
            return commandResponse;
        } catch (SinkerException e) {
            Handler.writeLog(e);
            throw e;
        } catch (Exception e) {
            Handler.writeLog(e);
            throw new SinkerException(4, e.getMessage());
        }
    }

    /**
     * Получение поля документа по его имени. В качестве имени поля может выступать ссылка на поле другой команды,
     * созданной ранее (например, если надо получить поле ID документа, созданного в одной из предыдущих команд).
     **/
    private String getProperty(Command command, String name) {
        // A direct property always wins, and "REF-"+name is read only when it is null; the
        // resolved value is cast to String, so a reference that yields Properties or a whole
        // Command throws ClassCastException.
        String value = command.getProperty(name);
        if (value == null)
            if ((value = command.getProperty("REF-" + name)) != null)
                value = (String) getReference(value);
        return value;
    }

    /**
     * Получение ссылки на переданную команду.
     **/
    private Object getReference(String refString) {
        // Reference syntax: an optional "name@", then a target that is "{n}" (a position in the
        // result list), the id of an earlier reply, or empty for the last reply, then an optional
        // "[i]" content index. For "ID@{-1}[0]" the code gets name=ID, indexString=0 and key=-1,
        // so it takes element 0 of the last reply's content and, if that element is a Content,
        // returns its ID.
        try {
            Object refValue = null;
            String key = refString;
            String name = null;
            String indexString = null;
            int index = 0;
            boolean findByOrderIndex = false;
            // "@" counts only after at least one character, so a string that starts with "@" is
            // kept whole as the key.
            if ((index = key.indexOf("@")) > 0) {
                name = key.substring(0, index);
                key = (index < key.length() - 1) ? key.substring(index + 1) : "";
            }

            // "[" must also follow at least one key character; a missing "]" makes substring
            // throw, and the outer catch converts that exception.
            if ((index = key.indexOf("[")) > 0) {
                indexString = key.substring(index + 1, key.indexOf("]"));
                key = key.substring(0, index);
            }

            if ((index = key.indexOf("{")) >= 0) {
                key = key.substring(index + 1, key.indexOf("}"));
                findByOrderIndex = true;
            } else if (key.trim().length() == 0) {
                key = "-1";
                findByOrderIndex = true;
            }

            Command targetCommand = null;
            if (findByOrderIndex) {
                int cIndex = Integer.parseInt(key);
                // -1 maps to result.size()-1; an index outside the list throws
                // IndexOutOfBoundsException.
                if (cIndex < 0)
                    targetCommand = result.get(result.size() + cIndex);
                else
                    targetCommand = result.get(cIndex);
            } else {
                // Without braces the key is compared with reply ids, and the first matching reply
                // wins.
                for (int i = 0; i < result.size() && targetCommand == null; i++) {
                    Command command = result.get(i);
                    if (command != null && key.equals(command.getId()))
                        targetCommand = command;
                }
            }
            if (targetCommand == null)
                throw new RuntimeException(refString);

            if (indexString != null) {
                int cIndex = Integer.parseInt(indexString);
                Object elementValue = targetCommand.getContents().elementAt(cIndex);
                // With an index, the name selects a field of a Content element; for BinaryData,
                // "STREAM" gives the raw data, "*" all its properties and any other name one
                // property, and any other element type gives null.
                if (name != null && name.trim().length() != 0) {
                    if (elementValue instanceof Content) {
                        refValue = ((Content) elementValue).get(name);
                    } else if (elementValue instanceof BinaryData) {
                        BinaryData data = (BinaryData) elementValue;
                        if ("STREAM".equals(name))
                            refValue = data.getData();
                        else if ("*".equals(name.trim()))
                            refValue = data.getProperties();
                        else
                            refValue = data.getProperty(name);
                    }
                } else {
                    refValue = elementValue;
                }
            } else {
                // Without an index, "*" returns the reply's whole Properties, another name returns
                // one property, and no name returns the reply Command itself.
                if (name != null && name.trim().length() != 0) {
                    if ("*".equals(name.trim()))
                        refValue = targetCommand.getProperties();
                    else
                        refValue = targetCommand.getProperty(name);
                } else {
                    refValue = targetCommand;
                }
            }

            return refValue;
        } catch (RuntimeException e) {
            Handler.writeLog(e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Передача команды на смену статуса документа.
     */
    private Command changeDocStatus(Command command) {
        Vector<Map<String, String>> content = command.getContents();
        Properties properties = (Properties) command.getProperties().clone();

        String contentType = properties.getProperty("CT");
        // Properties with these names are already in the clone, so re-putting a key with the same
        // value changes only CT, which is copied to Content-Type, and IDD, which may be resolved
        // from a reference.
        if (contentType != null && contentType.length() != 0)
            properties.put("Content-Type", contentType);

        // IDD may come from a reference and is put only when non-empty, so here a missing CT or
        // IDD does not throw.
        String idd = getProperty(command, "IDD");
        if (idd != null && idd.length() != 0)
            properties.put("IDD", idd);

        String state = properties.getProperty("STATE");
        if (state != null && state.length() != 0)
            properties.put("STATE", state);

        String motive = properties.getProperty("MOTIVE");
        if (motive != null && motive.length() != 0)
            properties.put("MOTIVE", motive);

        Request req = new Request(consumer, "CHANGE_DOC_STATE", properties, content);

        Command commandResult = createResponseCommand(command);
        try {
            Response response = requestor.doLocalRequest(req);
            commandResult.addContent(response.data);
        } catch (Exception e) {
            Handler.writeLog(e);
            commandResult.addContent(e);
        }
        return commandResult;
    }

    private Command copyAttach(Command command) {
        Properties properties = (Properties) command.getProperties().clone();

        properties.put("DOC_ID", getProperty(command, "DOC_ID"));

        // No content is sent; DOC_ID identifies the document and must resolve to a non-null value,
        // or put throws NullPointerException.
        Request req = new Request(consumer, command.getName(), properties, new Vector());

        Command commandResult = createResponseCommand(command);
        try {
            Response response = requestor.doLocalRequest(req);
            commandResult.addContent(response.data);
        } catch (Exception e) {
            Handler.writeLog(e);
            commandResult.addContent(e);
        }
        return commandResult;
    }

}
