/*
 * Runs one synchronization pass for a single client. runSync first handles the session, or reports
 * it ready when there is no database, and records the active client. It then branches on the
 * client type. Type "5" sends an xml request and applies file updates plus sub-client sync. Any
 * other type builds a document request that carries the server time and applies the answer to the
 * client database, which may replace that database. Before each send, startDataTransfer stores the
 * cached requests in a session, which is cleared once the reply arrives and before it is parsed.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.sync.ClientRequestCache;
import com.melrinia.sinker.sync.DocumentDataWriter;
import com.melrinia.sinker.sync.SyncRequestBuilder;
import com.melrinia.sinker.sync.SyncRequestBuilder2;
import com.melrinia.sinker.sync.SyncSessionManager;
import com.melrinia.sinker.sync.UpdateWorker;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.ClientSyncProcessor;
import com.melrinia.util.Messages;
import com.melrinia.util.ResultHandler;
import com.melrinia.util.SyncAnswerProcessor;
import com.melrinia.util.XmlElement;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

/**
 * Одна синхронизация с одним клиентов
 */
class SyncRunner {
	private SyncConfig listener;
	private ResultHandler resultHandler;
	private final ClientType clientType;
	private final DatabaseConnection database;
	/**
	 * One cache per runner, handed to the request builder, the session manager and the answer
	 * processor, so all of them share the same set of requests.
	 */
	private ClientRequestCache requestCache = new ClientRequestCache();

	public SyncRunner(SyncConfig listener, ResultHandler resultHandler, ClientType clientType) {
		super();
		this.listener = listener;
		this.resultHandler = resultHandler;
		this.clientType = clientType;
		// Read once here, so a later clientType.setDatabase in applyDocumentUpdates does not
		// change the connection that startDataTransfer and SyncRequestBuilder2 use through this
		// field.
		database = clientType.getDatabase();
	}

	/**
	 * harverTime is used only on the non-"5" branch, where it must be a String; null or a
	 * Throwable aborts the pass through parseServerTime.
	 */
	final void runSync(Object harverTime) throws DocSyncException, SinkerException, IOException, ParseException {

		// Обрабатываем сессию...
		if (!clientType.isDatabaseMissing()) {
			// БД существует, надо что-то делать с сессией...
			SinkerSync.processSession(resultHandler, clientType);
		} else {
			// БД не создана, сессии нет...
			resultHandler.onResult(ActionRecord.createUpdate("HANDLESESSION", "OK", Messages.getMessage("Ready")));
		}
		// запоминаем активного клиента
		SinkerSync.setActiveClient(clientType.getHarverName());

		resultHandler.onResult(ActionRecord.createInfo("MAKEREQU", Messages.getMessage("PrepareDocPkg")));
				
		final String type = clientType.getType();
		final String synchronizerName = clientType.getSynchronizerName();
		if ("5".equals(type)) {
			SyncRequestBuilder reqBuilder = new SyncRequestBuilder(listener, resultHandler, requestCache);

			// выборка завершена. сообщаем клиенту.
			SyncSessionManager sm = startDataTransfer(clientType.isDatabaseMissing());

			final byte[] body = SinkerSync.requestData(reqBuilder.getRootElement(), synchronizerName, "xml",
					resultHandler);
			
			// sm is null when the client has no database, because no session was stored.
			if (sm != null) {
				sm.clearSession();
			}
			applyFileUpdates(readCompressedResponse(body));
		} else {
			String harverTimeStr = parseServerTime(harverTime);
			final SyncRequestBuilder2 reqBuilder = new SyncRequestBuilder2(listener, resultHandler,
					harverTimeStr, requestCache, database, type);
			final DocumentDataWriter writer = reqBuilder.getSyncState();

			// выборка завершена. сообщаем клиенту.
			SyncSessionManager sm = startDataTransfer(clientType.isDatabaseMissing());
			final byte[] body;
			// Без БД отправляется xml-запрос, иначе multipart запрос
			if (clientType.isDatabaseMissing()) {
				body = SinkerSync.requestData(reqBuilder.getRootElement(), synchronizerName, "xml", resultHandler);
			} else {
				body = SinkerSync.requestData(writer, synchronizerName, "sync/multipart", resultHandler);
			}
			if (sm != null) {
				sm.clearSession();
			}
			// The answer is passed on with the packet id of the writer built for this request.
			applyDocumentUpdates(readCompressedResponse(body), writer.getPacketId(), type);
		}
	}

