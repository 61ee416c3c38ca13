package com.melrinia.sinker.update;

import serial.CounterStore;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFactory;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.scenario.Scenario;
import com.melrinia.sinker.update.scenario.ScenarioParser;
import com.melrinia.sinker.update.scenario.Scenarios;
import com.melrinia.sinker.update.scenario.UpdateState;
import com.melrinia.util.log.TraceLog;

import java.io.File;

/**
 * Локальное обновление: сценарии, поставляемые с программой (ресурс рядом с классом), выполняются
 * начиная с версии, следующей за OfflineLocalVersion базы iBank.odb; сценарии с признаком always -
 * при каждом запуске.
 */
public class UpdateLocalDist {
    private final AppStore store;
    private final TraceLog log;

    public UpdateLocalDist(AppStore store, TraceLog log) {
        this.store = store;
        this.log = log;
    }

    /**
     * @return true, если выполнен критичный сценарий и программу надо перезапустить.
     */
    public boolean apply(String scenariosResource) throws Exception {
        Scenarios scenarios = new ScenarioParser().parseSenarios(scenariosResource, UpdateLocalDist.class);
        int applied = getLocalVersion();
        log.write("Локальное обновление. Выполненная версия сценариев: " + applied);
        File lock = store.getAppFile("workspace/update.lock");
        boolean restart = false;
        for (Scenario scenario : scenarios.from(0)) {
            boolean isNew = scenario.getVersion() > applied;
            if (!isNew && !scenario.isAlways()) {
                continue;
            }
            lock.getParentFile().mkdirs();
            lock.createNewFile();
            log.write("Выполнение сценария версии " + scenario.getVersion());
            for (ActionContext context : scenario.getOsActions()) {
                doAction(context);
            }
            if (isNew) {
                setLocalVersion(scenario.getVersion());
                restart |= scenario.getUpdateState() == UpdateState.CRITICAL;
            }
        }
        if (!restart) {
            lock.delete();
        }
        return restart;
    }

    /**
     * Выполняет одно действие локальных сценариев по его id.
     */
    public void doSingleTask(String actionId) throws Exception {
        Scenarios scenarios = new ScenarioParser().parseSenarios("update.xml", UpdateLocalDist.class);
        ActionContext context = scenarios.findAction(actionId);
        if (context == null) {
            throw new IllegalStateException("Действие '" + actionId + "' не найдено в сценариях обновления");
        }
        doAction(context);
    }

    private void doAction(ActionContext context) throws Exception {
        ActionFlow flow = new ActionFlow().setAppStore(store)
                .setUpdateStore(new UpdateStore(store.getRootFolder())).setLog(log);
        ActionResult result = ActionFactory.createAction(context.getActionName()).doWork(context, flow);
        log.write(context.getActionName() + ": " + result.getResult() + ". " + result.getMessageText());
        if (result.getResult() == ActionResultState.AR_FAIL) {
            throw new Exception(result.getMessageText(), result.getCause());
        }
    }

    private int getLocalVersion() throws Exception {
        if (!store.getAppFile("db/iBank.odb").isFile()) {
            return -1;
        }
        CounterStore db = DatabaseManager.getDatabase("iBank.odb");
        try {
            db.beginTransaction();
            RefsMetaInfo meta = DaoFactory.<IJeevesDao>createDao(IJeevesDao.class, db).load(RefsMetaInfo.class);
            String version = meta == null || meta.refs == null ? null : meta.refs.get("OfflineLocalVersion");
            return version == null ? -1 : Integer.parseInt(version);
        } finally {
            db.commit();
        }
    }

    private void setLocalVersion(int version) throws Exception {
        if (!store.getAppFile("db/iBank.odb").isFile()) {
            return;
        }
        CounterStore db = DatabaseManager.getDatabase("iBank.odb");
        try {
            db.beginTransaction();
            IJeevesDao dao = DaoFactory.createDao(IJeevesDao.class, db);
            RefsMetaInfo meta = dao.load(RefsMetaInfo.class);
            meta.refs.set("OfflineLocalVersion", String.valueOf(version));
            dao.updateOrm(meta);
        } finally {
            db.commit();
        }
    }
}
