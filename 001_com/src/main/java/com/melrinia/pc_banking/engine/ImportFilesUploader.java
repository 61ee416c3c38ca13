/*
 * Copies the files named in a request from a source folder into the import directory and registers
 * an import flow in the session. Each file goes to its own temp file. The request string is split
 * on ";" into a header JSON part and a files-info part. Both parts are checked in order: the
 * header length and format, then the file count, then each path, then the total size. Only after
 * all of these checks does any copying start. A session can hold only one flow, so a new upload is
 * rejected until the existing flow attribute is removed.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.imp.core.objects.ImportFlow;
import com.melrinia.imp.core.objects.ImportFormat;
import com.melrinia.imp.core.utils.ImportUtils;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Загрузка файлов импорта: файлы из указанной папки копируются во временную папку импорта,
 * после чего в сессии создаётся новый процесс импорта.
 */
public class ImportFilesUploader implements RequestHandler {

	/**
	 * 100 мб по умолчанию
	 */
	static final long DEFAULT_MAX_FILE_SIZE = 100 * 1024 * 1024L;
	/**
	 * Checked before any file name or size check, so a list of 501 entries is refused without
	 * touching the disk.
	 */
	private static final int MAX_FILES_COUNT = 500;
	/**
	 * Limit in characters on the raw header part, applied before it is logged or parsed.
	 */
	private static final int MAX_HEADER_LENGTH = 1000;
	private static final String IMPORT_FORMAT_KEY = "IMPORT-FORMAT";

