package com.melrinia.jni;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the class the native-library build plugin generates (not in this build): finds a
 * native library bundled on the class path as lib/&lt;os.arch&gt;-&lt;os.name&gt;/jni/&lt;mapped name&gt;,
 * copies it to a temporary file or loads it; a library not bundled falls back to
 * java.library.path (loadLibrary) or gives null (getLibraryCopy), as the callers expect.
 */
public final class NarSystem {

    private NarSystem() {
    }

    private static String resourcePath(String library) {
        String os = System.getProperty("os.name").replace(" ", "");
        return "lib/" + System.getProperty("os.arch") + "-" + os + "/jni/" + System.mapLibraryName(library);
    }

    /**
     * A temporary copy (deleted on exit) of the library bundled beside the class, or null when none
     * is bundled.
     */
    public static File getLibraryCopy(Class<?> owner, String library) throws IOException {
        try (InputStream in = owner.getClassLoader() == null ? null
                : owner.getClassLoader().getResourceAsStream(resourcePath(library))) {
            if (in == null) {
                return null;
            }
            File copy = File.createTempFile(library, System.mapLibraryName(""));
            copy.deleteOnExit();
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return copy;
        }
    }

    public static void loadLibrary(Class<?> owner, String library) {
        File copy;
        try {
            copy = getLibraryCopy(owner, library);
        } catch (IOException e) {
            copy = null;
        }
        if (copy != null) {
            System.load(copy.getAbsolutePath());
        } else {
            System.loadLibrary(library);
        }
    }
}
