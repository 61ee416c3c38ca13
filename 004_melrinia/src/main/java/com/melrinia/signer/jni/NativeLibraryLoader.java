/*
 * Unpacks bundled native libraries from the classpath into a fresh temporary directory and loads
 * the main one. loadLibrary picks the platform folder, sweeps old directories left by earlier
 * runs, copies the main library and its dependencies side by side, calls System.load, and returns
 * the directory so Signer can pass its path to native code.
 */
package com.melrinia.signer.jni;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Objects;

public class NativeLibraryLoader {
    /**
     * The sweep skips temp directories last modified within this ten-minute window.
     */
    private static final long maxAgeMillis = Duration.ofMinutes(10).toMillis();

    private NativeLibraryLoader() {
    }

    public static File loadLibrary(
            String mainLibName,
            String... dependencies
    ) throws IOException {
        // For example os.arch "amd64" and os.name "Windows 10" give "amd64-Windows10", which
        // platformFolder maps to "windows-x86_64".
        String platformDirName = platformFolder(System.getProperty("os.arch") + "-"
                + System.getProperty("os.name").replaceAll(" ", ""));

        // The "$tmp$" suffix marks directories made by this loader, so the sweep can find them by
        // name.
        String prefix = mainLibName + "$tmp$";
        String fileName = System.mapLibraryName(mainLibName);
        deleteStaleTempDirs(prefix, fileName);
        File tmpDir = Files.createTempDirectory(prefix).toFile();

        File target = extractResource(platformDirName, tmpDir, fileName);
        if (target != null) {
            for (String dependency : dependencies) {
                String fileNameDep = System.mapLibraryName(dependency);
                // A dependency missing from the classpath is skipped without error; only a missing
                // main library is fatal.
                extractResource(platformDirName, tmpDir, fileNameDep);
            }
            tmpDir.deleteOnExit();
            // Загрузка
            System.load(target.getAbsolutePath());
        } else {
            throw new UnsatisfiedLinkError("Library \"" + fileName + "\" is not available in classpath");
        }

        return tmpDir;
    }

    private static String platformFolder(String osArchAndName) {
        if (osArchAndName.startsWith("amd64-Windows")) {
            return "windows-x86_64";
        } else if (osArchAndName.startsWith("x86-Windows")) {
            return "windows-x86";
        } else if (osArchAndName.startsWith("amd64-Linux")) {
            return "linux";
        } else if (osArchAndName.startsWith("x86_64-MacOSX")) {
            return "macosx";
        }

        throw new UnsatisfiedLinkError("Unhandled architecture or OS: " + osArchAndName);
    }

    private static void deleteStaleTempDirs(String prefix, String fileName) {
        // On Windows a loaded .dll cannot be deleted, so a successful delete of the main library
        // shows it is no longer loaded, and only then are the other files in that directory
        // removed.
        boolean isDll = fileName.toLowerCase().endsWith(".dll");

        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        File[] files = tmpDir.listFiles(
                file -> file.isDirectory() && file.getName().startsWith(prefix));

        if (files != null) {
            for (File staleDir : files) {
                long age = System.currentTimeMillis() - staleDir.lastModified();
                if (age > maxAgeMillis) {
                    // Удаляем то, что удаётся удалить
                    if (isDll && new File(staleDir, fileName).delete()) {
                        Arrays.stream(Objects.requireNonNull(staleDir.listFiles())).forEach(File::delete);
                    }
                    // File.delete removes a directory only when it is empty, so on systems without
                    // .dll files this step clears only stale directories that are already empty.
                    staleDir.delete();
                }
            }
        }
    }

    private static File extractResource(String platformDirName, File tmpDir, String fileName) throws IOException {
        // On Linux this is "/lib/linux/libMELRINIASignerJni.so"; the leading slash makes the
        // lookup start at the classpath root.
        String resourceName = "/lib/" + platformDirName + "/" + fileName;
        InputStream inputStream = Signer.class.getResourceAsStream(resourceName);
        if (inputStream != null) {
            Path target = Files.createFile(new File(tmpDir, fileName).toPath());
            Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
            File targetFile = target.toFile();
            targetFile.deleteOnExit();
            return targetFile;
        } else {
            return null;
        }
    }

}
