/*
 * Resolves a webapp file to a protected resource under the application's resources folder. The
 * resource's name is a salted SHA-256 of the file's path relative to the webapp folder. The
 * resource's content is read through zlib inflation.
 */
package com.melrinia.pc_banking.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.zip.InflaterInputStream;

class WebAppSecFile implements ISecFile {

    @Override
    public InputStream getStream(final File file, final AppStore appStore) throws IOException {
        final File f = getFile(file, appStore);
        // A missing stored file yields an empty stream instead of an exception, as
        // AppStore.getAppFileStream does.
        if (!f.isFile()) {
            return new ByteArrayInputStream(new byte[0]);
        }
        return new InflaterInputStream(new FileInputStream(f));
    }

    @Override
    public File getFile(final File file, final AppStore appStore) throws IOException {
        final String newFileName;
        try {
            newFileName = getNewFileName(file, appStore);
        } catch (final Exception e) {
            throw new IOException("Can't resolve file name", e);
        }
        return appStore.getResourceFile(newFileName);
    }

    private String getNewFileName(final File file, final AppStore appStore) throws Exception {
        final File webAppFolder = appStore.getWebAppFolder();
        Path path = webAppFolder.toPath().relativize(file.toPath());
        // Separators are forced to '/' so that the same relative path hashes identically on
        // Windows and Unix.
        String resourceName = path.toString().replace('\\', '/');

        final MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.reset();
        md.update("VENDOR".getBytes("UTF8"));
        md.update(resourceName.getBytes("UTF8"));
        final byte[] resHash = md.digest("1999".getBytes("UTF8"));

        // Signum 1 reads the digest as unsigned, so the name is a non-negative decimal string with
        // no leading zeros.
        return new BigInteger(1, resHash).toString();
    }

}
