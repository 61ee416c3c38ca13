package com.melrinia.sinker.update.exec;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.action.IAction;
import com.melrinia.util.log.TraceLog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Подготовка структуры файлов Офлайн-Банка.<p>
 * 
 * Файлы из корневого каталога приложения распределяются по подкаталогам:
 * нативные библиотеки - в "lib/native/jdial" и "lib/native/crypto", файлы БД (*.odb) - в "db".
 */
public class PrepareStructV1Action implements IAction {
	
	/**
	 * Если файлы перенесены в новые каталоги, то возвращается результат AR_OK, иначе AR_CANCEL
	 */
	@Override
	public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception {
	    AppStore appStore = flow.getAppStore();
	    TraceLog log = flow.getLog();
        
	    log.write("Начало переноса файлов в новую структуру Офлайн-Банка.");
	    
	    boolean operationResult;
	    File rootDir = appStore.getRootFolder();	    
	    
        // A leading slash in the child string is taken as relative, so both targets resolve under
        // rootDir, e.g. rootDir/lib/native.
        File nativeDir = new File(rootDir, "/lib/native");
        // Only jdial.dll goes to jdial; listFiles is not recursive, so only files directly in
        // rootDir are moved.
        operationResult = moveFiles(rootDir, new File(nativeDir, "jdial"), pathname -> {
            String name = pathname.getName();
            if (pathname.isFile() && "jdial.dll".equals(name)) {
                return true;
            }
            return false;
        }, log);
        // Bitwise |= runs every move even when an earlier one returned true; with || the later
        // moves would be skipped.
        operationResult |= moveFiles(rootDir, new File(nativeDir, "crypto"), pathname -> {
            String name = pathname.getName();
            // jdial.dll is excluded here, so each file matches exactly one filter and is never
            // picked up by two moves.
            if (pathname.isFile() 
                    && (name.endsWith(".dll.sig") || name.endsWith(".so") || name.endsWith(".so.sig") || name.endsWith(".0")
                            || (name.endsWith(".dll") && !"jdial.dll".equals(name)))) {
                return true;
            }
            return false;
        }, log);
        
        operationResult |= moveFiles(rootDir, new File(rootDir, "/db"), pathname -> {
            if (pathname.isFile() && pathname.getName().endsWith(".odb")) {
                return true;
            }
            return false;
        }, log);
	    
        log.write("Конец переноса файлов в новую структуру Офлайн-Банка.");
        
	    // moveFiles returns true whenever rootDir could be listed, even with no matching files, so
	    // AR_CANCEL means only that listing rootDir failed every time.
	    if (operationResult) {
	        return new ActionResult(ActionResultState.AR_OK, "Структура приложения приведена в ожидаемое состояние");
	    } else {
	        return new ActionResult(ActionResultState.AR_CANCEL, "Изменение структуры приложения не требуется");
	    }

	}
	
	/**
	 * Перемещает файлы из каталога sourceDir, подходящие под фильтр filter, в каталог targetDir. 
	 * 
	 * @param sourceDir - исходный каталог
	 * @param targetDir - целевой каталог
	 * @param filter - фильтр по которому будут перемещены файлы
	 * @param log - {@link TraceLog}
	 * 
	 * @return - false, если содержимое исходного каталога получить не удалось, иначе true
	 * 
	 * @throws IOException
	 */
	private boolean moveFiles(File sourceDir, File targetDir, FileFilter filter, TraceLog log) throws IOException {
	    File[] files = sourceDir.listFiles(filter);
	    if (files == null) {
	        return false;
	    }
	    // The directory is created even when no file matched; a mkdirs failure aborts the whole
	    // action with an unchecked exception.
	    if (!targetDir.exists()) {
	        if (!targetDir.mkdirs()) {
	            throw new RuntimeException("Невозможно создать директорию: " + targetDir.getName());
	        }
	    }
	    Path rootPath = sourceDir.toPath();
	    Path fileToSource;
	    Path targetPath;
        
	    for (File f : files) {
	        fileToSource = f.toPath();
	        targetPath = new File(targetDir, f.getName()).toPath();
	        // REPLACE_EXISTING overwrites a file of the same name left in the target by an earlier
	        // run, so rerunning does not fail.
	        Files.move(fileToSource, targetPath, StandardCopyOption.REPLACE_EXISTING);
	        // Paths are logged relative to the source dir, e.g. jdial.dll to
	        // lib/native/jdial/jdial.dll.
	        log.write("Перенос файла " + rootPath.relativize(fileToSource) + " в " + rootPath.relativize(targetPath));
	    }
	    
	    return true;
	}
	
}
