/*
 * Runs the application. It first moves every ".new" file in the working directory over the file of
 * the same name without that suffix. It then loads classes from two jars through J2ClassLoader,
 * runs Synchronizer's static update, and finally OfflineClient's main with no arguments. Launch
 * errors are printed, but a failed move escapes main as a RuntimeException before anything loads.
 */
package com.melrinia.launcher;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.Vector;

public class Launcher {

    private static final String NEW_EXT = ".new";

    public static void main(String[] args)
    {
        // Runs before the jars are read, so a pending firmware.jar.new is already in place as
        // firmware.jar.
        tryToUpdate();
		try
		{
			// jar файлы, из которых загружаются классы
			final Vector<File> files = new Vector<File>();
			files.addElement(new File("./firmware.jar"));
			files.addElement(new File("./sinker-swing.jar")); // архив для OfflineClient

			// загрузчик классов
			J2ClassLoader cl = new J2ClassLoader(new JarLib(files));
			Class clazz = cl.loadClass("com.melrinia.sinker.Synchronizer");

			// Обновляем
			Method method = clazz.getMethod("update");
			// The receiver is null because update is called as a static method.
			method.invoke(null);

			clazz = cl.loadClass("com.melrinia.harver.OfflineClient");
			method = clazz.getMethod("main", String[].class);
			// The cast makes the empty array the single String[] argument instead of it being
			// spread as varargs.
			method.invoke(null, (Object)new String[0]);
		}
		catch (InvocationTargetException e)
		{
			// Prints the exception thrown inside the invoked method, which invoke wraps.
			e.getTargetException().printStackTrace();
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    private static void tryToUpdate() {
        final int extLength = NEW_EXT.length();
        File homeDir = new File(".");
        String[] updatedFileNames = homeDir.list();
        for(String updatedFileName : updatedFileNames){                 
            // The suffix test ignores case, and the substring always drops its four characters, so
            // "firmware.jar.NEW" becomes "firmware.jar".
            if(updatedFileName.toLowerCase().endsWith(NEW_EXT)){
                final File newFile = new File(homeDir, updatedFileName);
                final File oldFile = new File(homeDir, updatedFileName.substring(0, updatedFileName.length()-extLength));
                try {
                    Files.move(newFile.toPath(), oldFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e){
                    throw new RuntimeException(MessageFormat.format(
                            "Не удалось обновить файл {0}. Ошибка при удалении старой версии файла.",
                            oldFile.getName()
                    ), e);
                }
            }
        }
    }
}
