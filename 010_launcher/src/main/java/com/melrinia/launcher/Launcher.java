package com.melrinia.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Main launcher class. Redirects standard streams to a log file, configures class loader to load internal jar
 * archives and launches client java.
 *
 */
public final class Launcher {

    private Launcher() {
    }

    /**
     * Launches iBank2 client. <br/>
     * <ul><li> configures class loader
     * <li> redirects stdout and stderr to the log/console.out
     * </ul>
     *
     * @param args command line arguments
     */
    public static void main(String[] args) {
        try {
            final String currentDir = System.getProperty("user.dir");
            File logCatalog = new File(currentDir + File.separator + "log");
            if (!logCatalog.exists()) {
                logCatalog.mkdir();
            }
            final PrintStream ps = new PrintStream(new FileOutputStream(logCatalog.getAbsolutePath() + File.separator + "console.out"));
            System.setOut(ps);
            System.setErr(ps);

            // Overrides start rather than run, so the hook thread's run does nothing and ps is
            // closed by start itself, on the thread running shutdown hooks.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void start() {
                    if (ps != null) {
                        ps.close();
                    }
                }
            });

            /* Start from bat ? */
            if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                // Skipped when launched by the exe or an app server, which set one of these
                // properties; only a plain Windows start with the .ini present re-launches through
                // the exe.
                if (System.getProperty("appServerRoot") == null && System.getProperty("file.exe") == null) {

                   if (new File(System.getProperty("user.dir") + File.separator + "iBank2UA PC.l4j.ini").exists()) {

                        ps.println("Starting from bat-file. Reenter using 'iBank2UA PC.exe'.");

                        try {
                            File exe = new File("iBank2UA PC.exe");
                            if (exe.exists() && exe.canExecute()) {
                                Runtime.getRuntime().exec(exe.getAbsolutePath());
                                // Exits without waiting for the started process; if the exe is
                                // missing or fails, startup continues in this JVM.
                                System.exit(0);
                            } else {
                                ps.println("'iBank2UA PC.exe' - does not exist or can not be executed.");
                            }
                        } catch (IOException e) {
                            ps.println("Error start process 'iBank2UA PC.exe'. Exception : " + e.getMessage());
                        }
                    }
                }
            }

            ArrayList<File> keystores = new ArrayList<File>();
            String classpath = System.getProperty("java.class.path");
            File dir = new File("./");
            // listFiles returns null if the directory can't be read, which throws here and ends up
            // in the generic catch.
            for (File f : dir.listFiles()) {
                if (!f.isDirectory()) {
                    if (f.getName().matches("(.*)keystore-(.*).jar") || f.getName().matches("(.*)virtual-(.*).jar")) {
                        // Bare file names resolve against the working directory, matching the "./"
                        // paths given to JarLib.
                        classpath = classpath + System.getProperty("path.separator") + f.getName();
                        keystores.add(f);
                    }
                }
            }
            classpath = classpath + System.getProperty("path.separator") + "sinker.jar";
            System.setProperty("java.class.path", classpath);
            // Prepare list of jar files
            File[] files = new File[2 + keystores.size()];
            // sinker.jar comes before firmware.jar and the keystores, so its entries take
            // precedence on name clashes.
            files[0] = new File("./sinker.jar");
            files[1] = new File("./firmware.jar");
            System.arraycopy(keystores.toArray(), 0, files, 2, keystores.size());

            // Create jar lib object
            JarLib jarLib = new JarLib(files);

            // Initialize custom class loader with that set of jar files
            Class clazz = Class.forName("com.melrinia.launcher.J2ClassLoader");
            Constructor constructor = clazz.getConstructor(jarLib.getClass());
            ClassLoader jClassLoader = (ClassLoader) constructor.newInstance(jarLib);
            // Set before Synchronizer and OfflineClient run so their context-loader lookups reach
            // the jar set.
            Thread.currentThread().setContextClassLoader(jClassLoader);

            // Call update stub
            clazz = jClassLoader.loadClass("com.melrinia.sinker.Synchronizer");
            Method updater = clazz.getMethod("update");
            // update must finish before the client starts; if it throws, the client is never
            // launched.
            updater.invoke(null);

            // Run offline client
            clazz = jClassLoader.loadClass("com.melrinia.harver.OfflineClient");
            Method mainMethod = clazz.getMethod("main", new String[]{}.getClass());
            mainMethod.invoke(null, (Object) new String[]{});

        } catch (InvocationTargetException e) {
            e.getTargetException().printStackTrace();
            e.printStackTrace();
            // The target exception is the error thrown by the invoked method;
            // print it since stderr was set up
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