	/**
	 * Turns the server-time object into a string. Null raises SinkerException ClientInfoNotFound,
	 * and a Throwable is first reported through SinkerSync and then rethrown as a plain Exception
	 * with its message. The catch rethrows each of these unchecked through sneakyThrow, so runSync
	 * does not have to declare them.
	 */
	private String parseServerTime(Object harverTime) {
		try {
			String harverTimeStr;
			if (harverTime == null) {
				// нет времени от клиента
				throw new SinkerException(4, Messages.getMessage("ClientInfoNotFound"));
			}
			if (harverTime instanceof Throwable) {
				// произошла ошибка, сообщаем всем
				SinkerSync.reportError((Throwable) harverTime, resultHandler);
				throw new Exception(((Throwable) harverTime).getMessage());
			}
			harverTimeStr = (String) harverTime;
			Handler.writeLog("Получено время сервера: " + harverTimeStr);
			return harverTimeStr;
		} catch (Throwable t) {
			// sneakyThrow never returns, so this throw only marks that the path ends here.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Reports that the request is ready and that data transfer has started. When a database
	 * exists, it stores requestCache through a new SyncSessionManager and returns that manager;
	 * otherwise it returns null.
	 */
	private SyncSessionManager startDataTransfer(boolean databaseMissing) throws DocSyncException {
		resultHandler.onResult(ActionRecord.createUpdate("MAKEREQU", "OK", Messages.getMessage("Ready")));
		resultHandler.onResult(ActionRecord.createInfo("SYNCHDATA", Messages.getMessage("DataTransfer")));
		SyncSessionManager sm = null;
		if (!databaseMissing) {
			sm = new SyncSessionManager(database, resultHandler);
			sm.storeRequests(requestCache);
		}
		return sm;
	}

	/**
	 * The body must be gzip-compressed Cp1251 text forming XML; the received byte count is
	 * reported only after parsing succeeds.
	 */
	private XmlElement readCompressedResponse(final byte[] body) throws IOException {
		Handler.writeLog("Размер ответа сервера: " + body.length);
		XmlElement response = new XmlElement(new Hashtable(), true, false);
		final GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream(body));
		response.parse(new BufferedReader(new InputStreamReader(gzis, "Cp1251")));
		resultHandler.onResult(ActionRecord.createUpdate("SYNCHDATA", "OK", Messages.getMessage("Ready"), Messages.getMessage("BytesReceived", Integer.toString(body.length))));
		return response;
	}

	private void applyDocumentUpdates(XmlElement response, BigInteger packetId, String type) throws SinkerException {
		// A root element named update, in any letter case, goes to UpdateWorker on the main
		// database instead of being processed as a sync answer.
		if ("update".equalsIgnoreCase(response.getName())) {
			// это update
			new UpdateWorker(resultHandler, Handler.getMainDatabase());
		} else {
			boolean running = clientType.isRunning();
			final SyncAnswerProcessor answerProcessor = new SyncAnswerProcessor(response, resultHandler, requestCache,
					clientType.getDatabase(), type, running, packetId);
			// The processor may yield a different database, which becomes the client's database
			// for later passes.
			final DatabaseConnection newDatabase = answerProcessor.getActiveDatabase();
			clientType.setDatabase(newDatabase);

			// выводим сообщение сервера
			XmlElement mes = response.findElement("header/message");
			if (mes != null) {
				resultHandler.onResult(ActionRecord.createMessage("WARNING", mes.getText()));
			}
		}
	}

	private void applyFileUpdates(XmlElement response) throws SinkerException {
		if ("update".equalsIgnoreCase(response.getName())) {
			// это update
			new UpdateWorker(resultHandler, Handler.getMainDatabase());
		} else {
			ClientSyncProcessor processor = new ClientSyncProcessor(response, resultHandler, requestCache);

			XmlElement mes = response.findElement("header/message");
			if (mes != null) {
				resultHandler.onResult(ActionRecord.createMessage("WARNING", mes.getText()));
			}

			resultHandler.onResult(ActionRecord.createInfo("MSYNC_END", Messages.getMessage("SyncCFCClients")));
			// Sub-client sync runs last, after any server message has been reported.
			SinkerSync.syncSubClients(listener, resultHandler, clientType, response, processor);
		}
	}

	// пробрасывает проверяемое исключение без объявления в throws
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Unchecked cast: at the call site T is inferred as RuntimeException, so a checked
		// exception escapes without a throws clause.
		throw (T) thrown;
	}

}
