/*
 * Starts the application by sending standard output and error to log/console.out under the working
 * directory. On Windows it may hand off to a native executable and exit. Otherwise it builds a
 * JarLib from sinker.jar, firmware.jar and any keystore- or virtual- jars in the current
 * directory. A J2ClassLoader over those jars becomes the context class loader, and through it
 * Synchronizer.update runs, then OfflineClient.main, both as static methods called by reflection.
 * Every exception ends up printed into the log file.
 */
package com.melrinia.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) {
        try {
            String userDir = System.getProperty("user.dir");
            File logDir = new File(userDir + File.separator + "log");
            if (!logDir.exists()) {
                logDir.mkdir();
            }

            PrintStream logStream = new PrintStream(new FileOutputStream(logDir.getAbsolutePath() + File.separator + "console.out"));
            System.setOut(logStream);
            System.setErr(logStream);
            // start() is overridden, so the stream is closed directly when the hook is started
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void start() {
                    if (logStream != null) {
                        logStream.close();
                    }

                }
            });
            // The hand-off is skipped off Windows and whenever the appServerRoot system property
            // is set.
            if (System.getProperty("os.name").toLowerCase().contains("windows") && System.getProperty("appServerRoot") == null) {
                // No file.exe property plus the launcher .ini file in the working directory means
                // the start came from a batch file; the executable is started and this JVM exits,
                // while failure only logs and carries on here.
                if (System.getProperty("file.exe") == null && (new File(System.getProperty("user.dir") + File.separator + "iBank2UA PC.l4j.ini")).exists()) {
                    logStream.println("Starting from bat-file. Reenter using 'iBank2UA PC.exe'.");

                    try {
                        File exe = new File("iBank2UA PC.exe");
                        if (exe.exists() && exe.canExecute()) {
                            Runtime.getRuntime().exec(exe.getAbsolutePath());
                            System.exit(0);
                        } else {
                            logStream.println("'iBank2UA PC.exe' - does not exist or can not be executed.");
                        }
                    } catch (IOException ex) {
                        logStream.println("Error start process 'iBank2UA PC.exe'. Exception : " + ex.getMessage());
                    }
                }
            }

            ArrayList additionalSigners = new ArrayList();
            String classPath = System.getProperty("java.class.path");
            File exeDir = new File("./");

            // Matching is by name only, so keystore-a.jar and xvirtual-b.jar both qualify; each
            // match joins both the class path property and the loader's jar list.
            for (File f : exeDir.listFiles()) {
                if (!f.isDirectory() && (f.getName().matches("(.*)keystore-(.*).jar") || f.getName().matches("(.*)virtual-(.*).jar"))) {
                    classPath = classPath + System.getProperty("path.separator") + f.getName();
                    additionalSigners.add(f);
                }
            }

            System.setProperty("java.class.path", classPath + System.getProperty("path.separator") + "sinker.jar");
            // JarLib returns the first jar holding an entry, so sinker.jar wins over firmware.jar,
            // which wins over the extra jars in listing order; two matches give four slots.
            File[] signers = new File[2 + additionalSigners.size()];
            signers[0] = new File("./sinker.jar");
            signers[1] = new File("./firmware.jar");
            System.arraycopy(additionalSigners.toArray(), 0, signers, 2, additionalSigners.size());
            JarLib lib = new JarLib(signers);
            ClassLoader j2ClassLoader = (ClassLoader) Class.forName("com.melrinia.launcher.J2ClassLoader").getConstructor(new Class[]{lib.getClass()}).newInstance(new Object[]{lib});
            Thread.currentThread().setContextClassLoader(j2ClassLoader);
            // JarLib reopens each jar on every lookup, so classes loaded after update are read
            // from the jars as they are at that moment.
            Class clSynchronizer = j2ClassLoader.loadClass("com.melrinia.sinker.Synchronizer");
            Method m = clSynchronizer.getMethod("update");
            m.invoke((Object) null);
            Class clOfflineClient = j2ClassLoader.loadClass("com.melrinia.harver.OfflineClient");
            m = clOfflineClient.getMethod("main", new String[0].getClass());
            m.invoke((Object) null, new Object[]{new String[0]});
        } catch (InvocationTargetException ex) {
            ex.getTargetException().printStackTrace();
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
