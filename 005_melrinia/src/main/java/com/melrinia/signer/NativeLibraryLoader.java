/*
 * Copies bundled native libraries for the running platform from the classpath into a new temporary
 * directory and loads the main one. loadLibrary first removes stale directories left by earlier
 * runs. It then maps the platform to a resource folder, extracts the main library and the extra
 * ones beside it, and returns the directory so native code can be pointed at it.
 */
package com.melrinia.signer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Objects;

class NativeLibraryLoader {
    private static final long TEMP_DIR_MAX_AGE_MS = Duration.ofMinutes(10).toMillis();

    private NativeLibraryLoader() {
    }

    static File loadLibrary(String libName, String... libs) throws IOException {
        // Spaces are stripped from the OS name, so amd64 on "Windows 10" gives "amd64-Windows10",
        // which platformFolder maps to windows-x86_64.
        String platform = platformFolder(System.getProperty("os.arch") + "-" + System.getProperty("os.name").replaceAll(" ", ""));
        String tempDirName = libName + "$tmp$";
        // The platform file name; on Windows it ends in .dll, which the cleanup uses to detect
        // Windows.
        String fileName = System.mapLibraryName(libName);

        cleanupStaleTempDirs(tempDirName, fileName);

        File tempDir = Files.createTempDirectory(tempDirName).toFile();
        File src = extractLibrary(platform, tempDir, fileName);
        if (src == null) {
            throw new UnsatisfiedLinkError("Library \"" + fileName + "\" is not available in classpath");
        }
        // Companion libraries are only copied, not loaded. A missing one is skipped without error,
        // because the null result is ignored.
        for (String lib : libs) {
            extractLibrary(platform, tempDir, System.mapLibraryName(lib));
        }
        tempDir.deleteOnExit();
        System.load(src.getAbsolutePath());
        return tempDir;
    }

    private static String platformFolder(String platform) {
        if (platform.startsWith("amd64-Windows"))
            return "windows-x86_64";
        if (platform.startsWith("x86-Windows"))
            return "windows-x86";
        if (platform.startsWith("amd64-Linux"))
            return "linux";
        if (platform.startsWith("x86_64-MacOSX"))
            return "macosx";

        throw new UnsatisfiedLinkError("Unhandled architecture or OS: " + platform);
    }

    private static void cleanupStaleTempDirs(String tempDirName, String fileName) {
        boolean win = fileName.toLowerCase().endsWith(".dll");
        File[] files = new File(System.getProperty("java.io.tmpdir"))
                .listFiles(file -> file.isDirectory() && file.getName().startsWith(tempDirName));
        if (files != null) {
            for (File cachedLib : files) {
                // Only directories last modified more than ten minutes ago are touched.
                if (System.currentTimeMillis() - cachedLib.lastModified() > TEMP_DIR_MAX_AGE_MS) {
                    if (win) {
                        // Windows will not delete a library that a running process still holds, so
                        // the rest of the directory is cleared only once the main file is gone.
                        if (new File(cachedLib, fileName).delete()) {
                            Arrays.stream(Objects.requireNonNull(cachedLib.listFiles())).forEach(File::delete);
                        }
                    }
                    // Deleting a directory succeeds only when it is empty.
                    cachedLib.delete();
                }
            }
        }
    }

    private static File extractLibrary(String lib, File tempDir, String fileName) throws IOException {
        String nativeLibrary = "/lib/" + lib + "/" + fileName;
        InputStream libIn = Signer.class.getResourceAsStream(nativeLibrary);
        if (libIn != null) {
            // createFile fails if the file exists, but the target directory was just created, so
            // each name is new.
            Path dst = Files.createFile(new File(tempDir, fileName).toPath());
            Files.copy(libIn, dst, StandardCopyOption.REPLACE_EXISTING);
            File src = dst.toFile();
            src.deleteOnExit();
            return src;
        }
        return null;
    }
}
