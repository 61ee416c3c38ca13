package com.melrinia.sinker.update;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFactory;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.scenario.Scenario;
import com.melrinia.sinker.update.scenario.ScenarioParser;
import com.melrinia.sinker.update.scenario.UpdateState;
import com.melrinia.util.log.TraceLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Обновление, полученное с сервера: zip-архив с файлами и сценарием update.xml; архив
 * распаковывается в workspace/update, затем выполняются действия сценария.
 */
public class UpdateServerDist {
    private final AppStore store;

    public UpdateServerDist(AppStore store) {
        this.store = store;
    }

    public UpdateState apply(File updateFile, TraceLog log) throws Exception {
        File folder = store.getAppFile("workspace/update");
        unzip(updateFile, folder);
        Scenario scenario = new ScenarioParser().parse(new File(folder, "update.xml"));
        ActionFlow flow = new ActionFlow().setAppStore(store).setUpdateStore(new UpdateStore(folder)).setLog(log);
        for (ActionContext context : scenario.getOsActions()) {
            ActionResult result = ActionFactory.createAction(context.getActionName()).doWork(context, flow);
            log.write(context.getActionName() + ": " + result.getResult() + ". " + result.getMessageText());
            if (result.getResult() == ActionResultState.AR_FAIL) {
                throw new Exception(result.getMessageText(), result.getCause());
            }
        }
        return scenario.getUpdateState();
    }

    private static void unzip(File zip, File folder) throws IOException {
        folder.mkdirs();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File target = new File(folder, entry.getName());
                if (!target.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath())) {
                    throw new IOException("Недопустимый путь в архиве: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
