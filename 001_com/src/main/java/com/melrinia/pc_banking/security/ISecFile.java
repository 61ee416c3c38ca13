/*
 * Resolves a webapp file to its protected counterpart inside an AppStore, either as a file or as a
 * content stream.
 */
package com.melrinia.pc_banking.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Интерфейс работы с защищенными файлами
 *
 */
public interface ISecFile {

    InputStream getStream(final File file, final AppStore appStore) throws IOException;

    File getFile(final File file, final AppStore appStore) throws IOException;

}
