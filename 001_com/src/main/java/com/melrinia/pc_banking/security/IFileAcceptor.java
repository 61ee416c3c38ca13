package com.melrinia.pc_banking.security;

import java.io.File;

/**
 * Интерфейс для проверки файла на валидность
 *
 */
@FunctionalInterface
public interface IFileAcceptor {

    /**
     * Called for both files and directories; returning false for a directory excludes its whole
     * subtree.
     */
    boolean accept(File file);
}