	@Override
	@SuppressWarnings("unchecked")
	public Response invoke(Request request) throws SinkerException {
		String methodName = "ImportFilesUploader";
		Handler.writeLog("Загрузка файлов импорта. Начало.");
		// The same attribute is set once this upload succeeds, so a second call in the same
		// session fails here until that flow is cleared.
		if (Handler.getSessionAttribute(OfflineUtils.IMPORT_FLOW_KEY) != null) {
			throw new SinkerException(4, "Загрузка файлов импорта. Текущий процесс импорта не завершен. ["
					+ "идентификатор_существующего_процесса" + "=" + ((ImportFlow)Handler.getSessionAttribute(OfflineUtils.IMPORT_FLOW_KEY)).getSessionId() + "].");
		}
		// Part 0 holds the headers and part 1 the files info. Data without a ";" makes the index
		// at part 1 throw, and the generic catch below turns that into the internal-error
		// exception.
		String[] executeParam = ((String)request.data).split(";");
		try {
			String importFormat;
			Map<String, String> headerMap = parseHeaders(executeParam[0]);
			// An empty string is treated the same as a missing key.
			if ((importFormat = headerMap.get(IMPORT_FORMAT_KEY)) == null || StringUtils.isEmpty(importFormat)) {
				throw new SinkerException(4, "Отсутствует обязательный параметр: " + IMPORT_FORMAT_KEY);
			}

			FilesInfo filesInfo = parseFilesInfo(executeParam[1]);
			if (filesInfo.fileNames.size() > MAX_FILES_COUNT) {
				throw new SinkerException(4, "Превышено максимальное количество файлов. Допустимое количество: " + MAX_FILES_COUNT);
			}
			for (String fileName : filesInfo.fileNames) {
				// Every name must pass before any size check or copy, so one bad entry rejects the
				// whole request.
				if (!isInsideFolder(fileName)) {
					throw new SinkerException(4, "Недопустимое имя файла импорта: " + fileName);
				}
			}
			// The limit applies to the sum of all files, not to each file.
			validateEntriesSize(filesInfo.path, filesInfo.fileNames, DEFAULT_MAX_FILE_SIZE,
					"Превышен максимальный размер загружаемых файлов. Допустимый размер: {0}");

			Map<String, String> fileNamesMap = new LinkedHashMap<>();
			Map<String, String> attachmentNamesMap = new HashMap<>();
			Path dataDir = ImportUtils.getImportPath();
			try {
				for (String fileName : filesInfo.fileNames) {
					// Each source file gets a fresh uniquely named temp file in the import
					// directory, so equal names from different subfolders cannot collide.
					File tmpFile = File.createTempFile("import", null, dataDir.toFile());
					File srcFile = new File(filesInfo.path, fileName);
					Files.copy(srcFile.toPath(), tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					// Names with a "/" are treated as attachments. All others are main import
					// files, kept in a LinkedHashMap so they stay in request order.
					if (fileName.contains("/")) {
						attachmentNamesMap.put(fileName, tmpFile.getName());
					} else {
						fileNamesMap.put(fileName, tmpFile.getName());
					}
				}
			} catch (Exception e) {
				Handler.writeLog("Ошибка при загрузке файлов импорта", e);
				// The import directory is cleaned on any copy failure, so temp files from earlier
				// iterations are not left behind.
				ImportUtils.deleteTempFolder(dataDir.toFile());
				throw new SinkerException(4, methodName + "-INTERNAL_ERROR");
			}
			// An upload made only of attachments, with no top-level file, is rejected and its
			// copies are deleted.
			if (fileNamesMap.isEmpty()) {
				Handler.writeLog("Отсутсвуют файлы импорта в папке для обмена");
				ImportUtils.deleteTempFolder(dataDir.toFile());
				throw new SinkerException(4, "Отсутсвуют файлы импорта в папке для обмена.");
			}

			long importProcessId = Handler.getNextProcessId();
			ImportFlow flowObject = new ImportFlow(importProcessId, dataDir.toString());
			flowObject.setImportFormat(ImportFormat.getByString(importFormat));
			flowObject.setFileNamesMap(fileNamesMap);
			flowObject.setAttachmentNamesMap(attachmentNamesMap);
			// Storing the flow is the last step, so any failure above leaves the session free for
			// a new attempt.
			Handler.setSessionAttribute(OfflineUtils.IMPORT_FLOW_KEY, flowObject);
			Handler.writeLog("Загрузка файлов импорта. [" + "идентификатор_процесса_импорта" + "={" + importProcessId + "}].");
			Handler.writeLog("Загрузка файлов импорта. Конец.");
			return new Response(request.uid, null, "object");
		} catch (SinkerException e) {
			throw e;
		} catch (Exception e) {
			Handler.writeLog("Ошибка при чтении заголовков", e);
			throw new SinkerException(4, "Внутренняя ошибка загрузки файлов импорта");
		}
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	/**
	 * Проверка суммарного размера файлов на ограничения размера
	 *
	 * @param path path of files
	 * @param fileNames file names
	 * @param sizeLimit max total size of the files
	 * @param messagePattern error message
	 * @throws SinkerException if the size of the files exceeds the allowable limit
	 */
	static void validateEntriesSize(String path, List<String> fileNames, long sizeLimit, String messagePattern) throws SinkerException {
		// Keeps a running total and throws as soon as it passes the limit. For example, with
		// 104857600 bytes allowed, files of 60 MB and 50 MB fail on the second file. File.length
		// gives 0 for a missing file. The pattern's {0} receives the raw byte count.
		long fullSize = 0;
		for (String fileName : fileNames) {
			File file = new File(path, fileName);
			fullSize += file.length();
			if (fullSize > sizeLimit) {
				throw new SinkerException(4,
						MessageFormat.format(messagePattern, String.valueOf(sizeLimit)));
			}
		}
	}

	private static boolean isInsideFolder(String fileName) {
		if (fileName == null || fileName.isEmpty()) {
			return false;
		}
		// Accepts only relative paths whose normalized form stays under the base folder. For
		// example, "a/../b" becomes "b" and passes, "../x" fails, and "a/.." normalizes to an
		// empty path and fails. The check compares path elements, so a name such as "..data" is
		// allowed.
		Path relative = Paths.get(fileName);
		if (relative.isAbsolute() || relative.getRoot() != null) {
			return false;
		}
		Path normalized = relative.normalize();
		return !normalized.toString().isEmpty() && !normalized.startsWith("..");
	}

	static FilesInfo parseFilesInfo(String str) throws SinkerException {
		try {
			return OfflineUtils.parseObject(str, FilesInfo.class);
		} catch (IOException e) {
			throw new SinkerException(4, "Ошибка при загрузку файлов импорта", e);
		}
	}

	/**
	 * Rejects an oversized header before logging it, so the log never receives more than the
	 * limit.
	 */
	private Map<String, String> parseHeaders(String str) throws SinkerException {
		try {
			if (str.length() > MAX_HEADER_LENGTH) {
				Handler.writeLog("Превышен максимальный размер заголовка");
				throw new SinkerException(4, "Внутренняя ошибка загрузки файлов импорта");
			}
			Handler.writeLog(str);
			return OfflineUtils.parseObject(str, Map.class);
		} catch (IOException e) {
			throw new SinkerException(4, "Ошибка при загрузку файлов импорта", e);
		}
	}

	/**
	 * Holds the source folder and the names relative to it, filled in by parseFilesInfo.
	 */
	public static class FilesInfo {
		String path;
		List<String> fileNames;
	}
}
