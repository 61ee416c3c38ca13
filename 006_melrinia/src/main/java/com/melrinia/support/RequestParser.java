/*
 * Turns a request stream into a typed Request. ServiceInfo reads the header first, then the
 * service name is trimmed, mapped through Request.aliases and matched case-insensitively to pick a
 * subclass. Most subclasses receive the same stream, positioned after the header, to read the rest
 * of the body.
 */
package com.melrinia.support;

import java.io.IOException;
import java.io.InputStream;

/**
 * Парсер запроса.
 */
class RequestParser {

    /**
     * Метод, который парсит поток данных запроса.
     * @param req поток данных запроса
     * @return обработанный запрос
     * @throws IOException ошибка ввода-вывода
     */
    public static Request parse(InputStream req) throws IOException {
        ServiceInfo info = new ServiceInfo();
        info.read(req);
        String name = info.getServiceName();
        // Keeps only the part after the last '/', so "api/SAVE_DOC" becomes "SAVE_DOC"; with no
        // slash lastIndexOf gives -1 and the whole name stays.
        name = name.substring(name.lastIndexOf('/') + 1);
        // The alias lookup uses the trimmed name with its exact case, and the mapped value must be
        // a String since it is cast.
        if (Request.aliases.containsKey(name)) {
            name = (String) Request.aliases.get(name);
        }

        Request r;
        // Every name in this exclusion list goes to OperationsRequest; any other name falls
        // through the chain below.
        if (!name.equalsIgnoreCase("CREATE_VIP") && !name.equalsIgnoreCase("CREATE_OBR")
                && !name.equalsIgnoreCase("GET_EQUARING_OPERS")
                && !name.equalsIgnoreCase("GET_AQUIRING_OPERS")
                && !name.equalsIgnoreCase("GET_CREDIT_OPERS")
                && !name.equalsIgnoreCase("GET_DEPOSIT_OPERS")
                && !name.equalsIgnoreCase("GET_CC_SALDO")
                && !name.equalsIgnoreCase("GET_CC_OPERS")
                && !name.equalsIgnoreCase("GET_SKS_OPERS")
        ) {
            if (name.equalsIgnoreCase("SAVE_ATTACH")) {
                r = new StreamRequest(info, req);
            } else if (name.equalsIgnoreCase("STORE_PROFILE")
                    || name.equalsIgnoreCase("STORE_OFFLINE_PROFILE")
                    || name.equalsIgnoreCase("S_TEST_OPEN_KEY")
                    || name.equalsIgnoreCase("S_TEST_KEY")
            ) {
                r = new ProfileRequest(info, req);
            } else
                if (name.equalsIgnoreCase("SAVE_TOPIC")
                        || name.equalsIgnoreCase("S_SAVE_RECORD")
                        || name.equalsIgnoreCase("END_KEY_SESSION")
                        || name.equalsIgnoreCase("S_DISTANCE_CHANGE_KEY")
                ) {
                    r = new SaveRecordRequest(info, req);
                } else if (name.equalsIgnoreCase("SAVE_DOC") || name.equalsIgnoreCase("SAVE_RECIPIENT")) {
                    r = new SaveDocRequest(info, req);
                } else if (name.equalsIgnoreCase("DEL_DOC") || name.equalsIgnoreCase("SIGN_DOC")) {
                    r = new DocumentRequest(info, req);
                } else if (name.equalsIgnoreCase("TRANSACTION")) {
                    r = new TransactionRequest(info, req);
                } else if (name.equalsIgnoreCase("SYNCHRONIZE")
                        || name.equalsIgnoreCase("CHECK_FOR_UPDATE")
                        || name.equalsIgnoreCase("DOWNLOAD_UPDATE")) {
                    r = new StreamRequest(info, req);
                } else {
                    // Unrecognised names get a Request built from the header alone, so the stream
                    // is not passed on and any body stays unread.
                    r = new Request(info);
                }
        } else {
            r = new OperationsRequest(info, req);
        }
        return r;
    }
}
