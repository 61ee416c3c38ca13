package com.melrinia.sinker;

import com.melrinia.security.CryptoHelper;
import com.melrinia.security.file.FileStorageLoader;
import com.melrinia.sinker.core.Profile;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.IbtpSession;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.AppContext;
import com.melrinia.util.GzipStreamConsumer;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.XmlElement;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Not reusable: each load() runs its own worker thread and resets the shared IBTP session
 * afterwards, so a new instance is expected per request.
 */
public class SynchronizeCommand implements DataLoader {

	private static final String defaultPin = "111111";
	
	/**
	 * @see DataLoader#isReusable()
	 */
	@Override
	public boolean isReusable() {
		return false;
	}

	/**
	 * @see DataLoader#load(ServiceRequest3)
	 */
	@Override
	public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
		// 1) проверим параметры запроса
		checkRequiredParams(request.params, new String[] {
				"os", "CONSUMERNAME",
				"Encoding" });

		// 2) создадим объект конфигурации для хранения параметров запроса
		final SyncConfig config = new SyncConfig(request.params);

		// 3) подключаем БД клиента, если указан CID
		try {
			// The client database is mounted only when CID is present; any failure while mounting
			// is logged and turned into a SinkerException with code 4.
			if (request.params.getProperty("CID") != null) {
				mountClientDatabase(request.params);
			}
		} catch (Exception ex) {
			Handler.writeLog("Synchronize: " + Messages.getMessage("SyncError"),
					ex);
			throw new SinkerException(4,
					Messages.getMessage("SyncError"), ex);
		}

		// 4) запускаем поток, выполняющий работу
		GzipStreamConsumer writer = new GzipStreamConsumer(
				(java.io.OutputStream) request.params
						.get("os"),
				request.params.getProperty("CONSUMERNAME"),
				request.params.getProperty("Encoding"));
		// The work runs on a separate thread, but the caller blocks in join(), so load() stays
		// synchronous from the outside.
		Thread thread = new Thread(new SyncTask(this, config, writer));
		thread.start();

		// 5) ждем завершения выполнения задачи и...
		try {
			// The finally block resets the session and finishes the writer even if join() is
			// interrupted, so the response stream is always closed.
			thread.join();
		} catch (InterruptedException ex) {
			Handler.writeLog("Synchronize: " + Messages.getMessage("SyncError"),
					ex);
			throw new SinkerException(4,
					Messages.getMessage("SyncError"), ex);
		} finally {
			// ...сбрасываем параметры IBTP сессии
			IbtpSession.getInstance().resetSession();

			// ..., завершаем запись ответа
			writer.closeStream();
		}

		// Output goes straight to the "os" stream through the writer, so no ServiceResponse object
		// is returned.
		return null;
	}

	/**
	 * <p>
	 * Загрузка закрытого ключа из заданного хранилища
	 * 
	 * @param store
	 *            поток с хранилищем
	 * @param id
	 *            идентификатор ключа в хранилище
	 * @param pin
	 *            PIN-код для доступа к закрытому ключу
	 */
	static void loadPrivateKey(InputStream store, String id, String pin) {
		// The store is opened with a null second argument; pin must not be null, or toCharArray()
		// throws.
		CryptoHelper.setPrivateKey(FileStorageLoader.getFileStorage(store, null).getPrivateKey(id, pin.toCharArray()));
	}

	/**
	 * <p>
	 * Подключение БД пользователя.
	 * 
	 * @param params
	 *            параметры
	 * @throws DocSyncException
	 *             если что-то пошло не так :-(
	 */
	static void mountClientDatabase(Properties params) throws DocSyncException,
	       SinkerException {
		// The session is reset before mounting so that state from a previous client does not carry
		// over to this CID.
		String cid = params.getProperty("CID");
		// сбрасываем параметры IBTP сессии
		IbtpSession.getInstance().resetSession();

		// подключаем БД клиента
		Handler.mountClientDB(cid, Handler.getClientDBPassword(cid));
	}

	/**
	 * Проверка наличия обязательных параметров запроса
	 * 
	 * @param p
	 * @param paramNames
	 * @throws SinkerException
	 */
	static void checkRequiredParams(Properties p, String[] paramNames)
			throws SinkerException {
		for (int i = 0; i < paramNames.length; i++) {
			// Presence is checked with get(), not getProperty(), so non-string values such as the
			// "os" stream count as present. The first missing name aborts the check.
			if (p.get(paramNames[i]) == null)
				throw new SinkerException(4,
						Messages.getMessage("ParamNotFound", paramNames[i]));
		}
	}

	/**
	 * Загрузка профиля клиентов из основной БД и регистрация его в реестре
	 * 
	 * @throws SinkerException
	 */
	static void importProfile() throws SinkerException {
		String pid2Find = "$PROFILE";
		SortableObjectSet profiles = null;
		try {
			profiles = Handler.getMainDatabase().query(
					new ObjectQuery(Profile.class, "name=={0}")
							.setParameter(0, pid2Find));
		} catch (DocSyncException ex) {
			Handler.writeLog("[Synchronize] : "
					+ Messages.getMessage("ClientsProfileNotFound"), ex);
			throw new SinkerException(4,
					Messages.getMessage("ClientsProfileNotFound"), ex);
		}
		// Exactly one profile must match; zero or several both fail with the same "not found"
		// message.
		if (profiles.size() != 1)
			throw new SinkerException(4,
					Messages.getMessage("ClientsProfileNotFound"));

		// разобрать полученный профиль
		Profile storedProfile = (Profile) profiles.getObject(0);
		XmlElement profile = new XmlElement();
		profile.setContent(storedProfile.content);

		// зарегистрировать его в реестре
		AppContext.getInstance().register(new ConfigSection(profile));
	}
}
