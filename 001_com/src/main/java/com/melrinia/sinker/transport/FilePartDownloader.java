/*
 * Resumes a partly downloaded server file and joins its pieces into one file. download takes the
 * list of parts already on disk. Its first element supplies the server file id, and the method
 * keeps asking for the next piece from the offset equal to the sum of all read counts. Each
 * received part is recorded through the DAO and added to the list. Once a part reports all its
 * server bytes read, makeFile joins every part's file, in list order, into fileName in the first
 * part's directory. removeFileFromServer tells the server, on a background thread, that the
 * resource is no longer needed.
 */
package com.melrinia.sinker.transport;

import serial.CountersException;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.update.DownloadFilePart;
import com.melrinia.sinker.util.StatisticUtils;
import com.melrinia.util.log.TraceLog;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * Загрузчик части файла. Если удалось загрузить всю часть файла, будет собран исходный файл.
 */
public class FilePartDownloader {

  /**
   * имя собираемого из частей файла
   */
  private final String fileName;
  /**
   * Number of requests download may make; -1, set by the one-argument constructor, means no limit,
   * and 0 means no request is made.
   */
  private final int attemptCount;

  public FilePartDownloader(String fileName) {
    this(fileName, -1);
  }

  public FilePartDownloader(String fileName, int attemptCount) {
    this.fileName = fileName;
    this.attemptCount = attemptCount;
  }

  /**
   * Дозагрузка недостающих частей файла с сервера. Когда файл загружен полностью, из частей собирается итоговый файл.
   *
   * @return собранный файл
   */
  public File download(List<FilePart> parts, TraceLog log, IJeevesDao dao) throws IOException, SinkerException, CountersException,
      UpdateFileNotFoundException {
    // The list must not be empty; its first part supplies the file id, the target directory and
    // the counts checked for an already complete file.
    FilePart filePart = parts.get(0);
    //проверка на то, что файл скачан полностью
    if (filePart.getServerByteCount() == filePart.getReadedByteCount()) {
      log.write("Файл успешно загружен");
      return makeFile(filePart.getFile().getParentFile(), parts);
    }

    // With attemptCount -1 the loop runs until the file completes or an exception ends it;
    // otherwise it makes at most attemptCount requests and then falls through to the exception
    // below.
    for (int i = 0; i < attemptCount || attemptCount == -1; i++) {
      StatisticUtils.addDisconnect();
      ServerRequest req = makeNextPartRequest(parts);
      //посылаем запрос на следующую часть
      ServerResponse resp = TransportSystem.doRequest(req);
      final String notFoundErrorCode = resp.props.getProperty("FILE_NOT_FOUND");
      if (notFoundErrorCode != null) {
        throw new UpdateFileNotFoundException(notFoundErrorCode);
      }
      // This is the count still missing: with a first part reporting 400 server bytes and parts
      // that read 100 and 50, the offset is 150 and the log shows 250.
      int loadedByteCount = filePart.getServerByteCount() - getOffset(parts);
      log.write("Дозакачка файла. Попытка N" + (i + 1) + ". Осталось скачать " + loadedByteCount + " байт");
      if (resp.data instanceof FilePart) {
        FilePart part = (FilePart) resp.data;
        saveUpdateDownloadInfo(part, dao);
        // Adding the part moves the next request's offset past it and puts it into the assembled
        // file.
        parts.add(part);
        log.write("Дозакачка файла. Попытка N" + (i + 1) + ". Загружено " + part.getReadedByteCount() + " байт");
        // A part with no bytes would ask for the same offset again, so an empty answer ends the
        // download.
        if (part.getReadedByteCount() == 0) {
          throw new IllegalStateException("Невозможно получить обновление от СП");
        }
        //проверка на то, что файл скачан полностью
        if (part.getServerByteCount() == part.getReadedByteCount()) {
          log.write("Файл успешно загружен");
          return makeFile(filePart.getFile().getParentFile(), parts);
        }
      } else {
        throw new IllegalStateException("Ожидается информация о загружаемом файле, а получен объект: " + resp.data);
      }

    }

    throw new IllegalStateException("Количсество попыток скачивания обновления достигло допустимо-возможного значения");
  }

  public void removeFileFromServer(FilePart partInfo, TraceLog partLog) {
    partLog.write("Отправка запроса на сервер: ресурс '" +
        partInfo.getServerFileId() + "' больше не требуется"
    );
    Properties prop = new Properties();
    // An offset of -1 in place of a byte position makes this a release request for the file id.
    prop.put("FILE_OFFSET", "-1");
    prop.put("FILE_ID", partInfo.getServerFileId());
    ServerRequest req = new ServerRequest("FILE_PART", prop);

    // A daemon thread sends the request, so the caller does not wait, a failure is only logged,
    // and JVM exit is not held up.
    Thread thread = new Thread(() -> {
      try {
        TransportSystem.doRequest(req);
      } catch (SinkerException e) {
        Handler.writeLog(e);
      }
    });

    thread.setDaemon(true);

    thread.start();
  }

  public void saveUpdateDownloadInfo(FilePart part, IJeevesDao dao) throws CountersException {
    DownloadFilePart row = new DownloadFilePart();
    row.filePath = part.getFile().getAbsolutePath();
    row.fileId = part.getServerFileId();
    row.fileLength = part.getReadedByteCount();
    row.serverByteCount = part.getServerByteCount();
    dao.insertOrm(row);
  }

  private ServerRequest makeNextPartRequest(List<FilePart> part) throws CountersException {
    //готовим следующий запрос для получения следующей части
    Properties prop = new Properties();
    // с какого байта запрашивать нужно часть файла
    prop.put("FILE_OFFSET", String.valueOf(getOffset(part)));
    //идентификатор запрашиваемого файла
    prop.put("FILE_ID", part.get(0).getServerFileId());
    return new ServerRequest("FILE_PART", prop);
  }

  private File makeFile(File parentFile, List<FilePart> parts) throws IOException {
    File file = new File(parentFile, fileName);
    if (file.isFile()) {
      // An earlier result is removed first; the parts are then written in download order, so each
      // lands at its own offset.
      file.delete();
    }
    try (FilePartStream out = new FilePartStream(file)) {
      for (FilePart part : parts) {
        out.append(part.getFile());
      }
    }
    return file;
  }

  private int getOffset(List<FilePart> parts) {
    return parts.stream().mapToInt(FilePart::getReadedByteCount).sum();
  }
}
