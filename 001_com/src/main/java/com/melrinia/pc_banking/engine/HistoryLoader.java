package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.data.HistoryParser;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Класс обработчика запроса истории подписей документа.
 *
 */
public class HistoryLoader implements RequestHandler {

    @Override
    public boolean isReadOnly() {
        return true; // не модифицирует базу
    }

    @Override
    public Response invoke(Request req) throws SinkerException {
        RequestParam param = req.param;
        IJeevesDao dao = (IJeevesDao) param.get("$client_dao");

        String ct = param.getProperty("Content-Type");
        if (ct == null) {
            throw new SinkerException(4,
                    Messages.get("ParamNotFound", "Content-Type"));
        }
        String id = param.getProperty("ID");
        if (id == null) {
            throw new SinkerException(4,
                    Messages.get("ParamNotFound", "ID"));
        }

        // The content type is only checked for being known; the document is then looked up by ID
        // alone.
        if (Handler.getDocDefenition(ct) == null) {
            throw new SinkerException(4,
                    Messages.get("UnknownDocumentType", ct));
        }
        PersistentDocument doc = dao.findDocument(id);

        Map<String,String> result = new HashMap<String,String>();
        // When the document has no "H" attribute, an empty history string is returned.
        String history = doc.getAttribule("H");

        if (history != null) {
            InfHistory infHistory = new InfHistory(maskHistory(history));
            result.put("history", HistoryParser.formatHistory(infHistory));
        } else {
            result.put("history", "");
        }

        return new Response(req.uid, result, "object");
    }

    /**
     * Отбрасывает записи утверждения документа, следующие за состояниями READY или SUSPECT,
     * заменяет состояние SUSPECT на READY и удаляет записи о подписи с визуализацией.
     *
     * @param rawHistory строка истории документа
     * @return отфильтрованный список записей истории
     */
    public List<InfHistoryRecord> maskHistory(String rawHistory) {
        InfHistory infHistory = HistoryParser.parseHistory(rawHistory);
        List<InfHistoryRecord> resultList = new ArrayList<InfHistoryRecord>();
        // -1 means no previous record, so an approval at the very start is kept.
        int prevState = -1;
        for (InfHistoryRecord rec : infHistory.getRecordList()) {
            InfHistoryRecord recNew = rec;
            if (recNew.getActionCode() == ActionType.APPROVE_DOCUMENT.getType()) {
                // An approval right after READY or SUSPECT is dropped, yet its state still becomes
                // the previous state for the next record.
                if (prevState == Status.READY.intValue() || prevState == Status.SUSPECT.intValue()) {
                    prevState = recNew.getStateCode().intValue();
                    continue;
                }
            }
            prevState = recNew.getStateCode().intValue();
            if (recNew.getStateCode() == InfStatus.ST_SUSPECT) {
                // A SUSPECT record is rebuilt as READY, and its sixth constructor argument is
                // passed as null.
                recNew = new InfHistoryRecord(recNew.getSignLevel(), recNew.getSubjectType(),
                        recNew.getKeyId(), recNew.getActionTime(), InfStatus.ST_READY,
                        null, recNew.getSubjectName(), recNew.getSubjectPosition(),
                        recNew.getActionCode(), recNew.getSubjectLogin());
            }
            // This check comes after the state update, so a dropped visualized signature still
            // sets the previous state.
            if (recNew.getActionCode() == ActionType.SIGN_WITH_VISUALIZATION.getType()) {
                continue; // удаляем записи о подписи с визуализацией
            }
            resultList.add(recNew);
        }
        return resultList;
    }

}
