package com.melrinia.patch.transform;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Utility class for creating a JojoDiff patch between two files.
 * The source file is specified by the first argument, the target file
 * is specified by the second argument and the patch file is specified
 * by the third argument.
 */
public class FileJojoDiff implements FileTransform
{
    private final static String JDIFF_COMMAND = "jdiff";

    /**
     * Constructs patch file 'third argument'
     * from 'base file' to 'new files'
     *
     * @param base    base file
     * @param input   new file patch against
     * @param output  patch file
     */
    public void applyTo(File base, File input, File output) throws IOException
    {
        /* invoke jojodiff by command */
        String[] cmd = new String[5];

        cmd[0] = JDIFF_COMMAND;
        cmd[1] = "-b";
        cmd[2] = base.getAbsolutePath();
        cmd[3] = input.getAbsolutePath();
        cmd[4] = output.getAbsolutePath();

        try
        {
            // Requires a jdiff executable on the process search path; base, input and output are
            // passed as absolute paths.
            Process process = Runtime.getRuntime().exec(cmd);

            /* exit codes 0 and 1 are not treated as errors */
            int result;
            // waitFor blocks until jdiff ends; exit codes 0 and 1 count as success, anything above
            // 1 raises an IOException.
            if ((result = process.waitFor()) > 1)
            {
                throw new IOException("jojodiff: error " + result);
            }
        }
        catch(InterruptedException ex)
        {
            // The interrupt is reported as an IOException so callers only handle one exception
            // type.
            throw new IOException("jojodiff: interrupted");
        }
    } // applyTo

    /**
     * Whether platform is UNIX
     */
    private static boolean isUnix()
    {
        // Unix means ':' path separator, not OpenVMS, and not Mac unless the OS name ends in 'x'.
        String os = System.getProperty("os.name").toLowerCase(Locale.US);

        if (System.getProperty("path.separator").equals(":") &&
            os.indexOf("openvms") == -1 &&
            (os.indexOf("mac") == -1  ||  os.endsWith("x")))
        {
            return true;
        }
        return false;
    } // isUnix
} // FileJojoDiff
