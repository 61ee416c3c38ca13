/*
 * Replaces launcher.jar with a pending launcher.ja_ when one exists, overwriting the old jar, and
 * otherwise returns AR_CANCEL.
 */
package com.melrinia.sinker.update.exec;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.action.IAction;
import com.melrinia.util.log.TraceLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class PrepareLauncherAction implements IAction {

	public PrepareLauncherAction() {
	}

	@Override
	public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception {

		TraceLog log = flow.getLog();
		log.write("Проверка необходимости обновления файла launcher.jar");

		AppStore store = flow.getAppStore();
		File fileJa = store.getAppFile("launcher.ja_");
		// The move removes launcher.ja_, so a second run finds nothing and cancels. isFile is
		// false for a directory of that name, which is therefore left alone.
		if (fileJa.isFile()) {
			File fileJar = store.getAppFile("launcher.jar");
			Files.move(fileJa.toPath(), fileJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return new ActionResult(ActionResultState.AR_OK, "Файл launcher.jar успешно обновлен");
		}

		return new ActionResult(ActionResultState.AR_CANCEL, "Обновление файла launcher.jar не требуется");
	}

}
