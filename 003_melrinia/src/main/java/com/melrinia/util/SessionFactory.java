/*
 * A process-wide singleton that hands out one AttachmentStore per session ID. Stores live in
 * attachments/<session> under the working directory and are cached by session.
 * removeStaleAttachments walks that directory: for each session whose local .odb database exists,
 * it opens the store to run recovery, then stops it; for any other session it deletes the
 * directory.
 */
package com.melrinia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class SessionFactory {
	private static final SessionFactory INSTANCE = new SessionFactory();
	private static final File attachmentsDir = new File(System.getProperty("user.dir")
			+ File.separator + "attachments");
	private final Map cache = new HashMap();

	public static SessionFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * The first request for a session creates the store, recovers it and caches it. Later requests
	 * wait on the store's monitor until isFinished, recover it again and rebind it to the new
	 * connection. An interrupt returns null, so callers must check for null.
	 */
	public synchronized AttachmentStore openAttachmentStore(BigInteger session, DatabaseConnection connection) {
		AttachmentStore store = (AttachmentStore) cache.get(session);
		if (store == null) {
			String sessionId = session.toString();
			store = new AttachmentStore(new File(attachmentsDir, sessionId), connection);
			store.recover();
			cache.put(session, store);
			return store;
		}
		try {
			synchronized (store) {
				// The loop checks isFinished again after every wake-up before it continues.
				while (!store.isFinished()) {
					store.wait();
				}
				store.recover();
			}
			store.setRepository(connection);
			return store;
		} catch (InterruptedException x) {
			return null;
		}
	}

	public void removeStaleAttachments() {
		// удаляем .AttachmentStores лишние
		try {
			File[] lst = attachmentsDir.listFiles();
			if (lst == null)
				return;
			for (int i = 0; i < lst.length; i++) {
				File file = lst[i];
				// Each directory name is taken as a session ID. A name that is not numeric makes
				// new BigInteger throw; the outer catch then prints the trace, and no later
				// entries are processed.
				String sessUID = file.getName();
				com.melrinia.sinker.LogFactory.getInstance().createLogger(sessUID);
				ErrorHandler log = com.melrinia.sinker.LogFactory.getInstance().getLogger();
				String dbName = sessUID + ".odb";
				// The relative path resolves against the working directory, not the attachments
				// directory.
				File dbFile = new File(dbName);
				if (dbFile.exists()) {
					DatabaseConnection conn = ObjectDatabase.create(dbName);
					try {
						conn.open();
						log.info("БД " + dbName + " открыта");
						String strBid = sessUID;
						BigInteger bid = new BigInteger(strBid);
						AttachmentStore store = openAttachmentStore(bid, conn);
						// The store is opened only so that recovery runs, then stopped. The
						// finally block closes the connection even if open or recovery throws.
						store.stop();
				    } finally {
				        conn.close();
				    }
				} else {
					log.info("Удаление директории \"" + file
							+ "\" из-за отсутствия локальной БД " + dbName);
					deleteRecursively(file);
				}
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	
	/**
	 * Deletes depth-first, so each directory is already empty when its own delete runs. It throws
	 * on the first item that cannot be removed.
	 */
	private void deleteRecursively(File f) throws FileNotFoundException {
		if (f.isDirectory()) {
			File[] lst = f.listFiles();
			for (int i = 0; i < lst.length; i++) {
				File file = lst[i];
				deleteRecursively(file);
			}
		}
		// Call delete on all files and empty directories
		if (!f.delete()) {
			throw new FileNotFoundException("Ошибка при удалении объекта: " + f);
		}
	}
}
