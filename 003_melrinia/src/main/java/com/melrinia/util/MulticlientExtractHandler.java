/*
 * Loads account operations in two modes. When the request carries data, each DefaultContent
 * sub-request gets its own database, dates and account, and its result or error is appended to one
 * list returned as an "object" response. Without data, a single client is read from the request
 * properties. Required parameters are checked, the account is found by bic, accs and cur, and the
 * operation selection is returned as a "list" response. Both modes build rows through the
 * inherited buildOperations.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.AccountOperationsExtractor;
import com.melrinia.sinker.ContentResult;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AccountInfo;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class MulticlientExtractHandler
        extends AccountOperationsExtractor {

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");

    public MulticlientExtractHandler() {
        super();
    }

    @Override
    public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
        DatabaseConnection sdbc;
        ContentResult ops;
        Properties params = request.params;
        if (request.data != null) {
            Enumeration elements;
            Vector arr = null;
            Vector allRet = new Vector();
            Object data = request.data;
            // Подготавливаем список параметров
            if (data instanceof Vector) {
                // Batch mode expects data to be a Vector of DefaultContent sub-requests.
                arr = (Vector) data;
            }
            // A sub-request adds two entries on success (a code "0" response, then its
            // ContentGroup) and one on failure (a code "4" response with msg). Readers must
            // check code before expecting data to follow.
            for (elements = arr.elements(); elements.hasMoreElements(); ) {
                // Created before the try so that the catch block can fill this same response with
                // the error code.
                DefaultContent resp = new DefaultContent("");

                try {
                    // An element that is not a DefaultContent throws ClassCastException here,
                    // which the catch turns into a code 4 entry before the loop moves on to the
                    // next element.
                    DefaultContent subreq = (DefaultContent) elements.nextElement();
                    ContentGroup cont = null;
                    // Извлекаем и проверяем даты
                    String bDate = (String) subreq.getFieldValue("BDATE");
                    // Empty BDATE and EDATE strings are handled like absent ones and passed on as
                    // null.
                    if (bDate != null && bDate.length() == 0) {
                        bDate = null;
                    }
                    String eDate = (String) subreq.getFieldValue("EDATE");
                    if (eDate != null && eDate.length() == 0) {
                        eDate = null;
                    }
                    // Подключаемся к БД доп. клиента
                    sdbc = Handler.getSubDatabase((String) subreq.getFieldValue("CID"));
                    // Without a database for this CID, the sub-request falls back to the
                    // connection stored under $client_db in the request parameters.
                    if (sdbc == null) {
                        sdbc = (DatabaseConnection) params.get("$client_db");
                    }
                    // Выбираем операции
                    ops = buildOperations(sdbc, bDate, eDate, "", findAccountInfoById(sdbc, subreq), subreq);
                    cont = new ContentGroup(ops.header, ops.rows);
                    // Формируем ответ
                    resp.add("code", "0");
                    allRet.addElement(resp);
                    allRet.addElement(cont);
                } catch (Exception ex) {
                    Handler.writeLog("MulticlientExtractLoader: " +
                            Messages.getMessage("CanNotGetOpers"),
                            ex);
                    resp.add("code", "4");
                    resp.add("msg", ex.getMessage());
                    allRet.addElement(resp);
                }
            }
            // The whole batch is one response of kind object whose payload is the list of entries
            // built above.
            return new ServiceResponse(request.uid, allRet, "object");
        } else {
            // Single mode requires CID, accs, bic and TYPE, and throws SinkerException code 4 if one
            // is missing. bDate, eDate and cur may be empty or absent.
            String clientID = params.getProperty("CID");
            if (clientID == null) {
                throw new SinkerException(4, Messages.getMessage("ParamNotFound", "CID"));
            }
            // Подключаемся к БД
            sdbc = Handler.getSubDatabase(clientID);
            // Here a missing database is not an error: the request ends with an empty object
            // response before the remaining parameters are checked.
            if (sdbc == null) {
                return new ServiceResponse(request.uid, "", "object");
            }
            // Читаем даты
            String bDate = params.getProperty("bDate");
            if (bDate != null && bDate.length() == 0) {
                bDate = null;
            }
            String eDate = params.getProperty("eDate");
            if (eDate != null && eDate.length() == 0) {
                eDate = null;
            }
            // Разбираем параметры
            String accs = params.getProperty("accs");
            if (accs == null) {
                throw new SinkerException(4, Messages.getMessage("ParamNotFound", "accs"));
            }
            String bic = params.getProperty("bic");
            if (bic == null) {
                throw new SinkerException(4, Messages.getMessage("ParamNotFound", "bic"));
            }
            String cur = params.getProperty("cur");
            // An empty currency is passed as null, while accs, bic and TYPE only have to be
            // present and may be empty.
            if (cur != null && cur.length() == 0) {
                cur = null;
            }
            String type = params.getProperty("TYPE");
            if (type == null) {
                throw new SinkerException(4, Messages.getMessage("ParamNotFound", "TYPE"));
            }
            AccountInfo account;
            try {
                account = findAccountInfo(sdbc, bic, accs, cur);
            } catch (Exception ex) {
                Handler.writeLog("MulticlientExtractLoader: " +
                        Messages.getMessage("CanNotGetOpers"),
                        ex);
                // Lookup failures are logged and rethrown as SinkerException code 4 with the
                // original exception attached.
                throw new SinkerException(
                        4,
                        Messages.getMessage("CanNotGetOpers"),
                        ex);
            }
            // Строим выборку операций
            ops = buildOperations(sdbc, bDate, eDate, type, account, null);
        }
        // Only single mode reaches this line, so ops always holds the single-client selection
        // here.
        return new ServiceResponse(request.uid, ops, "list");
    }
}
