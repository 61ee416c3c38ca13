/*
 * Merges three files by running an external jdiff program with the -b option on their absolute
 * paths, then waits for it to exit.
 */
package com.melrinia.util;

import java.io.File;
import java.io.IOException;

/**
 * Локальный вызов внешней программы jdiff (jojodiff) для трёх файлов
 */
public class JojoDiffer implements Copier {

private String pathPrefix = "";

public void setPathPrefix(String prefix) {
    pathPrefix = prefix;
}

public String getPathPrefix() {
    return pathPrefix;
}

@Override
public void mergeFiles(File base, File my, File their) throws IOException {
    // The prefix is prepended as-is, so a directory prefix needs its trailing separator; an empty
    // prefix leaves lookup of jdiff to the system path.
    String progName = getPathPrefix()+"jdiff";
    String mergeOpt = "-b";
    String[] opts = { progName, mergeOpt, base.getAbsolutePath(), my.getAbsolutePath(), their.getAbsolutePath() };

    try {
        Process p = Runtime.getRuntime().exec(opts);
        int status = p.waitFor();
        // Exit status 0 or 1 counts as success; anything higher becomes an IOException.
        if (status > 1) {
            throw new IOException( "jojodiff: error " + status );
        }
    }
    catch (InterruptedException e) {
        throw new IOException( "jojodiff: interrupted" );
    }
} 

}
