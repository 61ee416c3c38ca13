package com.melrinia.pc_banking.engine;

import com.melrinia.pc_banking.engine.Synchronizer;

import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.Date;

/**
 * Сервис, предоставляющий информацию о системном времени.
 */
class GetTime implements RequestHandler {
    /**
     * Класс не модифицирует базу
     * @return true всегда.
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }
    
    /**
     * Возвращает текущее время или время последней синхронизации.
     * @param req запрос
     * @return текущее системное время
     */
    @Override
    public Response invoke(Request req) {
        String type = null;
        RequestParam param = req.param;
        // The request parameters may be absent only for the synchronization-time branch; the other
        // branch dereferences param.
        if (param != null) {
            type = param.getProperty("TYPE");
        }

        final String res;

        // The type comparison is case-sensitive; any other value, or none, returns the current
        // time.
        if ("SYNCH_TIME".equals(type)) {
            final Date lastSyncTime = Synchronizer.getLastSyncTime();
            if (lastSyncTime != null) {
                res = DateUtils.timeFormat(lastSyncTime);
            } else {
                // A null result goes to the client when no synchronization time has been computed
                // yet.
                res = null; // возвращаем пусто, если время синхронизации не рассчитано
            }
        } else {
            boolean millis = Boolean.parseBoolean(param.getProperty("millis"));
            final Date now = new Date();
            // millis takes precedence over timeZone when both are true; a missing flag parses as
            // false.
            if (millis) {
                res = DateUtils.formatMillis(now);
            } else if (Boolean.parseBoolean(param.getProperty("timeZone"))){
                res = DateUtils.formatTimeZone(now);
            } else {
                res = DateUtils.format(now);
            }
        }

        return new Response(req.uid, res, "object");
    }
}
