/*
 * Replaces the launcher jar and the client executable in the working directory with new copies,
 * but only after holding the single-instance lock.
 */
package com.melrinia.sinker;

import com.melrinia.util.SingleInstanceLock;

import java.io.File;

public class Update {
	
	public static void main(String args[]) {
		applyUpdate();
	}

	private static void replaceFile(String fName, String fNewName1, String fNewName2) {
		System.out.println("\nUpdate " + fName);

		final String fileNames[] = { fNewName1, fNewName2 };

		// Candidates are tried in order and only the first that exists replaces fName; for
		// example, a .jar.new file wins over a .ja_ file.
		for (int i = 0; i < fileNames.length; i++) {
			File newFile = new File(fileNames[i]);

			if (newFile.exists()) {
				File file = new File(fName);

				// A failed delete is only printed, and the rename is still attempted.
				if (!file.delete())
					System.out.println("Failed to delete file '" + file.getName() + "'.");

				if (!newFile.renameTo(file))
					System.out.println("Failed to rename file '" + newFile.getName()
							+ "' to '" + file.getName() + "'.");

				break;
			}
		}
	}
	
	private static void applyUpdate() {
		System.out.println("Trying obtain lock...");
		
		// Пытаемся получить lock
		for (int i = 0; i < 5; i++) {
			// Up to five attempts are made back to back, with no wait between them.
			if (SingleInstanceLock.acquire())
				break;
		}

		// Without the lock no file is touched.
		if (!SingleInstanceLock.isHeld())
			return;
		
		System.out.println("ok");

		final String cd = System.getProperty("user.dir") + File.separator;

		// Обновляем launcher.jar
		{
			String lName = cd + "launcher";
			replaceFile(lName + ".jar", lName + ".jar.new", lName + ".ja_");
		}

		// Обновляем iBank2UA PC.exe
		{
			String iBankName = cd + "iBank2UA PC";
			replaceFile(iBankName + ".exe", iBankName + ".exe.new", iBankName + ".ex_");
		}
	}
}
