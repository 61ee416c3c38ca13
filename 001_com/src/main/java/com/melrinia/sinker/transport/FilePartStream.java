/*
 * Joins whole files into one output file. The output's directories are created and the file is
 * opened, truncating any old content, only on the first append. After close, another append
 * reopens the file and truncates it again.
 */
package com.melrinia.sinker.transport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

class FilePartStream implements AutoCloseable {

  private File outFile;
  private FileOutputStream stream;

  FilePartStream(File outFile) {
    this.outFile = outFile;
  }

  void append(File file) throws IOException {
    open();
    Files.copy(file.toPath(), stream);
  }

  private void open() throws IOException {
    if (stream == null) {
      outFile.getParentFile().mkdirs();
      stream = new FileOutputStream(outFile);
    }
  }

  @Override
  public void close() throws IOException {
    if (stream != null) {
      stream.close();
    }
    stream = null;
  }
}
